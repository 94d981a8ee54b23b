// Stand-in for the marketplace client's subscription of an organisation to a plan of a product.
package io.toro.marketplace.core.licensing;

import java.util.Objects;

public class Subscription {
	public enum Type {
		FREE, TRIAL, PURCHASED
	}

	public enum Edition {
		DESKTOP
	}

	private final long id;
	private final String name;
	private final String planName;
	private final Type type;
	private final Edition edition;

	private Subscription(Builder builder) {
		this.id = builder.id;
		this.name = builder.name;
		this.planName = builder.planName;
		this.type = builder.type;
		this.edition = builder.edition;
	}

	public static Builder builder() {
		return new Builder();
	}

	public long id() {
		return id;
	}

	public String name() {
		return name;
	}

	public String planName() {
		return planName;
	}

	public Type type() {
		return type;
	}

	public Edition edition() {
		return edition;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Subscription)) {
			return false;
		}
		Subscription other = (Subscription) obj;
		return id == other.id && Objects.equals(name, other.name) && Objects.equals(planName, other.planName)
				&& type == other.type && edition == other.edition;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, planName, type, edition);
	}

	public static class Builder {
		private long id;
		private String name;
		private String planName;
		private Type type;
		private Edition edition;

		public Builder id(long id) {
			this.id = id;
			return this;
		}

		public Builder name(String name) {
			this.name = name;
			return this;
		}

		public Builder planName(String planName) {
			this.planName = planName;
			return this;
		}

		public Builder type(Type type) {
			this.type = type;
			return this;
		}

		public Builder edition(Edition edition) {
			this.edition = edition;
			return this;
		}

		public Subscription build() {
			return new Subscription(this);
		}
	}
}
