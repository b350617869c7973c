/*
 * Turns the XML reply to a policy types request into a list of policy type names. In startElement,
 * the response element's error attribute must be "0" or parsing stops with a SAXException;
 * otherwise a fresh list is started, and each later policy-type element adds its ItemName value.
 * getResultObject returns that list after parsing.
 */
package com.ibm.notes.internal.managedsettings.policy;

import com.ibm.notes.internal.managedsettings.Messages;
import com.ibm.notes.internal.managedsettings.NotesManagedSettingsPlugin;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.notes.ipc.xml.parser.SAXReader;

import java.io.InputStream;
import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Response parser for Policy Types requests
 */
public class PolicyTypesResponse extends SAXReader
{
   private static final String RESPONSE = "response";
   private static final String ERROR = "error";
   private static final String STATUS_MSG = "statusmsg";
   private static final String POLICY_TYPE = "policy-type";
   private static final String ITEM_NAME = "ItemName";

   private ArrayList _settingGroups = null;

   /**
    * Set a reference to the ResponseStream
    * 
    * @param responseStream
    * @throws ParserException
    */
   public PolicyTypesResponse(InputStream responseStream) throws ParserException
   {
      super(responseStream);
   }

   /**
    * @see SAXReader#getResultObject()
    */
   public Object getResultObject()
   {
      // This stays null until a response element has been seen, so callers get null rather than an
      // empty list in that case.
      return _settingGroups;
   }

   public void startElement(String nsURI, String localName, String qName, Attributes attrs) throws SAXException
   {
      if (qName.equals(RESPONSE))
      {
         String errorCode = attrs.getValue(ERROR);
         // Any code other than "0" stops parsing, and the message pairs the logged-in user with
         // the status message.
         if (!errorCode.equals("0"))
         {
            String errorMessage = attrs.getValue(STATUS_MSG);
            String dataset = NotesManagedSettingsPlugin.getDefault().getLoggedInUser();
            String msg = NLS.bind(Messages.error_from_backend, new Object[]{dataset, errorMessage});
            throw new SAXException(msg);
         }

         _settingGroups = new ArrayList();
      }
      else
         if (qName.equals(POLICY_TYPE))
         {
            // Names are added in document order, and duplicates are kept.
            _settingGroups.add(attrs.getValue(ITEM_NAME));
         }
   }
}
