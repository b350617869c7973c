package com.ibm.notes.internal.managedsettings;

import com.ibm.notes.internal.managedsettings.policy.PolicyProvider;
import com.ibm.notes.internal.managedsettings.preferences.NotesPreferences;
import com.ibm.notes.internal.managedsettings.serverconfig.ServerConfigProvider;
import com.ibm.rcp.managedsettings.ManagedSettings;
import com.ibm.rcp.managedsettings.provider.ProviderUpdateListener;
import com.ibm.rcp.security.auth.SecurePlatform;
import com.ibm.rcp.security.auth.events.ILoginContextEventListener;
import com.ibm.rcp.security.auth.events.LoginContextEvent;
import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.workplace.notes.ipc.listener.IpcEvent;
import com.ibm.workplace.notes.ipc.listener.IpcListener;
import com.ibm.workplace.notes.security.NotesPrincipal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Plugin activator for Managed Settings
 *
 */
public class NotesManagedSettingsPlugin extends Plugin {
	/**
	 * Also used as the logger name by AbstractProviderBase, so both classes log to one logger.
	 */
	public final static String PLUGIN_ID = "com.ibm.notes.managedsettings.provider";
	/**
	 * Preference key read by triggerUpdate and compared with the name of the logged-in user.
	 */
	public final static String CURR_POLICY_OWNER = "currPolicyOwner";
	/**
	 * Set in the constructor and cleared in stop(). getDefault() returns null outside that span.
	 */
	private static NotesManagedSettingsPlugin plugin;
	/**
	 * Set by NotesTracker.addingService and cleared by removedService. A null value makes
	 * isAvailable() false and makes getResponseStream() throw.
	 */
	private IDispatcherService _ipcDispatcherService = null;
	private BundleContext _context;
	private ServiceTracker _notesTracker = null;
	private final static String notesDispatcherClass = IDispatcherService.class.getName();
	private ILoginContextEventListener _loginListener = null;
	private String _loggedInUser = null;
	
	// Set when an update request arrives before the Java login has completed;
	// the update is then forced once the login is done.
	private Object _forceNextUpdateLock = new Object();
	/**
	 * Set on the IPC listener thread and read and cleared on the login thread, so every access
	 * goes through _forceNextUpdateLock.
	 */
	private boolean _forceNextUpdate = false;
	private void forceNextUpdate() {
		synchronized(_forceNextUpdateLock) {
			_forceNextUpdate = true;
		}
	}
	
	private void forceNextUpdateCompleted() {
		synchronized(_forceNextUpdateLock) {
			_forceNextUpdate = false;
		}
	}
	private boolean isForceNextUpdate() {
		synchronized(_forceNextUpdateLock) {
			return _forceNextUpdate;
		}
	}
	
	
	/**
	 * Logging settings for this class
	 */
	private final static String CLAZZ_NAME = NotesManagedSettingsPlugin.class
			.getName();
	private final static Logger _logger = Logger
			.getLogger(NotesManagedSettingsPlugin.PLUGIN_ID);

	/**
	 * Construct the plugin.
	 */
	public NotesManagedSettingsPlugin() {
		super();
		plugin = this;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Must be assigned before the job is scheduled, because the job's run() reads _context.
		this._context = context;
		new ManagedSettingsNotesProviderStartup().schedule();
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared first, so getDefault() returns null while the tracker and the login listener are
		// being removed.
		plugin = null;
		// Both are null when the start-up job has not run yet.
		if (_notesTracker != null)
			_notesTracker.close();
		if (_loginListener != null)
			SecurePlatform.getLoginContext().removeListener(_loginListener);
		super.stop(context);
	}

	public static NotesManagedSettingsPlugin getDefault() {
		return plugin;
	}
	
	public IDispatcherService getDispatcherService(){
		return _ipcDispatcherService;
	}
	
