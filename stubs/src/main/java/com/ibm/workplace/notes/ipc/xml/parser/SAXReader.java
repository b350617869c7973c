// Stand-in for the host: a SAX handler over a stream, parsed with the subclass as handler.
package com.ibm.workplace.notes.ipc.xml.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public abstract class SAXReader extends DefaultHandler {
	private final InputStream input;

	public SAXReader(InputStream input) throws ParserException {
		this.input = input;
	}

	/** Parses the stream; any exception that stops the parse comes back in a ParserException. */
	public void Parse() throws ParserException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(input, this);
		} catch (Exception e) {
			throw new ParserException(e);
		}
	}

	public abstract Object getResultObject();
}
