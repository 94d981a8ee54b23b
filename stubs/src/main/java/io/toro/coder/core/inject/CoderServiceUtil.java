// Stand-in for the IDE's io.toro.coder.core service lookup: finds a service in the OSGi registry (outside
// an OSGi framework, as on a plain class path, among the services registered here).
package io.toro.coder.core.inject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public final class CoderServiceUtil {
	private static final Map<Class<?>, Object> WITHOUT_FRAMEWORK = new ConcurrentHashMap<>();

	private CoderServiceUtil() {
	}

	/** Serves the service where there is no OSGi framework. */
	public static <T> void register(Class<T> type, T service) {
		WITHOUT_FRAMEWORK.put(type, service);
	}

	/** The registered service of that type, or null when there is none (or no OSGi framework). */
	public static <T> T getBundleService(Class<T> type) {
		Bundle bundle = FrameworkUtil.getBundle(CoderServiceUtil.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (bundle == null) {
			return type.cast(WITHOUT_FRAMEWORK.get(type));
		}
		if (context == null) {
			return null;
		}
		ServiceReference<T> reference = context.getServiceReference(type);
		return reference == null ? null : context.getService(reference);
	}
}
