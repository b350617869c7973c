package com.ibm.notes.internal.managedsettings.policy;

import com.ibm.notes.internal.managedsettings.Messages;
import com.ibm.notes.internal.managedsettings.NotesManagedSettingsPlugin;
import com.ibm.rcp.managedsettings.provider.SettingGroup;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.notes.ipc.xml.parser.SAXReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Response parser for Effective Policy
 */
public class EffectivePolicyResponse extends SAXReader
{
   //
   // XML CONSTANTS
   //
   private static final String ERROR = "error";
   /**
    * Values of the error attribute on effpolicy; any other value is logged as a backend error and
    * that policy contributes no settings.
    */
   private static final String ERROR_CODE_NO_ERROR = "0x00";
   private static final String ERROR_CODE_NO_UPDATES = "0x0F5E";
   private static final String ERROR_CODE_NO_POLICY = "0x0F5D";
   private static final String POLICY = "effpolicy";
   private static final String ITEM = "item";
   private static final String TYPE = "type";
   private static final String NAME = "name";
   private static final String TEXT = "text";
   private static final String NUMBER = "number";
   private static final String DATETIME = "datetime";
   private static final String TEXTLIST = "textlist";
   private static final String NUMBERLIST = "numberlist";
   private static final String DATETIMELIST = "datetimelist";

   /**
    * List members are joined with this, so the values a, b and c become "a;b;c".
    */
   private static final String LIST_DELIM = ";";

   public static final String NOTES_QUAL_PREFIX = "com.ibm.notes."; //$NON-NLS-1$ 
   public static final String DESKTOP_SETS_QUALIFIER = "com.ibm.notes.desktopsets"; //$NON-NLS-1$ 

   /**
    * Item names handled specially: their contents fill the set-once and set-when-changed sets, the
    * modification date, the qualifier map or the ini parameter names, rather than becoming
    * settings themselves.
    */
   private static final String SET_ONCE = "$PolicyHTASetOnceItems"; //$NON-NLS-1$ 
   private static final String SET_WHEN_CHANGED = "AlwaysSetItems"; //$NON-NLS-1$ 
   private static final String CUSTOM_NOTES_INI_SETTINGS = "Parameters"; //$NON-NLS-1$ 
   private static final String POLICY_MOD_TIME = "$PolMdTm"; //$NON-NLS-1$ 
   private static final String PREF_PREFIX = "$Pref"; //$NON-NLS-1$
   private static final String LOC_PREFIX = "LocAll"; //$NON-NLS-1$ 
   private static final String BP_PREFIX = "$BP"; //$NON-NLS-1$ 
   private static final String QUAL_PREFIX = "$qual"; //$NON-NLS-1$

   /**
    * Checked only for names without a $Pref or LocAll prefix, because startItemElem handles
    * prefixed names first.
    */
   private static Set _skipList = new HashSet();
   static
   {
      // items that are never treated as managed settings
      _skipList.add("DontChangeItems");
      _skipList.add("DocumentAccess");
      _skipList.add("FullName");
      _skipList.add("PlcyLabel");
      _skipList.add("PlcyDescr");
      _skipList.add("CfgDoc");
      _skipList.add("strMsg");
      _skipList.add("Owner");
      _skipList.add("Comments");
      _skipList.add("Type");
      _skipList.add("vwCnt");
      _skipList.add("LocalAdmin");
      _skipList.add("PoliciesUNIDList");
      _skipList.add("SaveOptions");
      _skipList.add("hbLoad");
   }

   /**
    * Per-policy state, cleared in endPolicyElem; a non-null group means items of the current
    * effpolicy are being collected.
    */
   private SettingGroup _currentSettingGroup;
   private Map _currentSettings = null;
   private String _currentSetting;
   private String _currentValue;
   private Date _currentModDate;

   // used when the current item is a list type
   private StringBuffer _valueList;

   private boolean _processChars = false;
   /**
    * SAX may split one value across several characters() calls, so text is accumulated here and
    * consumed when the value element ends.
    */
   private StringBuffer _currentCharacters = new StringBuffer();

   private boolean _inModified = false;
   private boolean _inSetOnce = false;
   private boolean _inSetWhenChanged = false;
   /**
    * Case-insensitive sets, matching the case-insensitive settings map, so membership checks
    * ignore case.
    */
   private Set _setOnceSet = null;
   private Set _setWhenChangedSet = null;
   private boolean _inQual = false;
   private boolean _inParam = false;
   private String _currentQual = null;
   /**
    * Item name to qualifier (setting group name); applied and cleared at the end of each
    * effpolicy.
    */
   private Map _qualMap = new HashMap();
   private ArrayList _settingGroupUpdates = new ArrayList();
   private ArrayList _providedSettingGroups = new ArrayList();

