package io.toro.coder.integrate.ui.invocation.servicepicker;

/**
 * Used by {@link ServiceGroupContentProvider} to display the UI job is fetching service groups
 */
public class LoadingServiceGroup {
}
