// Stand-in for the shaded back-off run: the milliseconds to wait before the next try, or STOP for none.
package io.toro.shaded.util;

@FunctionalInterface
public interface BackOffExecution {
	long STOP = -1L;

	long nextBackOff();
}