   private static final String CLAZZ_NAME = EffectivePolicyResponse.class.getName();
   private static Logger _logger = Logger.getLogger("com.ibm.notes.managedsettings.provider"); //$NON-NLS-1$

   public ArrayList getProvidedSettingGroups()
   {
      return _providedSettingGroups;
   }
   /**
    *
    * @return List of PolicySets that have updates: PolicySet objects
    */
   public Object getUpdates()
   {
      return _settingGroupUpdates;
   }

   /**
    * @see SAXReader#getResultObject()
    */
   public Object getResultObject()
   {
      // Results are read through getProvidedSettingGroups and getUpdates instead.
      return null;
   }

   /**
    * Set a reference to the ResponseStream
    *
    * @param responseStream
    *           An <code>InputStream</code> object
    * @throws ParserException
    */
   public EffectivePolicyResponse(InputStream responseStream) throws ParserException
   {
      super(responseStream);
   }

   public void startElement(String nsURI, String localName, String qName, Attributes attrs) throws SAXException
   {
      if (qName.equals(POLICY))
      {
         // set up current settings group
         startPolicyElem(qName, attrs);
      }
      else
         if (qName.equals(ITEM) && _currentSettingGroup != null)
         {
            // Items are collected only while a policy group is open; items of skipped or failed
            // policies fall through and are ignored.
            startItemElem(attrs);
         }
         else
            if (qName.equals(TEXTLIST) || qName.equals(NUMBERLIST) || qName.equals(DATETIMELIST))
            {
               // this is either a multidatetime or
               // multiline text or multi number item
               // prepare for multiple occurrences
               _valueList = new StringBuffer();
            }
            else
               if (qName.equals(TEXT) || qName.equals(NUMBER) || qName.equals(DATETIME))
               {
                  _processChars = true;
               }
   }

   public void endElement(String nsURI, String localName, String qName) throws SAXException
   {
      if (qName.equals(POLICY))
      {
         // finish out setting group and take care of registration, etc.
         endPolicyElem();
      }
      else
         if (qName.equals(ITEM))
         {
            // this is where we put the key/value pair away
            endItemElem();
         }
         else
            if (qName.equals(TEXTLIST) || qName.equals(NUMBERLIST) || qName.equals(DATETIMELIST))
            {
               // this is a representation of multivalued fields
               // the values are joined with ; as a delimiter
               _currentValue = _valueList.toString();
               _valueList = null;
            }
            else
               if (qName.equals(TEXT) || qName.equals(NUMBER) || qName.equals(DATETIME))
               {
                  // Must run before the flag is cleared, since endCharsElem returns early when it
                  // is false.
                  endCharsElem();
                  _processChars = false;
               }
   }

   private void startPolicyElem(String qName, Attributes attrs)
   {
      String METHODNAME = "startPolicyElem"; //$NON-NLS-1$
      String typeName = attrs.getValue(TYPE);
      // Unqualified names get the prefix and are lowercased: "Desktop" becomes
      // "com.ibm.notes.desktop". Names containing a dot are kept unchanged.
      if (typeName.indexOf('.') == -1)
      {
         // we didn't get a fully qualified name like com.ibm.notes.policyname so let's guess
         // this is an administrator set managed setting group from policies
         StringBuilder stb = new StringBuilder(NOTES_QUAL_PREFIX);
         stb.append(typeName.toLowerCase());
         typeName = stb.toString();
      }

      String strError = attrs.getValue(ERROR);

      // Only this case and the desktop-sets no-policy case open a group; "no updates" reports the
      // group as provided but collects nothing.
      if (strError.equals(ERROR_CODE_NO_ERROR))
      {
         _currentSettingGroup = new SettingGroup(typeName);
         _currentSettings = new TreeMap(String.CASE_INSENSITIVE_ORDER);
         _providedSettingGroups.add(typeName);
      }
      else if (strError.equals(ERROR_CODE_NO_UPDATES))
      {
         _providedSettingGroups.add(typeName);
         if (_logger.isLoggable(Level.INFO))
         {
            _logger.logp(Level.INFO, CLAZZ_NAME, METHODNAME, NLS.bind(Messages.info_no_policy_change, typeName));
         }
      }
      else if (strError.equals(ERROR_CODE_NO_POLICY))
      {
         // An unqualified "DesktopSets" type matches here after the prefixing above.
         if (typeName.equals(DESKTOP_SETS_QUALIFIER))
         {
            // all local users should have a desktop sets administrator managed policy setting
            // group even if there's nothing in it yet
            _currentSettingGroup = new SettingGroup(typeName);
            _currentSettings = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            _providedSettingGroups.add(typeName);
         }
         if (_logger.isLoggable(Level.INFO))
         {
            _logger.logp(Level.INFO, CLAZZ_NAME, METHODNAME, NLS.bind(Messages.info_no_policy, typeName));
         }
      }
      else
      {
         // log the backend error and continue with whatever else was returned
         Object[] inserts =
         {typeName, strError};
         _logger.logp(Level.SEVERE, CLAZZ_NAME, METHODNAME, NLS.bind(Messages.error_from_backend, inserts));
      }
   }
   
