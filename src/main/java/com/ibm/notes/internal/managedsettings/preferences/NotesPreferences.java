/*
 * Exposes an Eclipse preference scope in which the root node hands out one cached child per name
 * registered in a static map, and each child reads settings from the native Notes ini store and
 * writes them through an XML request/response exchange. Every node is paired with a node under
 * "ManagedSettings" in the platform root. Read-only checks, reads of read-only settings, read-only
 * listeners and optional key listings all go to that paired node. Preference change listeners are
 * attached lazily: the first one hooks a forwarder onto the paired node, and both confirmed puts
 * and paired-node changes reach every listener, each on its own thread. An IPC listener parses
 * incoming XML notifications and writes each value into the paired node, flushing after each one.
 */
package com.ibm.notes.internal.managedsettings.preferences;

import com.ibm.notes.internal.managedsettings.Messages;
import com.ibm.notes.internal.managedsettings.NotesManagedSettingsPlugin;
import com.ibm.rcp.managedsettings.preferences.ManagedSettingsPreferences;
import com.ibm.workplace.notes.ipc.listener.IpcEvent;
import com.ibm.workplace.notes.ipc.listener.IpcListener;
import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.notes.ipc.xml.parser.SAXReader;
import com.ibm.workplace.noteswc.NotesNativeCalls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferenceNodeVisitor;
import org.eclipse.core.runtime.preferences.IScope;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NotesPreferences implements ManagedSettingsPreferences, IScope {
	// Statics
	private static final String	CLAZZ_NAME							= NotesPreferences.class
																			.getName();
	private static Logger		_logger								= Logger
																			.getLogger("com.ibm.notes.managedsettings.provider");

	/**
	 * Static and shared by every root instance: the keys are the child names the root knows, and a
	 * null value means that child has not been created yet.
	 */
	private static Map			_children							= Collections
																			.synchronizedMap(new HashMap());

	static {
		// This is the only key ever added, because node() only stores a value under names that are
		// already present.
		_children.put("com.ibm.notes.desktopsets", null);
	}

	// Private instance variables
	private ListenerList								_prefChangeListeners		= null;
	private String										_name						= null;
	private IEclipsePreferences						_parent						= null;
	private boolean										_isRoot						= false;
	/**
	 * Paired node: for the root it is the "ManagedSettings" node itself, and for a child it is the
	 * same-named child of that node.
	 */
	private ManagedSettingsPreferences								_matchingManagedSettingsNode = null;
	private String										_absolutePath				= null;
	private IpcListener          _ipcListener = new IPCPreferenceListener();
	/**
	 * Non-null only while at least one external listener is registered, so it can be detached
	 * again in removePreferenceChangeListener.
	 */
	private ManagedSettingsPreferenceListener	_msPrefListener				= null;

	/**
	 * No-op constructor.
	 */
	public NotesPreferences() {
	}

	/**
	 * Private constructor.
	 * 
	 * @param node
	 * @param name
	 */
	private NotesPreferences (IEclipsePreferences node, String name) {
		this._parent	= node;
		this._name 		= name;
		Preferences rootNode = Platform.getPreferencesService().getRootNode();  
		ManagedSettingsPreferences mgrNode = (ManagedSettingsPreferences) rootNode.node("ManagedSettings");
		// A node is the scope root exactly when its parent equals the platform root node. For
		// example, the root's node("com.ibm.notes.desktopsets") creates a child paired with
		// ManagedSettings/com.ibm.notes.desktopsets.
		if (_parent.equals(rootNode)) {
			_isRoot = true;
			_matchingManagedSettingsNode = mgrNode;
		} else {
			_matchingManagedSettingsNode = (ManagedSettingsPreferences) mgrNode.node(name);
		}
	}
	// IEclipsePreferences
	public void accept (IPreferenceNodeVisitor visitor) throws BackingStoreException {
	}
	public void addNodeChangeListener (INodeChangeListener listener) {
		throwMethodNotSupported("addNodeChangeListener");
	}
	public void addPreferenceChangeListener (IPreferenceChangeListener listener) {
		_logger.logp(Level.FINEST, CLAZZ_NAME, "addPreferenceChangeListener", "Adding preferenceChangeListener" + listener.getClass().toString());
		// The first registration creates the list and attaches the forwarder to the paired node
		// once; later registrations only add to the list.
		if(_prefChangeListeners == null) {
			_prefChangeListeners = new ListenerList();
			_msPrefListener = new ManagedSettingsPreferenceListener();
			_matchingManagedSettingsNode.addPreferenceChangeListener(_msPrefListener);
		}
		_prefChangeListeners.add(listener);
	}
	protected void notifyPrefChangeListeners (final PreferenceChangeEvent event) {
		if (_prefChangeListeners == null) {
			return;
		}
		// Iterates a snapshot array, so listeners added or removed during delivery do not affect
		// this round.
		Object listeners[] = _prefChangeListeners.getListeners();

		for (int x=0; x<listeners.length; x++) {
			final IPreferenceChangeListener listener = (IPreferenceChangeListener)listeners[x];
			// Each listener is notified on its own thread
			Thread t = new Thread() {
				public void run() {
					try {
						listener.preferenceChange(event);
					}
					catch (Exception e) {
						_logger.logp(Level.WARNING, CLAZZ_NAME, "notifyPrefChangeListeners", Messages.error_pref_change_listener, e);
					}
				}
			};
			t.start();
		}
	}
	protected void notifyPrefChangeListeners (String name, Object oldValue, Object newValue) {
		this.notifyPrefChangeListeners(new PreferenceChangeEvent(this, name, oldValue, newValue));
	}
	public Preferences node (String path) {
		// An empty path returns this node. On the root, a registered name returns the cached
		// child. Any other path, including every path asked of a child, is delegated to the paired
		// node, so the result is then not a NotesPreferences.
		if (path.length() == 0) {
			return this;
		}
		if (_isRoot && _children.containsKey(path)) {
			Object child = _children.get(path);
			if (child == null) {
				// Cached in the static map, so later calls return the same child node; when two
				// callers race, both return the node that was cached first.
				child = new NotesPreferences(this, path);
				Object cached = _children.putIfAbsent(path, child);
				if (cached != null) child = cached;
			}
			return (Preferences) child;
		}
		return _matchingManagedSettingsNode.node(path);
	}
	public void removeNode () throws BackingStoreException {
		throwMethodNotSupported("removeNode");
	}
	public void removeNodeChangeListener (INodeChangeListener listener) {
		throwMethodNotSupported("removeNodeChangeListener");
	}
	public void removePreferenceChangeListener (IPreferenceChangeListener listener) {
		if(_prefChangeListeners == null) return;
		_prefChangeListeners.remove(listener);
		// When the last listener goes, the list is dropped and the forwarder is detached, so the
		// next add re-attaches it.
		if (_prefChangeListeners.size() == 0) {
			_prefChangeListeners = null;
			_matchingManagedSettingsNode.removePreferenceChangeListener(_msPrefListener);
			_msPrefListener = null;
		}
	}
	// IScope
	public String absolutePath () {
		// Computed once and cached. When the parent path is "/" (length 1), no separator is added,
		// giving "/x"; otherwise a parent path "/a" gives "/a/x".
		if (_absolutePath == null) {
			String s = _parent.absolutePath();
			if (s.length() == 1) {
				_absolutePath = s + name();
			} else {
				_absolutePath = s + '/' + name();
			}
		}
		return _absolutePath;
	}
	public String[] childrenNames () throws BackingStoreException {
		// The array is sized from the map, but only the root fills it; children always report no
		// child names.
		String[] result = new String[_children.size()];
		if (_isRoot) {
			return (String[]) _children.keySet().toArray(result);
		}
		return new String[0]; 
	}
	public void clear () throws BackingStoreException {
		throwMethodNotSupported("clear");
	}
	public void flush () throws BackingStoreException {
	}
	public String get (String name, String defaultVal) {
		String methodName = "get";
		String s = null;
		_logger.logp(Level.FINEST, CLAZZ_NAME, methodName, "entering 'get' for setting " + name);

		// On the root, the stack is logged and the default is returned. Read-only names come from
		// the paired node. Other names are read from the native ini store only when a dispatcher
		// service exists. Any failure or missing value falls back to defaultVal.
		if (_isRoot) {
			// The exception is created only so that the caller's stack appears in the log; it is
			// never thrown.
			Exception e = new Exception();
			e.fillInStackTrace();
			_logger.logp(Level.SEVERE, CLAZZ_NAME, methodName, NLS.bind(Messages.error_method_not_available_on_root, methodName), e);
			return defaultVal;
		}

		if (isReadOnly(name)) {
			return _matchingManagedSettingsNode.get(name, defaultVal);
		}

		if (NotesManagedSettingsPlugin.getDefault().getDispatcherService() == null) {
			// If no IPC connection to main thread, do nothing.
			_logger.logp(Level.WARNING, CLAZZ_NAME, methodName, Messages.error_IPC_unavailable);
		} else {
			try {
				s = NotesNativeCalls.getNotesIniString(name, NotesPreferences.class);
			} catch (UnsatisfiedLinkError ule) {
				_logger.logp(Level.SEVERE, CLAZZ_NAME, methodName, "", ule);
			} catch (Exception x) {
				_logger.logp(Level.SEVERE, CLAZZ_NAME, methodName, "", x);
			}
		}
		if(s == null) {
			s = defaultVal;
			_logger.logp(Level.FINEST, CLAZZ_NAME, methodName, "Setting " + name + "  not found in native preference store.  Returning default.");
		} else {
			_logger.logp(Level.FINEST, CLAZZ_NAME, methodName, "Setting " + name + "  has value " + s);
		}

		_logger.logp(Level.FINEST, CLAZZ_NAME, methodName, "exiting 'get' for setting " + name);

		return s;
	}
	public boolean getBoolean (String name, boolean defaultVal) {
		String s = get(name, Boolean.toString(defaultVal));
		// Only "TRUE" in any case or "1" count as true, so putBoolean's "1"/"0" round-trips. A
		// missing value falls back to Boolean.toString(defaultVal), which maps back to the
		// default.
		if ("TRUE".equalsIgnoreCase(s) || "1".equals(s)) {
			return true;
		}
		return false;
	}
	public byte[] getByteArray (String name, byte[] defaultVal) {
		throwMethodNotSupported("getByteArray");
		return defaultVal;
	}
	public double getDouble (String name, double defaultVal) {
		double result = defaultVal;
		// Passing null as the default lets a missing value be told apart. An unparsable value such
		// as "abc" leaves defaultVal unchanged, and the int, long and float getters below work the
		// same way.
		String s = get(name, null);
		if (s != null) {
			try {
				result = Double.parseDouble(s);
			} catch (NumberFormatException e) {
				// Not a number: keep the default
			}
		}
		return result;
	}
	public float getFloat (String name, float defaultVal) {
		float result = defaultVal;
		String s = get(name, null);
		if (s != null) {
			try {
				result = Float.parseFloat(s);
			} catch (NumberFormatException e) {
				// Not a number: keep the default
			}
		}
		return result;
	}
	public int getInt (String name, int defaultVal) {
		int result = defaultVal;
		String s = get(name, null);
		if (s != null) {
			try {
				result = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				// Not a number: keep the default
			}
		}
		return result;
	}
	public long getLong (String name, long defaultVal) {
		long result = defaultVal;
		String s = get(name, null);
		if (s != null) {
			try {
				result = Long.parseLong(s);
			} catch (NumberFormatException e) {
				// Not a number: keep the default
			}
		}
		return result;
	}
	// With MS_OSGI=true on a non-root node, the keys come from the managed settings node
	public String[] keys () throws BackingStoreException {
		String ms_osgi = System.getProperty("MS_OSGI");
		// The paired node's keys are returned only when the system property MS_OSGI is exactly
		// "true" on a non-root node. Otherwise the call throws, and the return after it is never
		// reached.
		if (ms_osgi != null && ms_osgi.equals("true") && !_isRoot && _matchingManagedSettingsNode != null) {
			if (_logger.isLoggable(Level.WARNING)) _logger.logp(Level.WARNING, CLAZZ_NAME, "keys", Messages.warning_nonstandard_keys_impl);
			return _matchingManagedSettingsNode.keys();
		}
		throwMethodNotSupported("keys");
		return new String[0];
	}
	public String name () {
		return _name;
	}
	public boolean nodeExists (String name) throws BackingStoreException {
		// Only the root reports children, and only for registered names; a child answers false
		// even though its node() delegates.
		if (_isRoot && _children.containsKey(name)) {
			return true;
		}
		return false;
	}
	public Preferences parent () {
		return _parent;
	}
	public void put (String name, String value) {
		String methodName = "put";
		// On the root and for read-only names, the write is logged and dropped without contacting
		// the native store.
		if (_isRoot) {
			// Root add is illegal
			_logger.logp(Level.SEVERE, CLAZZ_NAME, methodName, NLS.bind(Messages.error_method_not_available_on_root, methodName));
			return;
		}

		// If not writable, skip the request to the native store
		if (isReadOnly(name)) {
			_logger.logp(Level.WARNING, CLAZZ_NAME, methodName, NLS.bind(Messages.info_cant_change_setting, name, _name));
			return;
		}
		// Remember old value for listeners 
		String oldValue = get(name, null);
		_logger.logp(Level.FINEST, CLAZZ_NAME, methodName, "Setting preference setting.");
		SettingRequest req=new SettingRequest(name,value);
		try {
			// The request XML goes to the plugin's response stream, and the reply is parsed. A
			// reply carrying a non-zero error aborts Parse(), which skips the notification and
			// lands in the catch.
			SettingResponse res=new SettingResponse(NotesManagedSettingsPlugin.getResponseStream(req.toXML()));
			res.Parse();
			// Only notify listeners after the change has been confirmed
			// NOTE: listeners are notified even if the value did not change.
			notifyPrefChangeListeners(name, oldValue, value);
		} catch (IOException e) {
			Throwable ex = e;
			// A ParserException is unwrapped so that the log shows its underlying cause, for
			// example the SAXException carrying "error:statusmsg" from SettingResponse.
			if (e instanceof ParserException) {
				Throwable cause = ((ParserException)e).ex;
				if (cause != null) ex = cause;
			}
			_logger.logp(Level.SEVERE, CLAZZ_NAME, methodName, NLS.bind(Messages.error_setting_setting, name), ex);
		}

	}
	public void putBoolean (String name, boolean value) {
		// Writes "1"/"0", which are the forms getBoolean accepts.
		put (name, value ? "1" : "0");
	}
	public void putByteArray (String name, byte[] value) {
		throwMethodNotSupported("putByteArray");
	}
	public void putDouble (String name, double value) {
		put (name, Double.toString(value));
	}
	public void putFloat (String name, float value) {
		put (name, Float.toString(value));
	}
	public void putInt (String name, int value) {
		put (name, Integer.toString(value));
	}
	public void putLong (String name, long value) {
		put (name, Long.toString(value));
	}
	public void remove (String name) {
		throwMethodNotSupported("remove");
	}

	/**
	 * This method throws an UnsupportedOperationException
	 * 
	 * @param methodname
	 */
	private void throwMethodNotSupported (String methodname) {
		// Every method routed here fails with UnsupportedOperationException instead of returning.
		throw new UnsupportedOperationException(NLS.bind(Messages.warning_method_not_supported, methodname));
	}
	public void sync () throws BackingStoreException {
	}
	public IEclipsePreferences create (IEclipsePreferences nodeParent, String nodeName) {
		// Root status is decided in the constructor by comparing nodeParent with the platform root
		// node.
		return new NotesPreferences(nodeParent, nodeName);
	}

	/*
	 * Used for communication with the preference listener
	 */
	public class EventRequestReader extends SAXReader
	{
		public EventRequestReader(InputStream inputstream) throws ParserException
		{
			super(inputstream);
		}
		public Object getResultObject()
		{
			// There is no result; parsing is done only for the writes it makes into the paired
			// node.
			return null;
		}
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			// Every element, whatever its name, is read for these two attributes. Each value is
			// put and flushed at once, and a flush failure aborts the parse as a SAXException.
			String preferenceName = attributes.getValue("ms_preference");
			String value = attributes.getValue("value");
			_matchingManagedSettingsNode.put(preferenceName, value);
			try
			{
				_matchingManagedSettingsNode.flush();
			}
			catch (BackingStoreException e)
			{
				throw new SAXException(e);
			}
		}
	}
	// Implementation of the MS listener
	public class ManagedSettingsPreferenceListener implements IEclipsePreferences.IPreferenceChangeListener
	{
		public void preferenceChange(PreferenceChangeEvent event)
		{
			// The event is passed on unchanged, so its source is still the paired node.
			notifyPrefChangeListeners(event);
		}
	}
	// Implementation of the IPC listener
	public class IPCPreferenceListener implements IpcListener
	{
		public void handleEvent(IpcEvent event)
		{
			try
			{
				// event.data must be a byte[]. A parse failure is logged along with the payload,
				// decoded with the platform default charset.
				new EventRequestReader(new ByteArrayInputStream((byte[])event.data)).Parse();
			}
			catch (ParserException e)
			{
				_logger.logp(Level.WARNING, "IPCPreferenceListener", "handleEvent", NLS.bind(Messages.error_parsing_pref_change_notification, new String((byte[])event.data)), e);
			}
		}
	}


	public void addReadOnlyChangeListener(IReadOnlyChangeListener listener) {
		// Read-only listeners are registered directly on the paired node, for the root as well as
		// for children.
		_matchingManagedSettingsNode.addReadOnlyChangeListener(listener);
	}

	public boolean isReadOnly(String name) {
		String methodName = "isReadOnly";
		// Like get(), the root logs its stack and answers false instead of delegating.
		if (_isRoot) {
			// Root query is illegal
			Exception e = new Exception();
			e.fillInStackTrace();
			_logger.logp(Level.SEVERE, CLAZZ_NAME, methodName, NLS.bind(Messages.error_method_not_available_on_root, methodName), e);
			return false;
		}
		return _matchingManagedSettingsNode.isReadOnly(name);
	}

	public void removeReadOnlyChangeListener(IReadOnlyChangeListener listener) {
		_matchingManagedSettingsNode.removeReadOnlyChangeListener(listener);

	}

	public IpcListener getIpcPreferenceListener() {
		return _ipcListener;
	}

}
