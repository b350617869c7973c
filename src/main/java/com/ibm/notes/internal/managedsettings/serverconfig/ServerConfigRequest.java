/*
 * Builds the XML request for the server's managed configuration settings: an empty
 * GetManagedConfigSettings element inside a request element.
 */
package com.ibm.notes.internal.managedsettings.serverconfig;

import com.ibm.workplace.notes.ipc.xml.exporter.XMLExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ServerConfigRequest  extends XMLExporter {

  public String toXML() throws IOException {

    resetStream();
    // The cast holds only if export returns a ByteArrayOutputStream; its bytes are decoded as
    // UTF-8.
    ByteArrayOutputStream baos = (ByteArrayOutputStream) export(this);
    return baos.toString("UTF-8");
  }

  public void exportServerConfigRequest(ServerConfigRequest dataSource)
    throws IOException {

    writeToStream("<request>" +
         "<GetManagedConfigSettings/>" +
         "</request>");
  }
}
