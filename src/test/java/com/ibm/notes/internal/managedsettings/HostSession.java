package com.ibm.notes.internal.managedsettings;

import hoststub.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts the plug-in in the host stand-in, as the README's start command does, and drives its console. */
public abstract class HostSession {
	@Rule
	public TemporaryFolder folders = new TemporaryFolder();
	protected File backend;
	protected File work;
	protected Launcher host;

	@Before
	public void makeFolders() throws IOException {
		backend = folders.newFolder("backend");
		work = folders.newFolder("work");
	}

	@After
	public void stopHost() throws Exception {
		if (host != null) {
			host.stop();
		}
	}

	/** Starts the host and clears the start-up history. */
	protected void start() throws Exception {
		host = new Launcher(backend, work);
		run("history");
	}

	protected void restart() throws Exception {
		host.stop();
		start();
	}

	protected String run(String command) {
		return host.run(command);
	}

	protected void backendFile(String name, String text) throws IOException {
		Files.write(new File(backend, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
