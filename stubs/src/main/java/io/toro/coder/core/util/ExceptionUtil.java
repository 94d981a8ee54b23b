// Stand-in for the IDE's io.toro.coder.core exception helpers: turns a Throwable into an IStatus.
package io.toro.coder.core.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public final class ExceptionUtil {
	private static final String PLUGIN_ID = "io.toro.coder.ui";

	private ExceptionUtil() {
	}

	/** An error status with the message, whose children are the cause chain of the throwable. */
	public static MultiStatus createMultiStatus(String message, Throwable throwable) {
		MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.ERROR, message, throwable);
		for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
			status.add(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(t)));
		}
		return status;
	}

	public static IStatus toStatus(String message, Throwable throwable) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message, throwable);
	}
}
