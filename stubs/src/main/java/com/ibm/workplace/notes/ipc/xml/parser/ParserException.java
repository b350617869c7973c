// Stand-in for the host: the failure of a SAXReader parse.
package com.ibm.workplace.notes.ipc.xml.parser;

import java.io.IOException;

public class ParserException extends IOException {
	private static final long serialVersionUID = 1L;

	/** The exception that stopped the parse. */
	public Exception ex;

	public ParserException(Exception ex) {
		super(ex.getMessage(), ex);
		this.ex = ex;
	}
}
