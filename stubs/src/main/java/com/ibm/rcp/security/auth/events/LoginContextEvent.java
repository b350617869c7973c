// Stand-in for the host: a login or logout of the client's user.
package com.ibm.rcp.security.auth.events;

import javax.security.auth.Subject;

public class LoginContextEvent {
	public int type;
	public Subject subject;
	public boolean hasException;

	public LoginContextEvent(int type, Subject subject) {
		this.type = type;
		this.subject = subject;
	}
}
