package io.toro.coder.integrate.ui.invocation.servicepicker.wizard;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.InvocationEventProperty;
import io.toro.integrate.core.invocation.ServiceGroup;

import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * What an {@link IntegrateServiceCreator} creates a service from: the instance, the file name (no
 * extension), the service kind, the folder (a workspace path in a package's code folder), the
 * namespace of the new file and the properties the service takes.
 */
public class IntegrateServiceCreationContext {
    private final IntegrateInstance integrateInstance;
    private final String name;
    private final ServiceGroup.Type serviceType;
    private final IPath location;
    private final String namespace;
    private final Set<InvocationEventProperty> properties;

    public IntegrateServiceCreationContext(IntegrateInstance integrateInstance, String name, ServiceGroup.Type serviceType,
            IPath location, String namespace, Set<InvocationEventProperty> properties) {
        this.integrateInstance = integrateInstance;
        this.name = name;
        this.serviceType = serviceType;
        this.location = location;
        this.namespace = namespace;
        this.properties = properties;
    }

    public IntegrateInstance getIntegrateInstance() {
        return integrateInstance;
    }

    public String getName() {
        return name;
    }

    public ServiceGroup.Type getServiceType() {
        return serviceType;
    }

    public IPath getLocation() {
        return location;
    }

    public String getNamespace() {
        return namespace;
    }

    public Set<InvocationEventProperty> getProperties() {
        return properties;
    }
}
