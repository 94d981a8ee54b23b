// Stand-in for the server's client library: a user of the server.
package io.toro.integrate.core.access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class User {
	private final String id;
	private final String username;
	private final String password;
	private final String displayName;
	private final String emailAddress;
	private final boolean enabled;
	private final List<String> groups;
	private final Date lastTokenIssuedDate;
	private final int tokenIssuedCounter;

	private User(Builder b) {
		id = b.id;
		username = b.username;
		password = b.password;
		displayName = b.displayName;
		emailAddress = b.emailAddress;
		enabled = b.enabled;
		groups = List.copyOf(b.groups);
		lastTokenIssuedDate = b.lastTokenIssuedDate;
		tokenIssuedCounter = b.tokenIssuedCounter;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder toBuilder() {
		return builder().id(id).username(username).password(password).displayName(displayName).emailAddress(emailAddress)
				.enabled(enabled).groups(groups).lastTokenIssuedDate(lastTokenIssuedDate).tokenIssuedCounter(tokenIssuedCounter);
	}

	/** What a save or update request carries: the editable fields. */
	public Object toPayload() {
		Map<String, Object> payload = new LinkedHashMap<>();
		payload.put("username", username);
		payload.put("password", password);
		payload.put("displayName", displayName);
		payload.put("emailAddress", emailAddress);
		payload.put("enabled", enabled);
		payload.put("groups", groups);
		return payload;
	}

	public String id() {
		return id;
	}

	public String username() {
		return username;
	}

	public String password() {
		return password;
	}

	public String displayName() {
		return displayName;
	}

	public String emailAddress() {
		return emailAddress;
	}

	public boolean enabled() {
		return enabled;
	}

	public List<String> groups() {
		return groups;
	}

	public Date lastTokenIssuedDate() {
		return lastTokenIssuedDate;
	}

	public int tokenIssuedCounter() {
		return tokenIssuedCounter;
	}

	/** A value: equal fields make equal users (the groups in any order). */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof User)) {
			return false;
		}
		User u = (User) o;
		return Objects.equals(id, u.id) && Objects.equals(username, u.username) && Objects.equals(password, u.password)
				&& Objects.equals(displayName, u.displayName) && Objects.equals(emailAddress, u.emailAddress) && enabled == u.enabled
				&& new HashSet<>(groups).equals(new HashSet<>(u.groups)) && Objects.equals(lastTokenIssuedDate, u.lastTokenIssuedDate)
				&& tokenIssuedCounter == u.tokenIssuedCounter;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, username, displayName, emailAddress, enabled, new HashSet<>(groups));
	}

	public static final class Builder {
		private String id;
		private String username;
		private String password;
		private String displayName;
		private String emailAddress;
		private boolean enabled = true;
		private List<String> groups = new ArrayList<>();
		private Date lastTokenIssuedDate;
		private int tokenIssuedCounter;

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		public Builder username(String username) {
			this.username = username;
			return this;
		}

		public Builder password(String password) {
			this.password = password;
			return this;
		}

		public Builder displayName(String displayName) {
			this.displayName = displayName;
			return this;
		}

		public Builder emailAddress(String emailAddress) {
			this.emailAddress = emailAddress;
			return this;
		}

		public Builder enabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder groups(Collection<String> groups) {
			this.groups = new ArrayList<>(groups);
			return this;
		}

		public Builder lastTokenIssuedDate(Date date) {
			this.lastTokenIssuedDate = date;
			return this;
		}

		public Builder tokenIssuedCounter(int counter) {
			this.tokenIssuedCounter = counter;
			return this;
		}

		public User build() {
			return new User(this);
		}
	}
}
