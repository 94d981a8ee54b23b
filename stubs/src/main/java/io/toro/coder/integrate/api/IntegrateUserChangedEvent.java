// Stand-in for the IDE's io.toro.coder.integrate.api event: the stored users changed.
package io.toro.coder.integrate.api;

import java.util.List;

public class IntegrateUserChangedEvent {
	private final List<IntegrateUser> users;

	public IntegrateUserChangedEvent(List<IntegrateUser> users) {
		this.users = users;
	}

	public List<IntegrateUser> getUsers() {
		return users;
	}
}
