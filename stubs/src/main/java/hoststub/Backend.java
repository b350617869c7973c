// Stand-in for the host: the IPC dispatcher and the native backend behind it, answering from a folder.
package hoststub;

import com.ibm.workplace.notes.ipc.IDispatcherService;
import com.ibm.workplace.notes.ipc.listener.IpcEvent;
import com.ibm.workplace.notes.ipc.listener.IpcListener;
import com.ibm.workplace.notes.ipc.xml.exporter.XMLExporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Answers come from files in the backend folder and from notes.ini rather than from a native
 * process, and any failure returns the fixed code 1 with the error text in responses[1].
 */
public class Backend implements IDispatcherService {
	/** The backend folder: answer files and notes.ini. */
	static File folder;
	private final Map<Integer, List<IpcListener>> listeners = new ConcurrentHashMap<>();

	/**
	 * Answers with the file named after the request's first element, else reads or writes
	 * notes.ini for a manage_setting request, else fails naming the request.
	 */
	public int sendMessageToBackgroundThread(String request, byte[][] responses) {
		Console.record("request " + request);
		// name starts empty, so a request that cannot be parsed gets an error text that holds only
		// the exception in brackets.
		String name = "";
		try {
			Element first = firstElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
			name = first.getTagName();
			// An answer file takes precedence, so a manage_setting.xml in the folder stops any
			// notes.ini read or write.
			File answer = new File(folder, name + ".xml");
			if (answer.isFile()) {
				responses[0] = Files.readAllBytes(answer.toPath());
				return 0;
			}
			if (name.equals("manage_setting")) {
				Element op = firstElement(first);
				String key = op.getAttribute("name");
				StringBuilder response = new StringBuilder("<response error=\"0\">");
				Map<String, String> ini = readIni();
				if (op.getTagName().equals("set")) {
					ini.put(key, op.getAttribute("value"));
					StringBuilder lines = new StringBuilder();
					// notes.ini is rewritten from the parsed map. Lines without '=' are dropped,
					// the other keys keep their order, and a new key goes last.
					ini.forEach((k, v) -> lines.append(k).append('=').append(v).append('\n'));
					Files.write(new File(folder, "notes.ini").toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
				} else if (ini.containsKey(key)) {
					XMLExporter xml = new XMLExporter();
					response.append("<setting").append(xml.addAttribute("name", key)).append(xml.addAttribute("value", ini.get(key))).append("/>");
				}
				responses[0] = response.append("</response>").toString().getBytes(StandardCharsets.UTF_8);
				return 0;
			}
		} catch (Exception e) {
			name += " (" + e + ")";
		}
		responses[1] = ("The backend has no answer to the request " + name).getBytes(StandardCharsets.UTF_8);
		return 1;
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("no element in " + parent.getTagName());
	}

	/** The NAME=value lines of notes.ini, in their order. */
	public static Map<String, String> readIni() throws IOException {
		Map<String, String> ini = new LinkedHashMap<>();
		File file = new File(folder, "notes.ini");
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				int eq = line.indexOf('=');
				// "A=b=c" gives A mapped to "b=c". A line without '=', or one that starts with it,
				// is skipped, and a repeated name keeps its last value.
				if (eq > 0) {
					ini.put(line.substring(0, eq), line.substring(eq + 1));
				}
			}
		}
		return ini;
	}

	public void addListener(int type, IpcListener listener) {
		Console.record("listener " + type);
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/** Sends the event to the listeners added for its type. */
	public void send(int type, byte[] data) {
		for (IpcListener listener : listeners.getOrDefault(type, List.of())) {
			listener.handleEvent(new IpcEvent(type, data));
		}
	}
}
