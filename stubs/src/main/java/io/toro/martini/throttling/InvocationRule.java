// Stand-in for the older generation of the server's client library: the invocation limits of a
// throttling rule, by period.
package io.toro.martini.throttling;

import java.util.Map;

public abstract class InvocationRule {
	private final Map<?, Long> limits;

	protected InvocationRule(Map<?, Long> limits) {
		this.limits = Map.copyOf(limits);
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && limits.equals(((InvocationRule) obj).limits);
	}

	@Override
	public int hashCode() {
		return limits.hashCode();
	}
}
