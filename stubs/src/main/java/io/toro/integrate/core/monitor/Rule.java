// Stand-in for the server's client library: a monitoring rule, which records (and may limit and charge
// for) the invocations of the services, packages and URLs it matches by the users it matches.
package io.toro.integrate.core.monitor;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Kept as JSON by the server's stand-in: its fields are its record. */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public final class Rule {
	private final String id;
	private final String name;
	private final String description;
	private final boolean enabled;
	private final int priority;
	private final String invocableService;
	private final BigDecimal cost;
	private final Limit limit;
	private final Matcher matcher;

	@JsonCreator
	private Rule(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("description") String description,
			@JsonProperty("enabled") boolean enabled, @JsonProperty("priority") int priority,
			@JsonProperty("invocableService") String invocableService, @JsonProperty("cost") BigDecimal cost,
			@JsonProperty("limit") Limit limit, @JsonProperty("matcher") Matcher matcher) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.enabled = enabled;
		this.priority = priority;
		this.invocableService = invocableService;
		this.cost = cost;
		this.limit = limit == null ? Limit.builder().build() : limit;
		this.matcher = matcher == null ? Matcher.builder().build() : matcher;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder toBuilder() {
		return builder().id(id).name(name).description(description).enabled(enabled).priority(priority)
				.invocableService(invocableService).cost(cost).limit(limit).matcher(matcher);
	}

	public String id() {
		return id;
	}

	public String name() {
		return name;
	}

	public String description() {
		return description;
	}

	public boolean enabled() {
		return enabled;
	}

	public int priority() {
		return priority;
	}

	public String invocableService() {
		return invocableService;
	}

	public BigDecimal cost() {
		return cost;
	}

	public Limit limit() {
		return limit;
	}

	public Matcher matcher() {
		return matcher;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Rule)) {
			return false;
		}
		Rule r = (Rule) o;
		return Objects.equals(id, r.id) && Objects.equals(name, r.name) && Objects.equals(description, r.description)
				&& enabled == r.enabled && priority == r.priority && Objects.equals(invocableService, r.invocableService)
				&& (cost == null ? r.cost == null : r.cost != null && cost.compareTo(r.cost) == 0)
				&& limit.equals(r.limit) && matcher.equals(r.matcher);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, description, enabled, priority, invocableService, limit, matcher);
	}

	public static final class Builder {
		private String id;
		private String name;
		private String description;
		private boolean enabled;
		private int priority;
		private String invocableService;
		private BigDecimal cost;
		private Limit limit;
		private Matcher matcher;

		public Builder id(String id) {
			this.id = id;
			return this;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder description(String description) {
			this.description = description;
			return this;
		}

		public Builder enabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		public Builder priority(int priority) {
			this.priority = priority;
			return this;
		}

		public Builder invocableService(String invocableService) {
			this.invocableService = invocableService;
			return this;
		}

		public Builder cost(BigDecimal cost) {
			this.cost = cost;
			return this;
		}

		public Builder limit(Limit limit) {
			this.limit = limit;
			return this;
		}

		public Builder matcher(Matcher matcher) {
			this.matcher = matcher;
			return this;
		}

		public Rule build() {
			return new Rule(id, name, description, enabled, priority, invocableService, cost, limit, matcher);
		}
	}

	/** How many invocations the rule allows per period (null: no limit), counted in rolling or calendar periods. */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
	public static final class Limit {
		public enum DateType {
			ROLLING, CALENDAR
		}

		private final DateType dateType;
		private final Integer perMinute;
		private final Integer perHour;
		private final Integer perDay;
		private final Integer perWeek;
		private final Integer perMonth;

		@JsonCreator
		private Limit(@JsonProperty("dateType") DateType dateType, @JsonProperty("perMinute") Integer perMinute,
				@JsonProperty("perHour") Integer perHour, @JsonProperty("perDay") Integer perDay,
				@JsonProperty("perWeek") Integer perWeek, @JsonProperty("perMonth") Integer perMonth) {
			this.dateType = dateType;
			this.perMinute = perMinute;
			this.perHour = perHour;
			this.perDay = perDay;
			this.perWeek = perWeek;
			this.perMonth = perMonth;
		}

		public static Builder builder() {
			return new Builder();
		}

		public DateType dateType() {
			return dateType;
		}

		public Integer perMinute() {
			return perMinute;
		}

		public Integer perHour() {
			return perHour;
		}

		public Integer perDay() {
			return perDay;
		}

		public Integer perWeek() {
			return perWeek;
		}

		public Integer perMonth() {
			return perMonth;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Limit)) {
				return false;
			}
			Limit l = (Limit) o;
			return dateType == l.dateType && Objects.equals(perMinute, l.perMinute) && Objects.equals(perHour, l.perHour)
					&& Objects.equals(perDay, l.perDay) && Objects.equals(perWeek, l.perWeek) && Objects.equals(perMonth, l.perMonth);
		}

		@Override
		public int hashCode() {
			return Objects.hash(dateType, perMinute, perHour, perDay, perWeek, perMonth);
		}

		public static final class Builder {
			private DateType dateType;
			private Integer perMinute;
			private Integer perHour;
			private Integer perDay;
			private Integer perWeek;
			private Integer perMonth;

			public Builder dateType(DateType dateType) {
				this.dateType = dateType;
				return this;
			}

			public Builder perMinute(Integer perMinute) {
				this.perMinute = perMinute;
				return this;
			}

			public Builder perHour(Integer perHour) {
				this.perHour = perHour;
				return this;
			}

			public Builder perDay(Integer perDay) {
				this.perDay = perDay;
				return this;
			}

			public Builder perWeek(Integer perWeek) {
				this.perWeek = perWeek;
				return this;
			}

			public Builder perMonth(Integer perMonth) {
				this.perMonth = perMonth;
				return this;
			}

			public Limit build() {
				return new Limit(dateType, perMinute, perHour, perDay, perWeek, perMonth);
			}
		}
	}

	/** What the rule matches: which callers (by the user filter, and for Integrate users by name and group) and what they call. */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
	public static final class Matcher {
		public enum UserFilter {
			EVERYONE, ANONYMOUS, INTEGRATE_USERS
		}

		private final UserFilter userFilter;
		private final List<String> users;
		private final List<String> groups;
		private final Set<String> packages;
		private final Set<String> services;
		private final List<String> urlPatterns;

		@JsonCreator
		private Matcher(@JsonProperty("userFilter") UserFilter userFilter, @JsonProperty("users") Collection<String> users,
				@JsonProperty("groups") Collection<String> groups, @JsonProperty("packages") Collection<String> packages,
				@JsonProperty("services") Collection<String> services, @JsonProperty("urlPatterns") Collection<String> urlPatterns) {
			this.userFilter = userFilter;
			this.users = users == null ? List.of() : List.copyOf(users);
			this.groups = groups == null ? List.of() : List.copyOf(groups);
			this.packages = packages == null ? Set.of() : Set.copyOf(packages);
			this.services = services == null ? Set.of() : Set.copyOf(services);
			this.urlPatterns = urlPatterns == null ? List.of() : List.copyOf(urlPatterns);
		}

		public static Builder builder() {
			return new Builder();
		}

		public UserFilter userFilter() {
			return userFilter;
		}

		public List<String> users() {
			return users;
		}

		public List<String> groups() {
			return groups;
		}

		public Set<String> packages() {
			return packages;
		}

		public Set<String> services() {
			return services;
		}

		public List<String> urlPatterns() {
			return urlPatterns;
		}

		/** The same matcher whatever the order of its lists. */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Matcher)) {
				return false;
			}
			Matcher m = (Matcher) o;
			return userFilter == m.userFilter && Set.copyOf(users).equals(Set.copyOf(m.users))
					&& Set.copyOf(groups).equals(Set.copyOf(m.groups)) && packages.equals(m.packages) && services.equals(m.services)
					&& Set.copyOf(urlPatterns).equals(Set.copyOf(m.urlPatterns));
		}

		@Override
		public int hashCode() {
			return Objects.hash(userFilter, Set.copyOf(users), Set.copyOf(groups), packages, services, Set.copyOf(urlPatterns));
		}

		public static final class Builder {
			private UserFilter userFilter;
			private Collection<String> users;
			private Collection<String> groups;
			private Collection<String> packages;
			private Collection<String> services;
			private Collection<String> urlPatterns;

			public Builder userFilter(UserFilter userFilter) {
				this.userFilter = userFilter;
				return this;
			}

			public Builder users(Collection<String> users) {
				this.users = users;
				return this;
			}

			public Builder groups(Collection<String> groups) {
				this.groups = groups;
				return this;
			}

			public Builder packages(Collection<String> packages) {
				this.packages = packages;
				return this;
			}

			public Builder services(Collection<String> services) {
				this.services = services;
				return this;
			}

			public Builder urlPatterns(Collection<String> urlPatterns) {
				this.urlPatterns = urlPatterns;
				return this;
			}

			public Matcher build() {
				return new Matcher(userFilter, users, groups, packages, services, urlPatterns);
			}
		}
	}
}
