// Stand-in for the older generation of the server's client library: a monitoring rule, recording
// the invocations it matches at a cost each.
package io.toro.martini.monitor;

import java.math.BigDecimal;

public class MonitorRuleMetadata extends AbstractApiRuleMetadata {
	private final BigDecimal cost;

	protected MonitorRuleMetadata(Builder builder) {
		super(builder);
		this.cost = builder.cost;
	}

	public BigDecimal getCost() {
		return cost;
	}

	/** Costs are equal by value: 1.5 is 1.50000. */
	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && cost.compareTo(((MonitorRuleMetadata) obj).cost) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + cost.stripTrailingZeros().hashCode();
	}

	public static class Builder extends AbstractApiRuleMetadata.Builder<Builder> {
		private final BigDecimal cost;

		public Builder(String name, BigDecimal cost) {
			super(name);
			this.cost = cost;
		}

		public Builder(MonitorRuleMetadata rule) {
			super(rule);
			this.cost = rule.cost;
		}

		@Override
		public MonitorRuleMetadata build() {
			return new MonitorRuleMetadata(this);
		}
	}
}
