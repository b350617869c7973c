package com.ibm.notes.internal.managedsettings.policy;

import com.ibm.notes.internal.managedsettings.AbstractProviderBase;
import com.ibm.notes.internal.managedsettings.NotesManagedSettingsPlugin;
import com.ibm.rcp.managedsettings.provider.ProviderException;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provider class for Notes Policy settings.
 */
public class PolicyProvider extends AbstractProviderBase
{
   /** provider id */
   public static final String ID = "com.ibm.notes.managedsettings.provider.PolicyProvider";

   private static final String CLAZZ_NAME = PolicyProvider.class.getName();
   private static Logger _logger = Logger.getLogger("com.ibm.notes.managedsettings.provider"); //$NON-NLS-1$

   /**
    * Set by getProvidedSettingGroups and read by getUpdates, so getProvidedSettingGroups must run
    * first.
    */
   private EffectivePolicyResponse _effPolicyResponse = null;

   @Override
   public String getProviderId()
   {
      return ID;
   }

   /**
    * Requests the effective policy for all policy types and returns the
    * names of the provided setting groups.
    */
   public Collection getProvidedSettingGroups() throws ProviderException
   {
      // get list of set once 'locks' but also tell us what policies have changed
      // and that's it
      _effPolicyResponse = getEffectivePolicy(getPolicyTypes());
      // The parsed response is kept so that getUpdates returns the groups from this same round
      // trip without another request.
      return _effPolicyResponse.getProvidedSettingGroups();
   }

   /**
    * Retrieve policy types, which correspond to the administrator managed setting groups. Errors
    * are passed on as ProviderException.
    */
   private List getPolicyTypes() throws ProviderException
   {
      final String METHODNAME = "getPolicyTypes";
      if (_logger.isLoggable(Level.FINEST))
      {
         _logger.logp(Level.FINEST, CLAZZ_NAME, METHODNAME, "Getting policy types.");
      }
      PolicyTypesRequest request = new PolicyTypesRequest();
      PolicyTypesResponse response;
      try
      {
         InputStream responseStream = NotesManagedSettingsPlugin.getResponseStream(request.toXML());
         response = new PolicyTypesResponse(responseStream);
         response.Parse();
      }
      catch (ParserException e)
      {
         // The exception held in the ParserException's ex field is passed on, rather than the
         // ParserException itself.
         throw new ProviderException(e.ex);
      }
      catch (IOException e)
      {
         throw new ProviderException(e);
      }
      // ItemName values in document order.
      return (List)response.getResultObject();
   }

   public List getUpdates(Map settings) throws ProviderException
   {
      return (List)_effPolicyResponse.getUpdates();
   }

   /**
    * Request effective policy for the administrator managed settings group. Errors are passed on
    * as ProviderException (same as getPolicyTypes above).
    */
   private EffectivePolicyResponse getEffectivePolicy(List policyTypeList) throws ProviderException
   {
      final String METHODNAME = "getEffectivePolicy";
      if (_logger.isLoggable(Level.FINEST))
      {
         _logger.logp(Level.FINEST, CLAZZ_NAME, METHODNAME, "Getting policy types.");
      }

      EffectivePolicyRequest request = new EffectivePolicyRequest(policyTypeList);

      
      EffectivePolicyResponse response = null;
      
      try
      {
         InputStream responseStream = null;
         // When the isJUnit property is "true", the response is read from the file named by
         // JUnitDataFile and no request XML is built or sent.
         String unit_flag = System.getProperty("isJUnit");
         if(unit_flag != null && unit_flag.equals("true"))
         {
            String dataFile = System.getProperty("JUnitDataFile");
            responseStream = new FileInputStream(dataFile);
         }
         else
         {
            responseStream = NotesManagedSettingsPlugin.getResponseStream(request.toXML());
         }
         
         response = new EffectivePolicyResponse(responseStream);
         response.Parse();
      }
      catch (ParserException e)
      {
         throw new ProviderException(e.ex);
      }
      catch (IOException e)
      {
         throw new ProviderException(e);
      }
      return response;
   }
}
