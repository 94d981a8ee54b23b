// Part of the host's stand-in: the IDE's service creators (the plug-in's IntegrateServiceCreator OSGi
// services), one for each kind the New Service wizard offers: Gloop and Flux (a JSON flow file of a
// description and the service's inputs) and Groovy (a class with one method taking the inputs). Each
// writes the source from the wizard's creation context and gives the service the server reads from
// it (Services). The plug-in's types are not known to this bundle when it is built: the creators are
// proxies of the plug-in's interface, registered once the plug-in has started, and read the context
// through its getters.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.wiring.BundleWiring;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;

public final class ServiceCreators {
	private static final String PLUGIN = "io.toro.coder.integrate.ui";
	private static final String PACKAGE = "io.toro.coder.integrate.ui.invocation.servicepicker.wizard";
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private ServiceCreators() {
	}

	/** Registers the creators when the plug-in starts (or now, when it runs). */
	public static void register(BundleContext context) {
		context.addBundleListener(event -> {
			if (event.getType() == BundleEvent.STARTED && PLUGIN.equals(event.getBundle().getSymbolicName())) {
				registerFor(context, event.getBundle());
			}
		});
		for (Bundle bundle : context.getBundles()) {
			if (PLUGIN.equals(bundle.getSymbolicName()) && bundle.getState() == Bundle.ACTIVE) {
				registerFor(context, bundle);
			}
		}
	}

	private static void registerFor(BundleContext context, Bundle plugin) {
		try {
			for (Object creator : create(plugin.adapt(BundleWiring.class).getClassLoader())) {
				context.registerService(PACKAGE + ".IntegrateServiceCreator", creator, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot make the service creators of " + PLUGIN, e);
		}
	}

	/** The creators, as objects of the plug-in's creator interface loaded by that class loader. */
	public static List<Object> create(ClassLoader loader) throws ReflectiveOperationException {
		Class<?> creatorType = loader.loadClass(PACKAGE + ".IntegrateServiceCreator");
		Class<?> metadataType = loader.loadClass(PACKAGE + ".IntegrateServiceMetadata");
		List<Object> creators = new ArrayList<>();
		for (ServiceGroup.Type type : List.of(ServiceGroup.Type.GLOOP, ServiceGroup.Type.FLUX, ServiceGroup.Type.GROOVY)) {
			creators.add(Proxy.newProxyInstance(loader, new Class<?>[] { creatorType }, (proxy, method, args) -> {
				switch (method.getName()) {
				case "getServiceType":
					return type;
				case "hasWizardPage":
					return false;
				case "createWizardPage":
					return null;
				case "create":
					String namespace = (String) get(args[0], "getNamespace");
					String source = source(type, (String) get(args[0], "getName"), namespace, (Collection<?>) get(args[0], "getProperties"));
					Service service = Services.servicesOf(type, namespace, source).get(0);
					return metadataType.getConstructor(Service.class, String.class).newInstance(service, source);
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return type + " service creator";
				}
			}));
		}
		return creators;
	}

	/** The source of a new service of the kind, taking the properties (by name) as its inputs. */
	static String source(ServiceGroup.Type type, String name, String namespace, Collection<?> properties) throws ReflectiveOperationException {
		List<Object> inputs = new ArrayList<>(properties);
		inputs.sort(Comparator.comparing(p -> String.valueOf(call(p, "getName"))));
		if (type != ServiceGroup.Type.GROOVY) {
			List<Map<String, Object>> input = new ArrayList<>();
			for (Object p : inputs) {
				input.add(Map.of("name", get(p, "getName"), "type", String.valueOf(get(p, "getType")), "array", get(p, "isArray"),
						"description", String.valueOf(get(p, "getDescription"))));
			}
			try {
				return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(Map.of("description", name + " service", "input", input, "steps", List.of()));
			} catch (JsonProcessingException e) {
				throw new IllegalStateException(e);
			}
		}
		StringBuilder doc = new StringBuilder("    /**\n     * " + name + " service.\n");
		List<String> parameters = new ArrayList<>();
		for (Object p : inputs) {
			Object pType = get(p, "getType");
			List<?> typeParameters = (List<?>) get(p, "getTypeParameters");
			parameters.add((pType == null ? "def" : pType + (typeParameters.isEmpty() ? "" : "<" + String.join(", ", typeParameters.toArray(new String[0])) + ">"))
					+ (Boolean.TRUE.equals(get(p, "isArray")) ? "[]" : "") + " " + get(p, "getName"));
			Object description = get(p, "getDescription");
			doc.append("     * @param ").append(get(p, "getName")).append(' ')
					.append(description == null ? "" : description.toString().split("\n")[0]).append('\n');
		}
		String codePackage = namespace.contains(".") ? namespace.substring(0, namespace.lastIndexOf('.')) : null;
		return (codePackage == null ? "" : "package " + codePackage + "\n\n") + "class " + name + " {\n" + doc + "     */\n    void "
				+ Character.toLowerCase(name.charAt(0)) + name.substring(1) + "(" + String.join(", ", parameters) + ") {\n    }\n}\n";
	}

	private static Object get(Object target, String getter) throws ReflectiveOperationException {
		Method method = target.getClass().getMethod(getter);
		return method.invoke(target);
	}

	private static Object call(Object target, String getter) {
		try {
			return get(target, getter);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
