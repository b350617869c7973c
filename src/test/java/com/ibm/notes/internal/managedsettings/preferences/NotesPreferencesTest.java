/*
 * Drives the NotesPreferences scope through HostSession's console, with notes.ini in the backend
 * folder as the store and a server-config answer that manages Theme in the desktopsets node. The
 * tests check reads, writes into notes.ini, watchers, the refusals of the root node and of keys,
 * and how event 52 sets managed values.
 */
package com.ibm.notes.internal.managedsettings.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.notes.internal.managedsettings.HostSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** Reading, writing and listening through the NotesPreferences scope, and preference events. */
public class NotesPreferencesTest extends HostSession {
	private static final String NODE = "com.ibm.notes.desktopsets";

	@Before
	public void backendAnswers() throws Exception {
		backendFile("notes.ini", "Location=Office\nTheme=dark\n");
		backendFile("GetManagedConfigSettings.xml", "<response error=\"0\"><settingGroup name=\"" + NODE + "\">"
				+ "<setting name=\"Theme\" value=\"light\"/></settingGroup></response>");
		start();
	}

	private String notesIni() throws Exception {
		return new String(Files.readAllBytes(new File(backend, "notes.ini").toPath()), "UTF-8");
	}

	@Test
	public void readsTheIniStoreUnlessAPolicyLocksTheKey() {
		assertEquals(NODE, run("children \"\""));
		assertEquals("Office", run("get " + NODE + " Location"));
		assertEquals("", run("get " + NODE + " Absent"));
		assertEquals("dark", run("get " + NODE + " Theme"));
		run("login Jane");
		// After login, the server-config update locks Theme to light, and reads give that value
		// instead of the ini's dark.
		assertEquals("light", run("get " + NODE + " Theme"));
		// The root node refuses get: the console prints nothing and a SEVERE record is logged.
		assertEquals("", run("get \"\" Location"));
		assertTrue(log.contains("SEVERE The method get is not available on the NotesPreferences root node."));
	}

	@Test
	public void writesThroughTheBackendUnlessLockedOrRefused() throws Exception {
		assertEquals("ok", run("put " + NODE + " Location Home office"));
		assertEquals("Home office", run("get " + NODE + " Location"));
		// The write replaces the Location line of notes.ini in place and leaves the Theme line as
		// it was.
		assertEquals("Location=Home office\nTheme=dark\n", notesIni());
		run("login Jane");
		run("put " + NODE + " Theme blue");
		assertEquals("light", run("get " + NODE + " Theme"));
		run("put \"\" Location Moon");
		backendFile("manage_setting.xml", "<response error=\"3\" statusmsg=\"read only\"/>");
		run("put " + NODE + " Location Road");
		// Neither the root-node put nor the put the backend refused changed notes.ini.
		assertEquals("Location=Home office\nTheme=dark\n", notesIni());
		assertTrue(log.contains("SEVERE The setting Location could not be written."));
		assertTrue(log.contains("SEVERE The method put is not available on the NotesPreferences root node."));
	}

	@Test
	public void watchHearsPutsAndManagedChangesUntilUnwatch() {
		run("watch " + NODE);
		run("put " + NODE + " Location Home");
		String heard = "changed /NotesPreferences/" + NODE + " Location: Office -> Home";
		// The change notice may arrive on another thread, so the history is read until it shows
		// up.
		assertTrue(historyUntil(heard).contains(heard));
		run("event 52 <pref ms_preference=\"Color\" value=\"red\"/>");
		// A managed change is heard from the ManagedSettings scope, with null as the old value
		// since Color was new.
		heard = "changed /ManagedSettings/" + NODE + " Color: null -> red";
		assertTrue(historyUntil(heard).contains(heard));
		run("unwatch " + NODE);
		run("event 52 <pref ms_preference=\"Color\" value=\"blue\"/>");
		assertEquals("", run("history"));
	}

	@Test
	public void preferenceEventSetsTheManagedNode() {
		run("event 52 <pref ms_preference=\"Color\" value=\"red\"/>");
		assertEquals("Color=red", run("managed " + NODE));
		run("event 52 <pref ms_preference=\"Color\"");
		// A cut-off payload keeps the old value and is logged as a WARNING.
		assertEquals("Color=red", run("managed " + NODE));
		assertTrue(log.contains("WARNING The preference change notification could not be parsed: <pref ms_preference=\"Color\""));
	}

	@Test
	public void keysNeedTheManagedSettingsOsgiProperty() {
		run("event 52 <pref ms_preference=\"Color\" value=\"red\"/>");
		assertEquals("error: The method keys is not supported.", run("keys " + NODE));
		System.setProperty("MS_OSGI", "true");
		try {
			assertEquals("Color", run("keys " + NODE));
		} finally {
			// Cleared so the property does not reach later tests in the same JVM.
			System.clearProperty("MS_OSGI");
		}
	}
}
