package io.toro.coder.integrate.ui.invocation.servicepicker;

/**
 * Used by {@link ServiceGroupContentProvider} to display the result is empty
 */
public class EmptyServiceGroupResult {
}
