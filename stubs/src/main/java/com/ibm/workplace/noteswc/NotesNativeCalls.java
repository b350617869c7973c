// Stand-in for the host: native calls into the backend, here answered from the backend folder.
package com.ibm.workplace.noteswc;

import hoststub.Backend;

public class NotesNativeCalls {
	/** The value of name in the backend's notes.ini, or null when absent. */
	public static String getNotesIniString(String name, Class<?> caller) throws java.io.IOException {
		return Backend.readIni().get(name);
	}
}
