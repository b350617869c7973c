/*
 * Fetches managed settings from a server and hands them out as setting groups.
 * getProvidedSettingGroups builds a ServerConfigRequest, sends its XML through
 * NotesManagedSettingsPlugin, and parses the reply with ServerConfigResponse. It then returns the
 * group names found. The parsed response stays in a field that getUpdates reads, so
 * getProvidedSettingGroups must run first; each call to it refetches and replaces that response.
 */
package com.ibm.notes.internal.managedsettings.serverconfig;

import com.ibm.notes.internal.managedsettings.AbstractProviderBase;
import com.ibm.notes.internal.managedsettings.NotesManagedSettingsPlugin;
import com.ibm.rcp.managedsettings.provider.ProviderException;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerConfigProvider extends AbstractProviderBase {

  private static final String CLAZZ_NAME = ServerConfigProvider.class.getName();
  private static Logger _logger = Logger.getLogger ("com.ibm.notes.managedsettings.provider");

  private ServerConfigResponse _responseParser = null; //helper class that reads the managed configuration response XML and provides the setting map

  public Collection getProvidedSettingGroups() throws ProviderException {

    fetchServerConfigData();
    return _responseParser.getProvidedSettingGroups();
  }

  @Override
  public String getProviderId() {

    return "com.ibm.notes.managedsettings.provider.ServerConfigProvider";
  }

  /**
   * Returns the groups from the last fetch; before any fetch the parser field is still null. The
   * map argument is not read.
   */
  public List getUpdates(Map map) throws ProviderException {

    return _responseParser.getUpdates();
  }

  private void fetchServerConfigData() throws ProviderException {

    final String methodName = "fetchServerConfigData";
    if (_logger.isLoggable(Level.FINEST)) {
      _logger.logp(Level.FINEST, CLAZZ_NAME, methodName, "Fetching server configuration settings.");
    }

    try {
      ServerConfigRequest request = new ServerConfigRequest();
      _responseParser = new ServerConfigResponse(
                  NotesManagedSettingsPlugin.getResponseStream (request.toXML()));
      _responseParser.Parse(); //parse the response and construct the setting map
    } catch (ParserException ex) {
      throw new ProviderException(ex.ex);
    } catch (IOException ex) {
      throw new ProviderException(ex);
    }
  }
}
