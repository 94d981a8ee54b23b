// Stand-in for the server's client library: the signed-in user's session on the server.
package io.toro.integrate.core.auth;

public interface SessionApi {
	Session getSession();

	interface Session {
		String id();
	}
}
