// Stand-in for the host: the console through which the launcher and the tests drive the host.
package hoststub;

import com.ibm.rcp.managedsettings.ManagedSettings;
import com.ibm.rcp.security.auth.SecurePlatform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Function;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences.IPreferenceChangeListener;
import org.osgi.service.prefs.Preferences;

public class Console implements Function<String, String> {
	private static final List<String> history = new ArrayList<>();
	private final Backend backend;
	private final Map<String, IPreferenceChangeListener> watches = new HashMap<>();

	public Console(Backend backend) {
		this.backend = backend;
	}

	/** Keeps a line for the next history command. */
	public static void record(String line) {
		synchronized (history) {
			history.add(line);
			history.notifyAll();
		}
	}

	public String apply(String line) {
		try {
			// Every command first waits until no Eclipse job is queued or running, so the effects
			// of scheduled jobs show in its answer.
			while (!Job.getJobManager().isIdle()) {
				Thread.sleep(10);
			}
			String[] words = line.trim().split(" +");
			return run(words[0], Arrays.copyOfRange(words, 1, words.length));
		} catch (Exception e) {
			return "error: " + e.getMessage();
		}
	}

	private String run(String command, String[] args) throws Exception {
		switch (command) {
		case "event":
			backend.send(Integer.parseInt(args[0]), rest(args, 1).getBytes(StandardCharsets.UTF_8));
			return "ok";
		case "history":
			synchronized (history) {
				if (history.isEmpty()) {
					// An empty history waits at most one second for record's notifyAll. An answer
					// that stays empty is what ends HostSession.historyUntil.
					history.wait(1000);
				}
				String seen = String.join("\n", history);
				history.clear();
				return seen;
			}
		case "login":
			record("login " + rest(args, 0));
			SecurePlatform.getLoginContext().login(rest(args, 0));
			return "ok";
		case "logout":
			record("logout");
			SecurePlatform.getLoginContext().logout();
			return "ok";
		case "update":
			ManagedSettings.runUpdate(false, false);
			return "ok";
		case "managed":
			ManagedSettingsNode node = (ManagedSettingsNode) root("ManagedSettings").node(path(args));
			if (args.length > 1) {
				return node.get(args[1], "");
			}
			StringBuilder keys = new StringBuilder();
			for (String key : new TreeSet<>(Arrays.asList(node.keys()))) {
				keys.append(keys.length() == 0 ? "" : "\n").append(key).append('=').append(node.get(key, ""));
				keys.append(node.isReadOnly(key) ? " locked" : "");
			}
			return keys.toString();
		case "get":
			return notes(args).get(args[1], "");
		case "put":
			notes(args).put(args[1], rest(args, 2));
			return "ok";
		case "keys":
			return String.join("\n", notes(args).keys());
		case "children":
			return String.join("\n", notes(args).childrenNames());
		case "watch":
			IPreferenceChangeListener listener = event -> record("changed " + event.getNode().absolutePath() + " "
					+ event.getKey() + ": " + event.getOldValue() + " -> " + event.getNewValue());
			watches.put(path(args), listener);
			((IEclipsePreferences) notes(args)).addPreferenceChangeListener(listener);
			return "ok";
		case "unwatch":
			((IEclipsePreferences) notes(args)).removePreferenceChangeListener(watches.remove(path(args)));
			return "ok";
		default:
			throw new IllegalArgumentException("unknown command " + command);
		}
	}

	/** The scope's root node. */
	private static Preferences root(String scope) {
		return Platform.getPreferencesService().getRootNode().node(scope);
	}

	/** The node of the NotesPreferences scope that the path argument names. */
	private static Preferences notes(String[] args) {
		return root("NotesPreferences").node(path(args));
	}

	/** The path argument: "" (or none) is the scope root. */
	private static String path(String[] args) {
		// A literal "" argument names the scope root. For example, keys "" lists the keys of the
		// NotesPreferences root.
		return args.length == 0 || args[0].equals("\"\"") ? "" : args[0];
	}

	private static String rest(String[] args, int from) {
		return String.join(" ", Arrays.copyOfRange(args, from, args.length));
	}
}
