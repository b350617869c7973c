// Stand-in for the host's sign-in service: a plain login context that the console logs users in and out of.
package com.ibm.rcp.security.auth;

import com.ibm.rcp.security.auth.events.ILoginContextEventListener;
import com.ibm.rcp.security.auth.events.LoginContextEvent;
import com.ibm.workplace.notes.security.NotesPrincipal;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.eclipse.core.runtime.ListenerList;

public class SecurePlatform {
	private static final LoginContext context = new LoginContext();

	public static boolean isLoggedIn() {
		return context.subject != null;
	}

	public static LoginContext getLoginContext() {
		return context;
	}

	public static class LoginContext {
		private final ListenerList<ILoginContextEventListener> listeners = new ListenerList<>();
		private volatile Subject subject;

		public void addListener(ILoginContextEventListener listener) {
			listeners.add(listener);
		}

		public void removeListener(ILoginContextEventListener listener) {
			listeners.remove(listener);
		}

		/** The logged-in user's subject, or null when nobody is logged in. */
		public Subject getSubject() throws LoginException {
			return subject;
		}

		/** Logs the user in and tells the listeners. */
		public void login(String name) {
			Subject user = new Subject();
			user.getPrincipals().add(new NotesPrincipal(name));
			subject = user;
			for (ILoginContextEventListener listener : listeners) {
				listener.handleLogin(new LoginContextEvent(1, user));
			}
		}

		/** Logs the user out and tells the listeners. */
		public void logout() {
			Subject user = subject;
			subject = null;
			for (ILoginContextEventListener listener : listeners) {
				listener.handleLogout(new LoginContextEvent(1, user));
			}
		}
	}
}
