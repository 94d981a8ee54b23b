/*
 * OSGi component that loads the ReferenceAdapter implementations contributed to the
 * referenceAdapters extension point on the first getAdapters call. Later calls return the same
 * list.
 */
package io.toro.coder.integrate.ui.search.reference;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.service.component.annotations.Component;

/**
 * Injectable extension point manager.
 * Can be injected in part components, command handlers etc.
 */
@Component(service = ReferenceAdapterExtensionManager.class)
public class ReferenceAdapterExtensionManager {

    /**
     * Null until the first getAdapters call. init assigns a new list before reading the registry,
     * so no contributions leaves an empty list and the registry is not read again.
     */
    private ArrayList<ReferenceAdapter> adapters;

    public List<ReferenceAdapter> getAdapters() {
        if (adapters == null) {
            init();
        }
        // Returns the internal list itself; handlers and the tester iterate it in contribution
        // order.
        return adapters;
    }

    private void init() {
        adapters = new ArrayList<>();
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        for (IConfigurationElement config : registry
                .getConfigurationElementsFor("io.toro.coder.integrate.ui.search.reference.referenceAdapters")) {
            try {
                ReferenceAdapter adapter = (ReferenceAdapter) config.createExecutableExtension("class");
                adapters.add(adapter);
            } catch (CoreException e) {
                StatusManager.getManager().handle(e, "io.toro.coder.ui");
            }
        }

    }
}