   /**
    * A policy check may result in qualified settings or just unqualified ones
    * This method goes through the final set of settings and qualifies any edge
    * case with the appropriate prefix
    * 
    */
   private void endPolicyElem()
   {
      // no setting group was started for this policy (error or no updates),
      // so there is nothing to finish
      if (_currentSettingGroup == null)
         return;

      // first, check to see if there are any qualifiers to add
      Iterator it = _qualMap.entrySet().iterator();
      Map.Entry me;
      while (it.hasNext())
      {
         me = (Map.Entry)it.next();

         // Moves a setting under its qualifier: key "Foo#2" with qualifier
         // "com.ibm.notes.desktopsets" becomes "com.ibm.notes.desktopsets/Foo". Qualifiers with no
         // matching setting are ignored.
         String value = (String)_currentSettings.remove(me.getKey());
         if (value != null)
         {

            StringBuffer stb = new StringBuffer();
            String key = (String)me.getKey();
            // drop any #suffix from the key
            String strippedKey = key;

            int pos = key.lastIndexOf("#");
            if (pos >= 0)
            {
               strippedKey = key.substring(0, pos);
            }
            // now, qualify the key with the qualifier string
            // to denote the appropriate setting group name
            stb.append(me.getValue()).append("/").append(strippedKey);

            _currentSettings.put(stb.toString(), value);
            // Set membership follows the renamed key, so the lock decisions below see the
            // qualified name.
            if (_setOnceSet != null && _setOnceSet.remove(me.getKey()))
            {
               _setOnceSet.add(stb.toString());
            }
            else if (_setWhenChangedSet != null)
            {
               if (_setWhenChangedSet.remove(me.getKey()))
               {
                  _setWhenChangedSet.add(stb.toString());
               }
            }
         }
      }
      // add all items again
      Map currSettings = _currentSettingGroup.getSettings();
      // Merged into the group's map; keys already there are overwritten.
      currSettings.putAll(_currentSettings);

      // now do the set oncer locks here
      Set lockedSettings = new HashSet(currSettings.size());
      boolean isInSetOnce, isInAlwaysSet;
      // With settings A, B and C, where A is set once and B is set when changed, only C is locked.
      for (Iterator iter = currSettings.keySet().iterator(); iter.hasNext();)
      {
         String str = (String)iter.next();
         isInSetOnce = false;
         isInAlwaysSet = false;
         if (_setOnceSet != null && _setOnceSet.contains(str))
         {
            isInSetOnce = true;
         }
         if (_setWhenChangedSet != null && _setWhenChangedSet.contains(str))
         {
            isInAlwaysSet = true;
         }
         // if something is not in either of these two sets
         // it is always an overwrite and should be treated
         // as a locked setting
         if (!isInSetOnce && !isInAlwaysSet)
         {
            lockedSettings.add(str);
         }
      }
      // setLockedSettings is called only when at least one setting is locked.
      if (lockedSettings.size() > 0)
         _currentSettingGroup.setLockedSettings(lockedSettings);

      // _setWhenChangedSet is null if no policy so far
      // had any SetWhenChanged settings defined
      if (_setWhenChangedSet != null)
      {
         _currentSettingGroup.setUnlockedSettingsToOverwrite(_setWhenChangedSet);
      }

      _currentSettingGroup.setLastModDate(_currentModDate);
      _settingGroupUpdates.add(_currentSettingGroup);

      // clear out states
      _currentSettingGroup = null;
      _currentSettings = null;
      _setOnceSet = null;
      _currentModDate = null;
      _qualMap.clear();

   }

   private String stripPrefix(String name)
   {
      String rv = name;
      // "$PrefFoo" and "$preffoo" both lose the prefix; LocAll is matched case-sensitively, so
      // "LocAllBar" becomes "Bar" but "locallBar" is unchanged.
      if (name.regionMatches(true, 0, PREF_PREFIX, 0, PREF_PREFIX.length()))
      {
         rv = name.substring(PREF_PREFIX.length());
      }
      else if (name.startsWith(LOC_PREFIX))
      {
         rv = name.substring(LOC_PREFIX.length());
      }
      return rv;
   }

