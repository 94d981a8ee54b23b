/*
 * Holds one throttling rule row: a period built from a ChronoUnit and an amount, plus a limit
 * count. The unit and amount are not stored separately; getUnit and getUnitAmount read them back
 * from the first entry of the map that the period's toChronoUnits returns. Equality and hashing
 * cover the period and the limit, so two rows with the same period and limit count as the same row
 * in lists and lookups.
 */
package io.toro.coder.integrate.ui.rule.throttling;

import io.toro.martini.throttling.ChronoPeriodDuration;

import java.time.temporal.ChronoUnit;
import java.util.Objects;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend.lib.annotations.EqualsHashCode;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * A container class for unit, unit amount, and limits.
 */
@Accessors
@EqualsHashCode
public class RollingDate {
    private ChronoPeriodDuration chronoPeriod;
    private long limits;

    public RollingDate(ChronoPeriodDuration chronoPeriod, long limits) {
        // Fails fast with a NullPointerException when no period is given.
        Objects.requireNonNull(chronoPeriod, "null chronoPeriod");
        this.chronoPeriod = chronoPeriod;
        this.limits = limits;
    }

    public RollingDate(ChronoUnit unit, long unitAmount, long limits) {
        this(ChronoPeriodDuration.of(unitAmount, unit), limits);
    }

    @Override
    public RollingDate clone() {
        // The clone shares the same ChronoPeriodDuration reference as the original rather than
        // copying it; only the primitive limit is copied.
        return new RollingDate(this.chronoPeriod, this.limits);
    }

    public ChronoUnit getUnit() {
        return IterableExtensions.head(chronoPeriod.toChronoUnits().entrySet()).getKey();
    }

    public Long getUnitAmount() {
        return IterableExtensions.head(chronoPeriod.toChronoUnits().entrySet()).getValue();
    }

    @Pure
    public ChronoPeriodDuration getChronoPeriod() {
        return chronoPeriod;
    }

    public void setChronoPeriod(ChronoPeriodDuration chronoPeriod) {
        this.chronoPeriod = chronoPeriod;
    }

    @Pure
    public long getLimits() {
        return limits;
    }

    public void setLimits(long limits) {
        this.limits = limits;
    }

    @Override
    @Pure
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RollingDate other = (RollingDate) obj;
        if (chronoPeriod == null) {
            if (other.chronoPeriod != null) {
                return false;
            }
        } else if (!chronoPeriod.equals(other.chronoPeriod)) {
            return false;
        }
        if (other.limits != limits) {
            return false;
        }
        return true;
    }

    @Override
    @Pure
    public int hashCode() {
        int result = 1;
        result = 31 * result + (chronoPeriod == null ? 0 : chronoPeriod.hashCode());
        // Folds the high 32 bits of limits into the low ones before narrowing to int, e.g. limits
        // 1 gives 1 ^ 0 = 1, so the result is 31 * (31 + period hash) + 1.
        return 31 * result + (int) (limits ^ limits >>> 32);
    }
}
