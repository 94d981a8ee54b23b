// Stand-in for the older generation of the server's client library: a rule applied to the
// invocations of the server's services (monitoring and throttling rules).
package io.toro.martini.monitor;

import java.util.Objects;

import io.toro.martini.rengine.RuleMetadata;

public abstract class AbstractApiRuleMetadata extends RuleMetadata {
	private final String id;
	private final String description;
	private final boolean enabled;
	private final int priority;
	private final String invokeService;
	private final FilterRuleMetadata filterRuleMetadata;

	protected AbstractApiRuleMetadata(Builder<?> builder) {
		super(builder.name);
		this.id = builder.id;
		this.description = builder.description;
		this.enabled = builder.enabled;
		this.priority = builder.priority;
		this.invokeService = builder.invokeService;
		this.filterRuleMetadata = builder.filterRuleMetadata != null ? builder.filterRuleMetadata
				: new GenericFilterMetadata.Builder().build();
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getPriority() {
		return priority;
	}

	public String getInvokeService() {
		return invokeService;
	}

	public FilterRuleMetadata getFilterRuleMetadata() {
		return filterRuleMetadata;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		AbstractApiRuleMetadata other = (AbstractApiRuleMetadata) obj;
		return Objects.equals(id, other.id) && Objects.equals(getName(), other.getName())
				&& Objects.equals(description, other.description) && enabled == other.enabled && priority == other.priority
				&& Objects.equals(invokeService, other.invokeService) && filterRuleMetadata.equals(other.filterRuleMetadata);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, getName(), description, enabled, priority, invokeService, filterRuleMetadata);
	}

	@SuppressWarnings("unchecked")
	public abstract static class Builder<B extends Builder<B>> {
		private String id;
		private String name;
		private String description;
		private boolean enabled;
		private int priority;
		private String invokeService;
		private FilterRuleMetadata filterRuleMetadata;

		protected Builder(String name) {
			this.name = name;
		}

		protected Builder(AbstractApiRuleMetadata rule) {
			this(rule.getName());
			id = rule.id;
			description = rule.description;
			enabled = rule.enabled;
			priority = rule.priority;
			invokeService = rule.invokeService;
			filterRuleMetadata = rule.filterRuleMetadata;
		}

		public B id(String id) {
			this.id = id;
			return (B) this;
		}

		public B description(String description) {
			this.description = description;
			return (B) this;
		}

		public B priority(int priority) {
			this.priority = priority;
			return (B) this;
		}

		public B invokeService(String invokeService) {
			this.invokeService = invokeService;
			return (B) this;
		}

		public B filterRuleMetadata(FilterRuleMetadata filterRuleMetadata) {
			this.filterRuleMetadata = filterRuleMetadata;
			return (B) this;
		}

		public B enable() {
			this.enabled = true;
			return (B) this;
		}

		public B disable() {
			this.enabled = false;
			return (B) this;
		}

		public abstract AbstractApiRuleMetadata build();
	}
}
