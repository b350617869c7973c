// Stand-in for the host: writes an object as XML through its export<SimpleClassName> method.
package com.ibm.workplace.notes.ipc.xml.exporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

public class XMLExporter {
	private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

	/** Calls export<SimpleClassName>(obj) on this object and returns the stream it wrote to. */
	public OutputStream export(Object obj) throws IOException {
		try {
			getClass().getMethod("export" + obj.getClass().getSimpleName(), obj.getClass()).invoke(this, obj);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof IOException) {
				throw (IOException) e.getCause();
			}
			throw new IOException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		return stream;
	}

	public void resetStream() {
		stream.reset();
	}

	public void writeToStream(String text) throws IOException {
		stream.write(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns ' name="value"' with the value escaped for XML. */
	public String addAttribute(String name, String value) {
		StringBuilder out = new StringBuilder(" ").append(name).append("=\"");
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			default: out.append(c);
			}
		}
		return out.append('"').toString();
	}
}
