/*
 * SAX handler that turns the server's configuration reply into SettingGroup objects. A
 * settingGroup element opens a group, and setting elements inside it add a name, value and lock
 * flag. The group's closing tag appends it to the update list, and group names are also gathered
 * in a set. A response element with a nonzero error code stops the parse. getUpdates and
 * getProvidedSettingGroups read the results after parsing.
 */
package com.ibm.notes.internal.managedsettings.serverconfig;

import com.ibm.rcp.managedsettings.provider.SettingGroup;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.notes.ipc.xml.parser.SAXReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ServerConfigResponse extends SAXReader {

  // SAXParser element and attribute names
  // -------------------------------------
  private static final String RESPONSE = "response";
  private static final String ERROR = "error";
  private static final String ERROR_MSG = "statusmsg";
  private static final String SETTING_GROUP = "settingGroup";
  private static final String SETTING = "setting";
  private static final String NAME = "name";
  private static final String VALUE = "value";
  private static final String IS_LOCKED = "isLocked";

  private SettingGroup _currentSettingGroup = null;
  private ArrayList _settingGroupUpdates = new ArrayList();
  private Set _settingGroups = new HashSet();
  /**
   * One timestamp, taken when the reader is built, is shared by every group in this response.
   */
  private Date updateDate = new Date();

  public ServerConfigResponse(InputStream in) throws ParserException {

    super(in);
  }

  private void startSettingGroupElem(String name, Attributes attrs) {

    String settingGroupName = attrs.getValue(NAME);
    // The set keeps each name once, so two groups with the same name give one entry here but two
    // entries in the update list.
    _settingGroups.add(settingGroupName);
    _currentSettingGroup = new SettingGroup(settingGroupName, updateDate);
  }

  private void startSettingElem(Attributes attrs) {

    String name = attrs.getValue(NAME);
    String value = attrs.getValue(VALUE);
    boolean lockedValue = true; //assume that the setting is locked if isLocked attribute is not specified

    String isLocked = attrs.getValue(IS_LOCKED);
    if (isLocked != null) {
      // Boolean parsing gives true only for "true" in any letter case; "yes" or "1" give false.
      lockedValue = new Boolean(isLocked).booleanValue();
    }
    _currentSettingGroup.add(name, value, lockedValue);
  }

  public void startElement(String uri, String name, String qName, Attributes attrs) throws SAXException {

    // Only the response name is matched case-sensitively; group and setting names ignore case.
    if (qName.equals(RESPONSE)) {
      String errCode = attrs.getValue(ERROR);
      // A missing error attribute or "0" means success; error="5" with statusmsg="busy" fails the
      // parse with "5:busy".
      if (null != errCode && !errCode.equals("0")) {
        throw new SAXException (errCode + ":" + attrs.getValue(ERROR_MSG));
      }
    } else if (qName.equalsIgnoreCase(SETTING_GROUP)) {
      startSettingGroupElem(qName, attrs);
    } else {

      //if _currentSettingGroup==null, this setting does not belong to a setting group --> ignore.
      if (qName.equalsIgnoreCase(SETTING) && _currentSettingGroup != null) {

        startSettingElem(attrs);
      }
    }
  }

  public void endElement(String uri, String name, String qName) throws SAXException {

    if (qName.equalsIgnoreCase(SETTING_GROUP)) {

      if (_currentSettingGroup != null) {

        // Only groups whose closing tag is seen reach the update list.
        _settingGroupUpdates.add(_currentSettingGroup);
        _currentSettingGroup = null;
      }
    }
  }

  public Object getResultObject() {

    return null;
  }

  public ArrayList getUpdates() {

    // Returns the live list, not a copy.
    return _settingGroupUpdates;
  }

  public Collection getProvidedSettingGroups() {

    return _settingGroups;
  }
} // ServerConfigResponse
