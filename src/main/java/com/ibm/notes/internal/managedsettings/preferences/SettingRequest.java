/*
 * Builds the XML request for one Notes setting. The one-argument constructor leaves the value null
 * and yields a get element. The two-argument constructor turns null into "", so it always yields a
 * set element. toXML resets the stream, exports this object and decodes the bytes as UTF-8.
 */
package com.ibm.notes.internal.managedsettings.preferences;

import com.ibm.workplace.notes.ipc.xml.exporter.XMLExporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SettingRequest extends XMLExporter {
	private String _settingName = null;
	private String _value = null;

	public SettingRequest(String settingName) {
		super();
		_settingName = settingName;
	}
	public SettingRequest(String settingName, String value) {
		super();
		_settingName = settingName;
		// Null becomes "" so that a write of null still produces a set request with an empty
		// value, not a get.
		if (value == null) _value = "";
		else _value = value;
	}
	public String toXML() throws IOException {
		resetStream();
		ByteArrayOutputStream baos = (ByteArrayOutputStream)export(this);
		return baos.toString("UTF-8");
	}
	public void exportSettingRequest(SettingRequest sr) throws IOException {
		// The sr argument is ignored; the element comes only from this object's own fields.
		writeToStream("<request><manage_setting>");
		if (_value == null) {
			writeToStream("<get");
			writeToStream(super.addAttribute("name", _settingName));
		} else {
			writeToStream("<set");
			writeToStream(super.addAttribute("name", _settingName));
			writeToStream(super.addAttribute("value", _value));
		}
		writeToStream("/></manage_setting></request>");
	}
}
