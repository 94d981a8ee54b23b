// Stand-in for the IDE's io.toro.coder.core service lookup: finds a service in the OSGi registry.
package io.toro.coder.core.inject;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public final class CoderServiceUtil {
	private CoderServiceUtil() {
	}

	/** The registered service of that type, or null when there is none (or no OSGi framework). */
	public static <T> T getBundleService(Class<T> type) {
		Bundle bundle = FrameworkUtil.getBundle(CoderServiceUtil.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null) {
			return null;
		}
		ServiceReference<T> reference = context.getServiceReference(type);
		return reference == null ? null : context.getService(reference);
	}
}
