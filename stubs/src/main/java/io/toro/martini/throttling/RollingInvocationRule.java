// Stand-in for the older generation of the server's client library: limits per rolling period
// (at most N invocations in any window of that length).
package io.toro.martini.throttling;

import java.util.LinkedHashMap;
import java.util.Map;

public class RollingInvocationRule extends InvocationRule {
	private final Map<ChronoPeriodDuration, Long> invocationLimits;

	public RollingInvocationRule(Map<ChronoPeriodDuration, Long> invocationLimits) {
		super(invocationLimits);
		this.invocationLimits = new LinkedHashMap<>(invocationLimits);
	}

	public Map<ChronoPeriodDuration, Long> getInvocationLimits() {
		return invocationLimits;
	}
}
