// Stand-in for the server's client library: a monitoring rule.
package io.toro.integrate.core.monitor;

import java.util.List;

public final class Rule {
	private final String name;
	private final List<String> users;

	public Rule(String name, List<String> users) {
		this.name = name;
		this.users = users;
	}

	public String name() {
		return name;
	}

	public List<String> users() {
		return users;
	}
}
