// Stand-in for the host: the principal of a user logged in to the client.
package com.ibm.workplace.notes.security;

import java.security.Principal;

public class NotesPrincipal implements Principal {
	private final String name;

	public NotesPrincipal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
