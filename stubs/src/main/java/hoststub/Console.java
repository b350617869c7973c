// Stand-in for the host: the console through which the launcher and the tests drive the host.
package hoststub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.eclipse.core.runtime.jobs.Job;

public class Console implements Function<String, String> {
	private static final List<String> history = new ArrayList<>();
	private final Backend backend;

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
					history.wait(1000);
				}
				String seen = String.join("\n", history);
				history.clear();
				return seen;
			}
		default:
			throw new IllegalArgumentException("unknown command " + command);
		}
	}

	private static String rest(String[] args, int from) {
		return String.join(" ", Arrays.copyOfRange(args, from, args.length));
	}
}
