// Stand-in for the shaded back-off policy of the marketplace client: each start() begins a new run of waits.
package io.toro.shaded.util;

@FunctionalInterface
public interface BackOff {
	BackOffExecution start();
}
