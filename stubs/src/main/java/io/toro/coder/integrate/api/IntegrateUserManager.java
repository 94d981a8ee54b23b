// Stand-in for the IDE's io.toro.coder.integrate.api user store: users kept in Eclipse preferences.
package io.toro.coder.integrate.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Preferences;

public class IntegrateUserManager {
	private static final String KEY = "users";
	private final List<IntegrateUserListener> listeners = new CopyOnWriteArrayList<>();

	public synchronized List<IntegrateUser> getUsers() {
		return new ArrayList<>(Preferences.readList(KEY, IntegrateUser.class));
	}

	public Optional<IntegrateUser> getUserByName(String name) {
		return getUsers().stream().filter(u -> u.getName().equals(name)).findFirst();
	}

	/** Adds the user, or replaces the stored one of the same name. */
	public void putUser(IntegrateUser user) {
		putAll(List.of(user));
	}

	public synchronized void putAll(List<IntegrateUser> users) {
		List<IntegrateUser> all = getUsers();
		for (IntegrateUser user : users) {
			all.removeIf(u -> u.getName().equals(user.getName()));
			all.add(user);
		}
		save(all);
	}

	public synchronized void replaceAll(List<IntegrateUser> users) {
		save(new ArrayList<>(users));
	}

	public void addIntegrateUserListener(IntegrateUserListener listener) {
		listeners.add(listener);
	}

	public void removeIntegrateUserListener(IntegrateUserListener listener) {
		listeners.remove(listener);
	}

	private void save(List<IntegrateUser> users) {
		if (users.equals(getUsers())) {
			return; // nothing changed: nothing stored, no change event
		}
		Preferences.writeList(KEY, users);
		IntegrateUserChangedEvent event = new IntegrateUserChangedEvent(users);
		listeners.forEach(l -> l.handleChanges(event));
	}
}
