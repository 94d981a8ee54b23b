/*
 * Holds the service picker's filter criteria: an Integrate instance, a package name,
 * package-lifecycle and monitor-rule flags, an endpoint type, a service type, a service name and
 * whether advanced services are included. The static factories fix the instance, the flags and the
 * endpoint type, while the package name, service type, service name and advanced flag stay
 * settable. ServiceGroupContentProvider copies all of these into a ServiceGroupSearchParam on each
 * page request, and it fetches nothing while the package name is null, so descriptors built
 * without one need setPackageName before any services appear.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.invocation.ServiceGroup;

/**
 * Holds developer filter criteria to retrieve services from a given {@link IntegrateInstance}.
 */
public class ServiceGroupDescriptor {

    private final IntegrateInstance integrateInstance;

    private String packageName;

    private final boolean packageLifeCycle;

    private final boolean monitorRule;

    private final Endpoint.Type endpointType;

    private boolean includeAdvancedService;

    private ServiceType serviceType;

    private String serviceName;

    /**
     * Picker filter by kind of service group; each constant other than ALL wraps the matching
     * ServiceGroup.Type.
     */
    public enum ServiceType {
        /**
         * ALL carries no ServiceGroup.Type, so the search parameter gets a null type.
         */
        ALL(null),
        GLOOP(ServiceGroup.Type.GLOOP),
        FLUX(ServiceGroup.Type.FLUX),
        JAVA(ServiceGroup.Type.JAVA),
        GROOVY(ServiceGroup.Type.GROOVY),
        CLASS(ServiceGroup.Type.CLASS),
        BEAN(ServiceGroup.Type.BEAN);

        private final ServiceGroup.Type type;

        ServiceType(final ServiceGroup.Type type) {

            this.type = type;
        }

        public ServiceGroup.Type getType() {

            return this.type;
        }
    }

    /**
     * Every factory starts with ServiceType.ALL; the service name stays null and advanced services
     * stay excluded until the setters are used.
     */
    private ServiceGroupDescriptor(final IntegrateInstance integrateInstance, final String packageName,
            final boolean packageLifeCycle,
            final boolean monitorRule,
            final ServiceType serviceType,
            final Endpoint.Type endpointType) {

        this.integrateInstance = integrateInstance;
        this.packageName = packageName;
        this.packageLifeCycle = packageLifeCycle;
        this.monitorRule = monitorRule;
        this.serviceType = serviceType;
        this.endpointType = endpointType;
    }

    /**
     * Searches for services of one package that suit an endpoint of the given type.
     */
    public static ServiceGroupDescriptor forEndpoint(final IntegrateInstance integrateInstance,
            final String packageName, final Endpoint.Type endpointType) {

        return new ServiceGroupDescriptor(integrateInstance, packageName, false, false, ServiceType.ALL, endpointType);
    }

    /**
     * Marks the search as being for the package lifecycle of the given package.
     */
    public static ServiceGroupDescriptor forIntegratePackage(final IntegrateInstance integrateInstance, final String packageName) {

        return new ServiceGroupDescriptor(integrateInstance, packageName, true, false, ServiceType.ALL, null);
    }

    /**
     * Monitor-rule search with no package name set.
     */
    public static ServiceGroupDescriptor forMonitorRule(final IntegrateInstance integrateInstance) {

        return new ServiceGroupDescriptor(integrateInstance, null, false, true, ServiceType.ALL, null);
    }

    public static ServiceGroupDescriptor forThrottlingRule(final IntegrateInstance integrateInstance) {

        // Like forAny: the package is chosen in the picker.
        return forAny(integrateInstance);
    }

    public static ServiceGroupDescriptor forAny(final IntegrateInstance integrateInstance) {

        // Any service of any package; no package name, so the picker offers the packages.
        return new ServiceGroupDescriptor(integrateInstance, null, false, false, ServiceType.ALL, null);
    }

    public IntegrateInstance getIntegrateInstance() {

        return integrateInstance;
    }

    public String getPackageName() {

        return packageName;
    }

    public void setPackageName(String packageName) {

        this.packageName = packageName;
    }

    public boolean isPackageLifecycle() {

        return packageLifeCycle;
    }

    public boolean isMonitorRule() {

        return monitorRule;
    }

    public Endpoint.Type getEndpointType() {

        return endpointType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * A non-blank name makes the content provider expand the first group of the first page and
     * select its first service.
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public boolean isIncludeAdvancedService() {
        return includeAdvancedService;
    }

    public void setIncludeAdvancedService(boolean includeAdvancedService) {
        this.includeAdvancedService = includeAdvancedService;
    }
}
