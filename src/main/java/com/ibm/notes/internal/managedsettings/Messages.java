package com.ibm.notes.internal.managedsettings;

import org.eclipse.osgi.util.NLS;

/**
 * Class to externalize strings displayed to the user.
 * 
 *
 */
public class Messages extends NLS {
    /**
     * In the static block, NLS.initializeMessages fills each public static String field from the
     * key of the same name in this bundle. A field and its key must be renamed together. The
     * fields must stay non-final so they can be assigned. The block runs when the class is first
     * used, so the messages are loaded before any field is read from outside.
     */
    private static final String BUNDLE_NAME = "com.ibm.notes.internal.managedsettings.managedsettings"; //$NON-NLS-1$

    /**
     * Issued when the IPC dispatcher service is unavailable when a provider is invoked.
     */
    public static String provider_unavailable_IPC;
    
    /** 
     * There is no user for which the provider is being called.
     */
    public static String no_user;
    
    /** 
     * Issued when IPC communications can not be established prior to making a 
     * call to get some data.
     */
    public static String error_IPC_unavailable;
    
    /**
     * Error message used to indicate that there was an issue parsing a date from Domino.
     */
    public static String error_parsing_date;
    
    /**
     * Error reported by the backend.
     */
    public static String error_from_backend;
    
    /**
     * Error or status message received from the NotesDispatcher IPC call.
     */
    public static String error_notes_dispatcher;
    
    /**
     * Informs that a change was triggered while no policy is in place.
     */
    public static String info_no_policy_change;

    /**
     * Informs user no policy is in place.
     */
    public static String info_no_policy;
    
	/**
	 * Informs user when trying to get a value of a defined Managed Setting, but
	 * response returned is an error.
	 */
    public static String error_getting_setting;
    
    /**
     * Informs user when trying to set a value of a defined Managed Setting, but
     * response returned is an error.
     */
    public static String error_setting_setting;
    
	/**
	 * Informs user when trying to use a method that is not supported.
	 */
    public static String warning_method_not_supported;
    
	/**
	 * Informs user that the NonStandardKeys method is not completely implemented.
	 */
    public static String warning_nonstandard_keys_impl;
    
	/**
	 * Informs user that an attempt was made to change the setting of a Managed
	 * Settings Preference.
	 */
    public static String info_cant_change_setting;
    
    /**
	 * Informs user that there was a problem parsing notification that a Managed
	 * Settings Preference has changed.
	 */
    public static String error_parsing_pref_change_notification;
    
	/**
	 * Informs user that a method which is not supported on the preference
	 * provider root was called.
	 */
    public static String error_method_not_available_on_root;
    
	/**
	 * Informs user that there was an error while trying to add or remove a
	 * listener for changes to preferences.
	 */
    public static String error_pref_change_listener;
    
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }
}
