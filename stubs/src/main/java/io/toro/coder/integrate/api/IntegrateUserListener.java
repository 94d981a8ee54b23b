// Stand-in for the IDE's io.toro.coder.integrate.api listener of user changes.
package io.toro.coder.integrate.api;

public interface IntegrateUserListener {
	void handleChanges(IntegrateUserChangedEvent event);
}