	/**
	 * Takes a Domino DateTime string and returns it as an Java Date.
	 * 
	 * @param notesDate Notes TimeDate to convert
	 * @return java.util.Date representing Notes TimeDate
	 */
	public static Date convertNotesDate(String notesDate) {
		final String methodName="convertNotesDate";
		// A timezone offset given in hours only gets zero minutes appended
		char offsetSign = notesDate.charAt(notesDate.length()-3);
		if (offsetSign == '+' || offsetSign == '-'){
			notesDate += "00";
		}
		
		Date ret;
		try {
			SimpleDateFormat dateFmt = new SimpleDateFormat(
					"yyyyMMdd'T'HHmmss','SSZ");
			Date timeDate = dateFmt.parse(notesDate);
			// Add one second to the parsed time
			Calendar cal = Calendar.getInstance();
			cal.setTime(timeDate);			
			// Callers get the parsed time plus one second.
			cal.add(Calendar.SECOND, 1);
			
			ret = cal.getTime();
		} catch (ParseException e) {
			if (_logger.isLoggable(Level.WARNING)){
				_logger.logp(Level.WARNING, CLAZZ_NAME, methodName,
					Messages.error_parsing_date, e);
			}
			// An unparseable string yields the current time, so callers cannot tell it apart from
			// a real value.
			ret = new Date();
		}
		return ret;
	}

	/**
	 * Takes a java.util.Date object and returns as a string in a format
	 * understood by Notes.
	 * 
	 * The last 2 characters of the formatted date (the minutes of the
	 * timezone offset) are cut off when they are zero.
	 *
	 * @param javaDate date to convert
	 * @return Notes TimeDate string
	 */
	public static String convertToNotesDate(Date javaDate) {
		SimpleDateFormat dateFmt = new SimpleDateFormat(
				"yyyyMMdd'T'HHmmss','SSZ");
		String dateStr = dateFmt.format(javaDate);
		// Z formats the offset as four digits. "+0100" becomes "+01", the hour-only form that
		// convertNotesDate pads back. "+0530" is kept whole, so the offset minutes are not lost.
		return dateStr.endsWith("00") ? dateStr.substring(0,dateStr.length()-2) : dateStr;
	
	}

	
	/**
	 * Takes the provided request string, sends it to the IPC
	 * dispatcher, and returns the response as a stream.
	 * 
	 * @return Dispatcher response for the requested action.
	 */
	public static InputStream getResponseStream(String xmlString)
			throws IOException {
		final String methodName = "getXmlResponse";
		int rc = 0;			
		InputStream is;
		// Filled by the dispatcher: [0] is the response body, [1] is optional error text.
		byte[][] responses = new byte[2][];

		if (_logger.isLoggable(Level.FINEST)) {
			_logger.logp(Level.FINEST, CLAZZ_NAME, methodName, 
					"Request: \n"+xmlString);
		}
		
		NotesManagedSettingsPlugin myPlugin = NotesManagedSettingsPlugin.getDefault();
		IDispatcherService ipcDispatcherService = myPlugin.getDispatcherService();
		if (ipcDispatcherService == null) {
			throw new IOException(Messages.error_IPC_unavailable);
		}

		rc = ipcDispatcherService.sendMessageToBackgroundThread(xmlString,
				responses);
		
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.logp(Level.FINEST, CLAZZ_NAME, methodName, 
					"Response: \n"+(responses[0] == null ? "" : new String(responses[0])));
		}
		
