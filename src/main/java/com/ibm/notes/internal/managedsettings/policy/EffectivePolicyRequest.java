package com.ibm.notes.internal.managedsettings.policy;

import com.ibm.notes.internal.managedsettings.NotesManagedSettingsPlugin;
import com.ibm.rcp.managedsettings.provider.ProviderHelper;
import com.ibm.workplace.notes.ipc.xml.exporter.XMLExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Preferences;

/**
 * Builds the effective-policy request by writing XML fragments to the inherited stream in tag
 * order, so the write order here is the document order.
 */
public class EffectivePolicyRequest extends XMLExporter
{
   /**
    * Policy type names, one geteffpolicy element each; this list is the one passed to the
    * constructor.
    */
   private List _policyTypes = null;

   /**
    * Constructs the instance of this Request Object
    * 
    * @param policyTypes
    *           A <code>List</code> of: <code>String</code> containing all
    *           the policies for the current user that you need effective
    *           values for
    */
   public EffectivePolicyRequest(List policyTypes)
   {
      _policyTypes = policyTypes;
   }

   /**
    * Returns the value of an instance variable
    * 
    * @return A <code>List</code> of<code>String</code> policy type names
    */
   public List getPolicyTypes()
   {
      return _policyTypes;
   }

   /**
    * Returns the XML for this request
    * 
    * @return A <code>String</code> XML representation of this request
    * 
    * @throws IOException
    */
   public String toXML() throws IOException
   {
      // Clears earlier output so that each toXML call yields exactly one request document.
      this.resetStream();
      // The cast expects export to return the ByteArrayOutputStream written to by writeToStream;
      // its bytes are decoded as UTF-8.
      return ((ByteArrayOutputStream)export(this)).toString("UTF-8"); //$NON-NLS-1$
   }

   /**
    * Exports a request object into XML using the following template:
    * 
    * <pre>
    *           &lt;request&gt;
    *                 &lt;effectivepolicyreq IncludeSetOnce = &quot;true&quot;&gt;
    *                    &lt;geteffpolicy ItemName=&quot;itemName1&quot; /&gt;
    *                       (units)
    *                    &lt;geteffpolicy ItemName=&quot;itemNamen&quot; /&gt;
    *                 &lt;/effectivepolicyreq&gt;
    *           &lt;/request&gt;
    * </pre>
    * IncludeSetOnce is &quot;false&quot; unless the policy owner changed.
    * 
    * @param request
    *           The <code>EffectivePolicyRequest</code> object
    * @throws IOException
    */
   public void exportEffectivePolicyRequest(EffectivePolicyRequest request) throws IOException
   {
      writeToStream(REQUEST_TAG);
      // <effectivepolicyreq...>
      writeToStream(EFFECTIVE_POLICY_REQ_TAG);
      int ownerChanged = 0;
      Preferences pluginPreferences = NotesManagedSettingsPlugin.getDefault().getPluginPreferences();
      String currPolicyOwner = pluginPreferences.getString(PREF_CURR_POLICY_OWNER);
      String currLoggedInOwner = NotesManagedSettingsPlugin.getDefault().getLoggedInUser();
      // The stored owner is replaced only when both names are present and differ, and it is saved
      // at once so the next request compares against the new user.
      if (currPolicyOwner != null && currLoggedInOwner != null && !currPolicyOwner.equals(currLoggedInOwner))
      {
         ownerChanged = 1;
         pluginPreferences.setValue(PREF_CURR_POLICY_OWNER, currLoggedInOwner);
         NotesManagedSettingsPlugin.getDefault().savePluginPreferences();
      }
      // IncludeSetOnce = "true" for a new policy owner, else "false"
      writeToStream(addAttribute(INCLUDE_SET_ONCE_ATTRIBUTE, ownerChanged == 1 ? ATTR_TRUE : ATTR_FALSE));
      // Closes the opening effectivepolicyreq tag, so every attribute of that element must be
      // written before this line.
      writeToStream(CLOSE_ATTRIBUTES_TAG);
      //
      // iterate through each policy type name
      //
      Iterator policyIter = getPolicyTypes().iterator();
      ProviderHelper
            .getSettingGroupLastModDates("com.ibm.notes.managedsettings.provider.PolicyProvider"); //$NON-NLS-1$
      // An empty list still produces a well-formed effectivepolicyreq element with no children;
      // each element must be a String or the cast throws.
      while (policyIter.hasNext())
      {
         String policyTypeName = (String)policyIter.next();
         writeToStream(EFFPOLICY_TAG);
         writeToStream(addAttribute(ITEM_NAME_ATTRIBUTE, policyTypeName));
         writeToStream(EFFPOLICYTERM_TAG);
      }
      // </effectivepolicyreq>
      writeToStream(EFFECTIVE_POLICY_REQ_TERM_TAG);
      // </request>
      writeToStream(REQUEST_TERM_TAG);
   }

   //
   // XML CONSTANTS
   //
   /** Request */
   static final String REQUEST_TAG = "<request>"; //$NON-NLS-1$
   static final String REQUEST_TERM_TAG = "</request>"; //$NON-NLS-1$
   /** Effective Policy Request */
   static final String EFFECTIVE_POLICY_REQ_TAG = "<effectivepolicyreq"; //$NON-NLS-1$
   static final String EFFECTIVE_POLICY_REQ_TERM_TAG = "</effectivepolicyreq>"; //$NON-NLS-1$
   static final String INCLUDE_SET_ONCE_ATTRIBUTE = "IncludeSetOnce"; //$NON-NLS-1$
   static final String ATTR_TRUE = "true"; //$NON-NLS-1$
   static final String ATTR_FALSE = "false"; //$NON-NLS-1$
   static final String CLOSE_ATTRIBUTES_TAG = ">"; //$NON-NLS-1$
   /** Get Effective Policy */
   static final String EFFPOLICY_TAG = "<geteffpolicy"; //$NON-NLS-1$
   /**
    * geteffpolicy is self-closing and carries only the ItemName attribute.
    */
   static final String EFFPOLICYTERM_TAG = "/>"; //$NON-NLS-1$
   static final String ITEM_NAME_ATTRIBUTE = "ItemName"; //$NON-NLS-1$
   static final String PREF_CURR_POLICY_OWNER = "currPolicyOwner"; //$NON-NLS-1$
}
