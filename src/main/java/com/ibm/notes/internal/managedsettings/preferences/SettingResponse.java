/*
 * A SAX reader for the reply to a SettingRequest. A response element whose error attribute is
 * neither missing nor "0" aborts parsing. A setting element's value attribute becomes the result
 * object.
 */
package com.ibm.notes.internal.managedsettings.preferences;

import com.ibm.workplace.notes.ipc.xml.parser.ParserException;
import com.ibm.workplace.notes.ipc.xml.parser.SAXReader;

import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SettingResponse extends SAXReader {
	private static final String RESPONSE = "response";
	private static final String ERROR = "error";
	private static final String ERROR_MSG = "statusmsg";
	private static final String SETTING = "setting";
	private static final String VALUE = "value";

	private String _value = null;

	public SettingResponse(InputStream istream) throws ParserException {
		super(istream);
	}
	// SAXReader...
	public Object getResultObject() {
		return _value;
	}
	public void startElement(String uri, String localName, String qname, Attributes attributes) throws SAXException {
		if (qname.equals(RESPONSE)) {
			String error = attributes.getValue(ERROR);
			// A missing error or "0" means success. For example, error="5" with statusmsg="busy"
			// throws "5:busy", and a missing statusmsg gives "5:null".
			if (error != null && !error.equals("0")) {
				throw new SAXException(error + ":" + attributes.getValue(ERROR_MSG));
			}
		} else if (qname.equals(SETTING)) {
			// If there are several setting elements, the last one wins; if there is none, the
			// result stays null.
			_value = attributes.getValue(VALUE);
		}
	}
}
