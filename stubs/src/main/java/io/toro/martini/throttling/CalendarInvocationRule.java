// Stand-in for the older generation of the server's client library: limits per calendar unit (at
// most N invocations per minute, hour, day, week or month).
package io.toro.martini.throttling;

import java.time.temporal.ChronoUnit;
import java.util.EnumMap;
import java.util.Map;

public class CalendarInvocationRule extends InvocationRule {
	private final Map<ChronoUnit, Long> invocationLimits;

	public CalendarInvocationRule(Map<ChronoUnit, Long> invocationLimits) {
		super(invocationLimits);
		this.invocationLimits = invocationLimits.isEmpty() ? new EnumMap<>(ChronoUnit.class) : new EnumMap<>(invocationLimits);
	}

	public Map<ChronoUnit, Long> getInvocationLimits() {
		return invocationLimits;
	}
}
