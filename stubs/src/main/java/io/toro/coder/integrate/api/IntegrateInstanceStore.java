// Stand-in for the IDE's io.toro.coder.integrate.api instance store: the registered instances and
// their active users, kept in Eclipse preferences. Each instance is a workspace project of its name
// (see standin.Projects): storing the list creates and removes those projects.
package io.toro.coder.integrate.api;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.Path;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import standin.Preferences;
import standin.Projects;

public class IntegrateInstanceStore {
	private static final String INSTANCES = "instances";
	private static final String ACTIVE_USERS = "activeUsers";
	private final IntegrateUserManager userManager;

	public IntegrateInstanceStore(IntegrateUserManager userManager) {
		this.userManager = userManager;
	}

	public synchronized List<IntegrateInstance> getInstances() {
		List<IntegrateInstance> instances = new ArrayList<>(Preferences.readList(INSTANCES, IntegrateInstance.class));
		instances.forEach(i -> i.setConnected(Projects.isOpen(i.getName())));
		return instances;
	}

	public Optional<IntegrateInstance> getInstanceByName(String name) {
		return getInstances().stream().filter(i -> i.getName().equals(name)).findFirst();
	}

	/** The instance owning a workspace path ("/dev/...") or a coder: location URI. */
	public Optional<IntegrateInstance> getInstanceByLocation(String location) {
		String name = location.startsWith(CoderResourceUtil.SCHEME + ":")
				? CoderResourceUtil.getInstanceName(URI.create(location))
				: CoderResourceUtil.getInstanceName(new Path(location));
		return name == null ? Optional.empty() : getInstanceByName(name);
	}

	public Optional<IntegrateUser> getActiveUser(IntegrateInstance instance) {
		String userName = activeUsers().get(instance.getName());
		return userName == null ? Optional.empty() : userManager.getUserByName(userName);
	}

	public synchronized void setActiveUser(IntegrateInstance instance, IntegrateUser user) {
		Map<String, String> users = activeUsers();
		users.put(instance.getName(), user.getName());
		Preferences.writeMap(ACTIVE_USERS, users);
	}

	/** Adds the instance, or replaces the stored one of the same name. */
	public synchronized void putInstance(IntegrateInstance instance) {
		List<IntegrateInstance> instances = getInstances();
		instances.removeIf(i -> i.getName().equals(instance.getName()));
		instances.add(instance);
		save(instances, activeUsers());
	}

	public synchronized void removeAll(List<IntegrateInstance> removed) {
		List<IntegrateInstance> instances = getInstances();
		Map<String, String> users = activeUsers();
		for (IntegrateInstance instance : removed) {
			instances.removeIf(i -> i.getName().equals(instance.getName()));
			users.remove(instance.getName());
		}
		save(instances, users);
	}

	/** Replaces every instance, with activeUsers mapping instance names to user names. */
	public synchronized void replaceAll(List<IntegrateInstance> instances, Map<String, String> activeUsers) {
		save(new ArrayList<>(instances), new HashMap<>(activeUsers));
	}

	private Map<String, String> activeUsers() {
		return Preferences.readMap(ACTIVE_USERS);
	}

	private void save(List<IntegrateInstance> instances, Map<String, String> activeUsers) {
		Preferences.writeList(INSTANCES, instances);
		Preferences.writeMap(ACTIVE_USERS, activeUsers);
		Projects.sync(instances);
	}
}
