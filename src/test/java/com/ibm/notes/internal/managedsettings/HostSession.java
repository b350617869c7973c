package com.ibm.notes.internal.managedsettings;

import hoststub.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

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
	/** What the plug-in logged, as "LEVEL message". */
	protected final List<String> log = new CopyOnWriteArrayList<>();
	private final Logger logger = Logger.getLogger(NotesManagedSettingsPlugin.PLUGIN_ID);
	private final Handler logHandler = new Handler() {
		public void publish(LogRecord record) {
			log.add(record.getLevel() + " " + record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@Before
	public void makeFolders() throws IOException {
		backend = folders.newFolder("backend");
		work = folders.newFolder("work");
		logger.addHandler(logHandler);
	}

	@After
	public void stopHost() throws Exception {
		logger.removeHandler(logHandler);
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

	/** The history up to the first entry that contains text, which may come from another thread. */
	protected String historyUntil(String text) {
		String seen = run("history");
		for (String more = seen; !seen.contains(text) && !more.isEmpty(); seen += "\n" + more) {
			more = run("history");
		}
		return seen;
	}

	protected void backendFile(String name, String text) throws IOException {
		Files.write(new File(backend, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
