// Stand-in for the older generation of the server's client library: who may invoke a service group.
package io.toro.martini.invocation;

import java.util.List;

public final class AccessControl {
	private final List<String> users;
	private final List<String> groups;

	private AccessControl(List<String> users, List<String> groups) {
		this.users = List.copyOf(users);
		this.groups = List.copyOf(groups);
	}

	public static Builder builder() {
		return new Builder();
	}

	public List<String> users() {
		return users;
	}

	public List<String> groups() {
		return groups;
	}

	public static final class Builder {
		private List<String> users = List.of();
		private List<String> groups = List.of();

		public Builder users(List<String> users) {
			this.users = users;
			return this;
		}

		public Builder groups(List<String> groups) {
			this.groups = groups;
			return this;
		}

		public AccessControl build() {
			return new AccessControl(users, groups);
		}
	}
}
