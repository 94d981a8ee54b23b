// Stand-in for the server's client library: a group of users.
package io.toro.integrate.core.access;

import java.util.List;

public final class Group {
	private final String id;
	private final String name;
	private final List<User> users;

	private Group(String id, String name, List<User> users) {
		this.id = id;
		this.name = name;
		this.users = users;
	}

	@SuppressWarnings("unchecked")
	public static Group create(String id, String name, List<?> users) {
		return new Group(id, name, users == null ? List.of() : (List<User>) users);
	}

	public String id() {
		return id;
	}

	public String name() {
		return name;
	}

	public List<User> users() {
		return users;
	}
}
