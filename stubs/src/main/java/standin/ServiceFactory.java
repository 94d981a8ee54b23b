// Part of the host's stand-in: serves the IDE's OSGi services as workbench services (getService(X.class)).
package standin;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

import io.toro.coder.core.inject.CoderServiceUtil;

public class ServiceFactory extends AbstractServiceFactory {
	@Override
	@SuppressWarnings("rawtypes")
	public Object create(Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator) {
		return CoderServiceUtil.getBundleService(serviceInterface);
	}
}