   /**
    * Check order matters: special names first, then $qual, $BP, prefixed names, and finally plain
    * names not in the skip list and not starting with '$'. An item matching none leaves
    * _currentSetting null, so its value is dropped.
    */
   private void startItemElem(Attributes attrs)
   {
      // look for specifically registered items
      String nameValue = attrs.getValue(NAME);
      // the string without either prefix
      String noPrefix = stripPrefix(nameValue);

      if (nameValue.equals(SET_ONCE))
      {
         _inSetOnce = true;
         // A new set on each occurrence, so a repeated set-once item discards earlier entries.
         _setOnceSet = new TreeSet(String.CASE_INSENSITIVE_ORDER);
      }
      else
         if (nameValue.equals(SET_WHEN_CHANGED))
         {
            _inSetWhenChanged = true;
            _setWhenChangedSet = new TreeSet(String.CASE_INSENSITIVE_ORDER);
         }
         else
            if (nameValue.equals(POLICY_MOD_TIME))
            {
               _inModified = true;
            }
            else
               if (nameValue.equals(CUSTOM_NOTES_INI_SETTINGS))
               {
                  _inParam = true;
               }
               else
                  if (nameValue.startsWith(QUAL_PREFIX))
                  {
                     _inQual = true;
                  }
                  else
                   if (nameValue.startsWith(BP_PREFIX))
                   {
                      // these are kept as they are
                      // the name won't have a $Pref or LocAll prefix
                      _currentSetting = nameValue;
                   }
                  else
                     // the name had a $Pref or LocAll prefix
                     if (!nameValue.equals(noPrefix))
                     {
                        _currentSetting = noPrefix;
                     }
            // just get everything
            else
                        if (!_skipList.contains(nameValue) && noPrefix.charAt(0) != '$')
                        {
                           _currentSetting = nameValue;
                        }
   }

   private void endItemElem()
   {
      // Flags are cleared in the same priority order in which startItemElem set them.
      if (_inSetOnce)
      {
         _inSetOnce = false;
      }
      else
         if (_inSetWhenChanged)
         {
            _inSetWhenChanged = false;
         }
         else
            if (_inModified)
            {
               _inModified = false;
            }
            else if (_inQual)
            {
               _inQual = false;
               _currentQual = null;
            }
            else if (_inParam)
            {
               _inParam = false;
            }
            else
               if (_currentSetting != null)
               {
                  // A setting whose value elements were all empty is not stored, because
                  // endCharsElem ignores empty text.
                  if (_currentValue != null)
                     _currentSettings.put(_currentSetting, _currentValue);
                  _currentSetting = null;
                  _currentValue = null;
               }
   }

   public void characters(char[] ch, int start, int length)
   {
      if (_processChars)
      {
         _currentCharacters.append(ch, start, length);
      }
   }

   public void endCharsElem()
   {
      // Empty values are skipped, so an empty list member adds no extra delimiter.
      if (!_processChars || _currentCharacters.length() == 0)
         return;
      String val = _currentCharacters.toString();
      _currentCharacters.delete(0, _currentCharacters.length());
            if (_inModified)
            {
               _currentModDate = NotesManagedSettingsPlugin.convertNotesDate(val);
            }
            else
               if (_inSetOnce)
               {
                  _setOnceSet.add(stripPrefix(val));
               }
               else
                  if (_inSetWhenChanged)
                  {
                     _setWhenChangedSet.add(stripPrefix(val));
                  }
                  else if (_inQual)
                  {
                     // The first value of a $qual item is the qualifier, and each later value is
                     // an item name placed under it. For example, values "com.ibm.notes.x",
                     // "$PrefA" and "B" map A and B to com.ibm.notes.x.
                     if (_currentQual == null)
                     {
                        _currentQual = val;
                     }
                     else
                     {
                        _qualMap.put(stripPrefix(val), _currentQual);
                     }
                  }
                  // custom notes.ini parameters are qualified
                  // as desktop settings
                  else if (_inParam)
                  {
                     // Entries look like "NAME=value"; only NAME is kept and mapped to desktop
                     // sets, so "Foo=1" later turns setting Foo into
                     // "com.ibm.notes.desktopsets/Foo". Entries without '=' are ignored.
                     int eqPos = val.indexOf("=");
                     if (eqPos != -1)
                     {
                        val = val.substring(0, eqPos);
                        _qualMap.put(val, DESKTOP_SETS_QUALIFIER);
                     }
                  }
               else
                  if (_currentSetting != null)
                  {
                     // might be a list item
                     if (_valueList != null)
                     {
                        // No delimiter before the first member.
                        if (_valueList.length() != 0)
                        {
                           _valueList.append(LIST_DELIM);
                        }
                        _valueList.append(val);
                     }
                     else
                     {
                        _currentValue = val;
                     }
                  }
   }
}
