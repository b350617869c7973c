// Stand-in for the host: told when a user logs in to or out of the client.
package com.ibm.rcp.security.auth.events;

public interface ILoginContextEventListener {
	void handleLogin(LoginContextEvent event);

	void handleLogout(LoginContextEvent event);
}
