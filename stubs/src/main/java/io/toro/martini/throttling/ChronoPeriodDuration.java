// Stand-in for the older generation of the server's client library: a length of time, an amount of
// one unit.
package io.toro.martini.throttling;

import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;

public final class ChronoPeriodDuration {
	private final long amount;
	private final ChronoUnit unit;

	private ChronoPeriodDuration(long amount, ChronoUnit unit) {
		this.amount = amount;
		this.unit = Objects.requireNonNull(unit, "null unit");
	}

	public static ChronoPeriodDuration of(long amount, ChronoUnit unit) {
		return new ChronoPeriodDuration(amount, unit);
	}

	/** The period as amounts of units. */
	public Map<ChronoUnit, Long> toChronoUnits() {
		return Map.of(unit, amount);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ChronoPeriodDuration && ((ChronoPeriodDuration) obj).amount == amount
				&& ((ChronoPeriodDuration) obj).unit == unit;
	}

	@Override
	public int hashCode() {
		return Objects.hash(amount, unit);
	}

	@Override
	public String toString() {
		return amount + " " + unit;
	}
}
