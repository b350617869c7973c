package com.ibm.notes.internal.managedsettings.policy;

import java.io.IOException;

/**
 * A fixed request with no parameters; every call returns the same XML.
 */
public class PolicyTypesRequest
{
   /**
    * Returns the XML for this request
    * 
    * @return XML representation of this request
    * 
    * @throws IOException
    */
   public String toXML() throws IOException
   {
      // Template for Policy Types request:
      //
      // <request>
      // <getpolicytypes/>
      // </request>
      //
      return "<request><getpolicytypes/></request>";
   }
}
