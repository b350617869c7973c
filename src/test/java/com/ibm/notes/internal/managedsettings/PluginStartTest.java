/*
 * Checks the plug-in's start-up: its IPC listeners, an event 51 before login, and a stop without
 * error.
 */
package com.ibm.notes.internal.managedsettings;

import static org.junit.Assert.assertEquals;

import hoststub.Launcher;

import org.junit.Test;

public class PluginStartTest extends HostSession {
	@Test
	public void startupJobAddsTheIpcListeners() throws Exception {
		// Built directly, since start() would clear the start-up history being checked.
		host = new Launcher(backend, work);
		assertEquals("listener 51\nlistener 53\nlistener 52", run("history"));
	}

	@Test
	public void policyEventIsTakenBeforeLogin() throws Exception {
		start();
		assertEquals("ok", run("event 51"));
		assertEquals("", run("history"));
	}

	@Test
	public void stopRunsWithoutError() throws Exception {
		start();
		host.stop();
		host = null;
	}
}
