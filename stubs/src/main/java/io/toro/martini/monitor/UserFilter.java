// Stand-in for the older generation of the server's client library: whose invocations a rule watches.
package io.toro.martini.monitor;

public enum UserFilter {
	EVERYONE, ANONYMOUS, USERS
}