		// Only rc 0 succeeds. Otherwise the text in responses[1], when present, replaces the
		// generic message that carries the code.
		if (rc == 0) {
			is = new ByteArrayInputStream(responses[0]);
		} else {

			// Build the base message
			String errorMessage = Messages.error_notes_dispatcher + ": " + rc;

			// If responses[1] is not null throw out contains associated string
			// info instead of status code.
			if (null != responses[1])
				errorMessage = new String(responses[1]);

			throw new IOException(errorMessage);
		}
		return is;
	}
	
	public class NotesTracker implements ServiceTrackerCustomizer {
		public Object addingService(ServiceReference reference) {
			final String methodName = "addingService";
			_ipcDispatcherService = (IDispatcherService) _context
					.getService(reference);
			if (_logger.isLoggable(Level.FINER)) {
				_logger.logp(Level.FINER, NotesTracker.class.getName(), methodName, 
						"ipcDispatcherService=" + _ipcDispatcherService);
			}
			// Add listener to trigger policy and server configuration updates
			ManagedSettingsUpdateListener updateListener = new ManagedSettingsUpdateListener();
			// One shared listener handles both event types. handleEvent tells them apart by
			// e.type.
			_ipcDispatcherService.addListener(51, updateListener);
			_logger.logp(Level.FINER,NotesTracker.class.getName(), methodName, 
					"Added policy update IPC listener");
			_ipcDispatcherService.addListener(53, updateListener);						

			// Register preference change listeners for the already existing Notes preference nodes
			Preferences rootNode = Platform.getPreferencesService().getRootNode();		
			Preferences currUserNode = rootNode.node("NotesPreferences");
			try {
				String[] existingUserNodes = currUserNode.childrenNames();
				for (int i=0;i<existingUserNodes.length;i++) {
					// Assumes every child of the "NotesPreferences" node is a NotesPreferences
					// instance; any other child throws ClassCastException.
					NotesPreferences np = 
							(NotesPreferences)currUserNode.node(existingUserNodes[i]);						
					_ipcDispatcherService.addListener(52, np.getIpcPreferenceListener());
					_logger.logp(Level.FINER,NotesTracker.class.getName(), methodName, 
							"Added preference change IPC listener for "+existingUserNodes[i]);
				}
			} catch (BackingStoreException e) {
				// Ignored; startup of the IPC service goes on
			}

			// Returning the service makes the tracker keep tracking it. A null return would make
			// the tracker ignore it.
			return _ipcDispatcherService;
		}

		public void modifiedService(ServiceReference reference, Object service) {
			// Service properties have changed.
		}

		public void removedService(ServiceReference reference, Object service) {
			// Service has been removed
			_ipcDispatcherService = null;
			_context.ungetService(reference);
		}
		
	}
	
	public class ManagedSettingsUpdateListener implements IpcListener {
		String _clazz = ManagedSettingsUpdateListener.class.getName();

		public void handleEvent(IpcEvent e) {
			final String methodName="handleEvent";
			if (_logger.isLoggable(Level.FINER)) {
				_logger.entering(ManagedSettingsUpdateListener.class.getName(), methodName);
			}
			
			// The event is not lost: the flag makes the next triggerUpdate() run a forced update.
			if (SecurePlatform.isLoggedIn() == false) {
				// the user is not logged in yet, so can't process the update message
				_logger.logp(Level.FINEST,ManagedSettingsUpdateListener.class.getName(), 
						methodName,
						"Processing of policy update request deferred until Java login completes.");

				NotesManagedSettingsPlugin.this.forceNextUpdate();
				return;
			}
			AbstractProviderBase mgmtProv = null;
			if (e.type == 51) {
				// A new provider per event still sees the registered listeners, because the
				// listener list is static.
				mgmtProv = new PolicyProvider();
			} else if (e.type == 53) {
				mgmtProv = new ServerConfigProvider();
			}
						
			if (mgmtProv != null) {
				String providerId = mgmtProv.getProviderId();
				Object[] list = mgmtProv.getListeners();
				// With no listener registered, the framework update is forced directly instead of
				// notifying listeners.
				if (list.length == 0) {
					// The IPC call may be dispatched before a Managed Settings listener 
					// is registered.  In that case the managed settings update is forced.
					_logger.logp(Level.FINEST,ManagedSettingsUpdateListener.class.getName(), 
							methodName,
							"Notes Provider has requested an update but the Managed Settings framework is not yet listening.\tForcing update.");
					ManagedSettings.runUpdate(true, false);
				}
				for (int i=0;i<list.length;i++) {
					((ProviderUpdateListener)list[i]).onRequestUpdate(providerId);
				}
			}

		}
		
	}
	
	/**
	 * Returns the name of the currently logged in user.
	 */
	public String getLoggedInUser() {
		return _loggedInUser;
	}
	
	/**
	 * runUpdate always runs. It is forced when the stored owner is missing, empty or a different
	 * user, or when a request was deferred before login.
	 */
	private void triggerUpdate(Subject subj) {
		final String methodName = "triggerUpdate";
	    _loggedInUser = getName(subj);

		// get the current policy owner from the plugin
		String policyOwner = this.getPluginPreferences().getString(CURR_POLICY_OWNER);
		// Check if it's the same user on the same computer.
		boolean doUpdate = false;
		if ((policyOwner != null && !policyOwner.equals(_loggedInUser)) ||
				policyOwner == null || policyOwner.length()==0) {
			// not the last logged in user
			doUpdate = true;
			if (_logger.isLoggable(Level.FINER)){
				_logger.logp(Level.FINER, CLAZZ_NAME, methodName,
					"New Id since last update.");
			}
		}	

		// Also update if a request was deferred until the Java login completed
		boolean force_an_update = this.isForceNextUpdate();
		doUpdate |= force_an_update;

		ManagedSettings.runUpdate(doUpdate, false /* override factory settings */);

		if (force_an_update) {
			// Cleared only after runUpdate returns. If runUpdate throws, the flag stays set for
			// the next login.
			this.forceNextUpdateCompleted();
			_logger.logp(Level.FINEST, CLAZZ_NAME, methodName, "Forcing a policy update.");
		}
	}
	
	/**
	 * Gets the name from the first NotesPrincipal of the subject.
	 */
	private String getName(Subject currentSubject){
    	// Returns the name of the first NotesPrincipal in iteration order, or null when there is
    	// none. A count other than one is only logged.
    	Set princs = currentSubject.getPrincipals(NotesPrincipal.class);
    	final String methodName = "getName";
    	
    	if (princs.size() != 1){
    		if (_logger.isLoggable(Level.FINER)){
    			_logger.logp(Level.FINER,CLAZZ_NAME, methodName,
    				"Subject has " + princs.size() + " principals!");
    		}
    	}
    	
    	Iterator itPrinc = princs.iterator();
    	if (itPrinc.hasNext()){
    		// assume here that the first principal is the one we want
    		return((Principal)itPrinc.next()).getName();
    	}
		return null;		
	}
	
	public class LoginListener implements ILoginContextEventListener {
		public synchronized void handleLogin(LoginContextEvent event) {
			// Only a type 1 event with a subject and no exception triggers an update.
			if (event.type == 1
					&& event.subject != null && event.hasException == false) {
				if (_logger.isLoggable(Level.FINER)) {
					_logger.logp(Level.FINER, LoginListener.class.getName(), 
							"handleLogin", 
							"Login complete for "+getName(event.subject));
				}
				triggerUpdate(event.subject);
			}	
		}

		public synchronized void handleLogout(LoginContextEvent event) {
			if (event.type == 1) {
				_logger.logp(Level.FINER, LoginListener.class.getName(), 
						"handleLogout", 
						"Logout complete for "+getLoggedInUser());
				// getLoggedInUser() returns null until the next login.
				_loggedInUser = null;
			}
		}
	}

	
	public class ManagedSettingsNotesProviderStartup extends Job {

		public ManagedSettingsNotesProviderStartup() {
			super(ManagedSettingsNotesProviderStartup.class.getName());
			// A system job is not shown in the progress UI.
			setSystem(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			final String methodName="ManagedSettingsNotesProviderStartup.run";
			// Looked up before the tracker opens, to detect a service that is already registered.
			ServiceReference sref = _context
					.getServiceReference(IDispatcherService.class.getName());
			// Start the service tracker on IDispatcherService class.
			_notesTracker = new ServiceTracker(_context, notesDispatcherClass,
					new NotesTracker());
			_notesTracker.open();
			_logger.logp(Level.FINEST, CLAZZ_NAME, methodName, "Opens Notes service tracker.");

			if (sref != null) {
				// The service is already available, so setup the Domino
				// dispatcher.
				if (_logger.isLoggable(Level.FINEST)) {
					_logger.logp(Level.FINEST, CLAZZ_NAME, methodName, "IPC already available when Notes Provider starts.");
				}
				_notesTracker.addingService(sref);
			}

			_loginListener = new LoginListener();
			// Registered before the isLoggedIn() check, so a login that completes meanwhile still
			// reaches handleLogin.
			SecurePlatform.getLoginContext().addListener(_loginListener);
			
			_logger.logp(Level.FINEST, CLAZZ_NAME, methodName, "Registered login listener.");

			// If a user is already logged in, trigger the update now.
			if (SecurePlatform.isLoggedIn()) {
				if (_logger.isLoggable(Level.FINEST)) {
					_logger.logp(Level.FINEST, CLAZZ_NAME, methodName,
					"Already logged in when Notes Provider starts");
				}

				Subject subj = null;
				try {
					subj = SecurePlatform.getLoginContext().getSubject();
				} catch (LoginException e) {
					_logger.logp(Level.SEVERE, CLAZZ_NAME, methodName, "", e);
				}
				
				// subj is not set when there is no logged in user.
				if (subj == null){
					// The new exception is used only to record a stack trace in the log. No update
					// runs.
					Exception ex = new Exception();
					ex.fillInStackTrace();
					_logger.logp(Level.SEVERE, CLAZZ_NAME, methodName, 
							Messages.no_user,
							ex);					 
				} else {
					triggerUpdate(subj);	
				}

			}
			
			
			return Status.OK_STATUS;
		}

	}
	
}
