// Stand-in for the older generation of the server's client library: which invocations a rule applies
// to (packages, services, users and groups); subclasses add endpoint or URL filters.
package io.toro.martini.monitor;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public abstract class FilterRuleMetadata {
	private final UserFilter userFilter;
	private final Set<String> watchedPackages;
	private final Set<String> watchedServices;
	private final Set<String> watchedUsers;
	private final Set<String> watchedUserGroups;

	protected FilterRuleMetadata(Builder<?> builder) {
		this.userFilter = builder.userFilter;
		this.watchedPackages = Set.copyOf(builder.watchedPackages);
		this.watchedServices = Set.copyOf(builder.watchedServices);
		this.watchedUsers = Set.copyOf(builder.watchedUsers);
		this.watchedUserGroups = Set.copyOf(builder.watchedUserGroups);
	}

	public UserFilter getUserFilter() {
		return userFilter;
	}

	public Set<String> getWatchedPackages() {
		return watchedPackages;
	}

	public Set<String> getWatchedServices() {
		return watchedServices;
	}

	public Set<String> getWatchedUsers() {
		return watchedUsers;
	}

	public Set<String> getWatchedUserGroups() {
		return watchedUserGroups;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		FilterRuleMetadata other = (FilterRuleMetadata) obj;
		return userFilter == other.userFilter && watchedPackages.equals(other.watchedPackages)
				&& watchedServices.equals(other.watchedServices) && watchedUsers.equals(other.watchedUsers)
				&& watchedUserGroups.equals(other.watchedUserGroups);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), userFilter, watchedPackages, watchedServices, watchedUsers, watchedUserGroups);
	}

	@SuppressWarnings("unchecked")
	public abstract static class Builder<B extends Builder<B>> {
		private UserFilter userFilter = UserFilter.EVERYONE;
		private Set<String> watchedPackages = new LinkedHashSet<>();
		private Set<String> watchedServices = new LinkedHashSet<>();
		private Set<String> watchedUsers = new LinkedHashSet<>();
		private Set<String> watchedUserGroups = new LinkedHashSet<>();

		public B userFilter(UserFilter userFilter) {
			this.userFilter = userFilter;
			return (B) this;
		}

		public B watchedPackages(Set<String> packages) {
			this.watchedPackages = packages;
			return (B) this;
		}

		public B watchedServices(Set<String> services) {
			this.watchedServices = services;
			return (B) this;
		}

		public B watchedUsers(Set<String> users) {
			this.watchedUsers = users;
			return (B) this;
		}

		public B watchedUserGroups(Set<String> groups) {
			this.watchedUserGroups = groups;
			return (B) this;
		}

		public abstract FilterRuleMetadata build();
	}
}
