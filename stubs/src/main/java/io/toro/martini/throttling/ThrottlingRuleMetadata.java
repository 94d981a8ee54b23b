// Stand-in for the older generation of the server's client library: a throttling rule, limiting how
// often the invocations it matches may run.
package io.toro.martini.throttling;

import java.util.Objects;

import io.toro.martini.monitor.AbstractApiRuleMetadata;

public class ThrottlingRuleMetadata extends AbstractApiRuleMetadata {
	private final InvocationRule invocationRule;

	protected ThrottlingRuleMetadata(Builder builder) {
		super(builder);
		this.invocationRule = builder.invocationRule;
	}

	public InvocationRule getInvocationRule() {
		return invocationRule;
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(invocationRule, ((ThrottlingRuleMetadata) obj).invocationRule);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(invocationRule);
	}

	public static class Builder extends AbstractApiRuleMetadata.Builder<Builder> {
		private final InvocationRule invocationRule;

		public Builder(String name, InvocationRule invocationRule) {
			super(name);
			this.invocationRule = invocationRule;
		}

		public Builder(ThrottlingRuleMetadata rule) {
			super(rule);
			this.invocationRule = rule.invocationRule;
		}

		@Override
		public ThrottlingRuleMetadata build() {
			return new ThrottlingRuleMetadata(this);
		}
	}
}
