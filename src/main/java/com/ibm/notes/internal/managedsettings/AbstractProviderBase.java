package com.ibm.notes.internal.managedsettings;

import com.ibm.rcp.managedsettings.provider.Provider;
import com.ibm.rcp.managedsettings.provider.ProviderUpdateListener;
import com.ibm.rcp.security.auth.SecurePlatform;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.ListenerList;

/**
 * This class is the root class of all managed settings providers.
 * 
 * As the root class for all other providers it contains a number 
 * of methods which are inherited into the other providers.
 *
 */
public abstract class AbstractProviderBase implements Provider{
	
	/**
	 * The list is static, so every provider subclass and instance shares it. A listener added
	 * through one provider is also returned by getListeners() on any other, including a newly
	 * created one.
	 */
	private static ListenerList listeners = new ListenerList();

	private final static String CLAZZ_NAME = AbstractProviderBase.class.getName();
	private final static Logger _logger = Logger
			.getLogger(NotesManagedSettingsPlugin.PLUGIN_ID);

	public void addProviderUpdateListener(ProviderUpdateListener listener) {
		listeners.add(listener);
		
	}

	/**
	 * Check to see if a Managed Settings Provider is available: the IPC
	 * dispatcher service must be present and a user must be logged in.
	 */
	public boolean isAvailable() {
		final String methodName="isAvailable";
		boolean available = false;
		boolean ipcAvailable = false;
		boolean loggedIn = false;
		
		// Both flags stay false when the plugin instance is gone (before construction or after
		// stop), and both INFO messages are then logged.
		NotesManagedSettingsPlugin myPlugin = NotesManagedSettingsPlugin.getDefault();
		if (myPlugin != null) {			
			if (myPlugin.getDispatcherService() != null) {
				ipcAvailable = true;
			}
			
			if (SecurePlatform.isLoggedIn()) {
				loggedIn = true;
			}
		}
		
		if (ipcAvailable && loggedIn){
			available = true;
		}
		
		if (_logger.isLoggable(Level.INFO)){
			if (!ipcAvailable){
				_logger.logp(Level.INFO, CLAZZ_NAME, methodName, Messages.provider_unavailable_IPC);
			}
			if (!loggedIn){
				_logger.logp(Level.INFO, CLAZZ_NAME, methodName, Messages.no_user);
			}
		}		
		return available;
	}

	/**
	 * Same result as isAvailable(), so the INFO messages are logged here too.
	 */
	public boolean isConfigured() {
		return isAvailable();
	}

	public void removeProviderUpdateListener(ProviderUpdateListener listener) {
		listeners.remove(listener);		
	}
	
	public Object[] getListeners() {
		return listeners.getListeners();
	}
}
