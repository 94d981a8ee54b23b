/*
 * Checks which help context id the navigator provider returns. A project whose location URI has
 * the coder scheme gets the instance help id, while a project at a file URI and a plain string
 * element both get null.
 */
package io.toro.coder.integrate.ui.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.net.URI;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

class IntegrateNavigatorHelpContextProviderTest {
	private static IProject projectAt(String location) {
		// The dynamic proxy answers getLocationURI with the given URI and every other IProject
		// method with null, so only the location can steer the provider.
		return (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(), new Class<?>[] { IProject.class },
				(proxy, method, args) -> "getLocationURI".equals(method.getName()) ? URI.create(location) : null);
	}

	@Test
	void onlyAnInstanceProjectHasTheInstanceHelp() {
		IntegrateNavigatorHelpContextProvider provider = new IntegrateNavigatorHelpContextProvider();
		IProject instance = projectAt("coder:/dev/");
		assertEquals("io.toro.coder.integrate.ui.navigator_martini_instance",
				provider.getContextId(instance, new StructuredSelection(instance)));
		IProject plain = projectAt("file:/tmp/plain/");
		assertNull(provider.getContextId(plain, new StructuredSelection(plain)));
		assertNull(provider.getContextId("dev", new StructuredSelection("dev")));
	}
}
