/*
 * Runs the plug-in in the test host through HostSession's console, with the backend's answers
 * written as files before each test, and checks the recorded history and the ManagedSettings
 * scope. The cases cover whether the login update is forced, what the policy and server-config
 * providers request and deliver, how IPC events 51 and 53 request updates, and how a backend error
 * fails one provider while the other still runs.
 */
package com.ibm.notes.internal.managedsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The login update, both providers and the IPC update events, through the host console. */
public class ManagedSettingsTest extends HostSession {
	private static final String POLICY_ID = "com.ibm.notes.managedsettings.provider.PolicyProvider";
	private static final String SERVER_CONFIG_ID = "com.ibm.notes.managedsettings.provider.ServerConfigProvider";
	/**
	 * These are the two requests of the policy provider, in order. The IncludeSetOnce attribute
	 * turns false when event 51 requests the update, and the trailing newline lets
	 * SERVER_CONFIG_REQUEST follow.
	 */
	private static final String POLICY_REQUESTS = "request <request><getpolicytypes/></request>\n"
			+ "request <request><effectivepolicyreq IncludeSetOnce=\"true\"><geteffpolicy ItemName=\"Desktop\"/>"
			+ "<geteffpolicy ItemName=\"DesktopSets\"/></effectivepolicyreq></request>\n";
	private static final String SERVER_CONFIG_REQUEST = "request <request><GetManagedConfigSettings/></request>";

	@Before
	public void backendAnswers() throws Exception {
		// Each answer file is named after the root element of the request it answers, as the
		// no-answer failure for getpolicytypes shows.
		backendFile("getpolicytypes.xml", "<response error=\"0\"><policy-type ItemName=\"Desktop\"/>"
				+ "<policy-type ItemName=\"DesktopSets\"/></response>");
		// DesktopSets keeps error 0x0F5D yet still yields a group, filled by the SHOW_TIPS entry
		// of the Desktop Parameters list.
		backendFile("effectivepolicyreq.xml", "<response><effpolicy type=\"Desktop\" error=\"0x00\">"
				+ "<item name=\"$PolicyHTASetOnceItems\"><textlist><text>$PrefHomePage</text></textlist></item>"
				+ "<item name=\"AlwaysSetItems\"><textlist><text>LocAllProxy</text></textlist></item>"
				+ "<item name=\"$PrefHomePage\"><text>home</text></item>"
				+ "<item name=\"LocAllProxy\"><text>proxy</text></item>"
				+ "<item name=\"Languages\"><textlist><text>en</text><text>de</text></textlist></item>"
				+ "<item name=\"Parameters\"><textlist><text>SHOW_TIPS=1</text></textlist></item>"
				+ "<item name=\"SHOW_TIPS\"><text>1</text></item>"
				+ "</effpolicy><effpolicy type=\"DesktopSets\" error=\"0x0F5D\"/></response>");
		// MailQuota has no isLocked attribute and ends locked, while Interval, with isLocked
		// false, does not.
		backendFile("GetManagedConfigSettings.xml", "<response error=\"0\"><settingGroup name=\"com.ibm.notes.serverconfig\">"
				+ "<setting name=\"MailQuota\" value=\"2048\"/><setting name=\"Interval\" value=\"60\" isLocked=\"false\"/>"
				+ "</settingGroup></response>");
	}

	@Test
	public void loginUpdateIsForcedForANewPolicyOwnerOnly() throws Exception {
		start();
		run("login Jane Doe/Acme");
		assertEquals("login Jane Doe/Acme\nupdate force=true\n" + POLICY_REQUESTS + SERVER_CONFIG_REQUEST, run("history"));
		run("logout");
		run("update");
		// With nobody logged in, the update is not forced and sends no request.
		assertEquals("logout\nupdate force=false", run("history"));
		restart();
		run("login Jane Doe/Acme");
		// The policy owner is kept across the restart, so the same user's login no longer forces
		// the update.
		assertTrue(run("history").startsWith("login Jane Doe/Acme\nupdate force=false\n"));
		run("logout");
		run("login John Roe/Acme");
		assertTrue(run("history").startsWith("logout\nlogin John Roe/Acme\nupdate force=true\n"));
	}

	@Test
	public void providersFillTheManagedSettingsScope() throws Exception {
		start();
		run("login Jane");
		assertEquals("HomePage=home\nLanguages=en;de locked\nProxy=proxy", run("managed com.ibm.notes.desktop"));
		assertEquals("SHOW_TIPS=1 locked", run("managed com.ibm.notes.desktopsets"));
		assertEquals("Interval=60\nMailQuota=2048 locked", run("managed com.ibm.notes.serverconfig"));
	}

	@Test
	public void updateEventBeforeLoginForcesTheNextUpdate() throws Exception {
		start();
		run("login Jane");
		restart();
		// Event 51 before login is only noted, yet it forces the next login update although Jane
		// is not a new owner.
		run("event 51");
		run("login Jane");
		assertTrue(run("history").startsWith("login Jane\nupdate force=true\n"));
	}

	@Test
	public void updateEventAfterLoginUpdatesThatProvider() throws Exception {
		start();
		run("login Jane");
		run("history");
		run("event 53");
		assertEquals("requested " + SERVER_CONFIG_ID + "\n" + SERVER_CONFIG_REQUEST, run("history"));
		run("event 51");
		// Event 51 sends the policy requests again, with IncludeSetOnce false; trim drops the
		// newline after the last request.
		assertEquals("requested " + POLICY_ID + "\n" + POLICY_REQUESTS.replace("\"true\"", "\"false\"").trim(), run("history"));
	}

	@Test
	public void backendErrorsFailOnlyTheirProvider() throws Exception {
		backendFile("getpolicytypes.xml", "<response error=\"5\" statusmsg=\"denied\"/>");
		start();
		run("login Jane");
		assertEquals("login Jane\nupdate force=true\nrequest <request><getpolicytypes/></request>\n"
				+ "failed " + POLICY_ID + ": The backend reported an error for Jane: denied\n" + SERVER_CONFIG_REQUEST,
				run("history"));
		backendFile("GetManagedConfigSettings.xml", "<response error=\"7\" statusmsg=\"busy\"/>");
		new java.io.File(backend, "getpolicytypes.xml").delete();
		run("update");
		assertEquals("update force=false\nrequest <request><getpolicytypes/></request>\n"
				+ "failed " + POLICY_ID + ": The backend has no answer to the request getpolicytypes\n"
				+ SERVER_CONFIG_REQUEST + "\nfailed " + SERVER_CONFIG_ID + ": 7:busy", run("history"));
	}
}
