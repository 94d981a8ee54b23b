/*
 * Bundles what a service-group picker query needs: an instance handle, a package name, a service
 * type filter, a name and an advanced-service flag. Each of the three static factories picks a
 * context by setting at most one of two flags, and forEndpoint alone passes an endpoint type.
 * Every factory starts with the ALL service type. Package name, service type, service name and the
 * advanced flag stay mutable afterwards, while the context fields are final.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.invocation.ServiceGroup;

public class ServiceGroupContentProviderInput {

    /**
     * These four fields are fixed by the chosen factory and cannot change once the object exists.
     */
    private final IntegrateInstance integrateInstance;
    private final boolean packageLifeCycle;
    private final boolean monitorRule;
    private final Endpoint.Type endpointType;

    /**
     * These fields can be changed through setters after construction, so one input can be reused
     * as filters change.
     */
    private String packageName;
    private boolean includeAdvancedService;
    private ServiceType serviceType;
    private String serviceName;

    /**
     * Maps each picker choice to a ServiceGroup.Type, where ALL maps to null rather than to a real
     * type.
     */
    public enum ServiceType {
        ALL(null),
        GLOOP(ServiceGroup.Type.GLOOP),
        FLUX(ServiceGroup.Type.FLUX),
        JAVA(ServiceGroup.Type.JAVA),
        GROOVY(ServiceGroup.Type.GROOVY),
        CLASS(ServiceGroup.Type.CLASS),
        BEAN(ServiceGroup.Type.BEAN);

        private final ServiceGroup.Type type;

        ServiceType(ServiceGroup.Type type) {
            this.type = type;
        }

        /**
         * Returns null for ALL, so a caller comparing against this value must handle null.
         */
        public ServiceGroup.Type getType() {
            return type;
        }
    }

    /**
     * Reachable only through the factories, so serviceName starts null and includeAdvancedService
     * starts false.
     */
    private ServiceGroupContentProviderInput(IntegrateInstance integrateInstance,
                                             String packageName,
                                             boolean packageLifeCycle,
                                             boolean monitorRule,
                                             ServiceType serviceType,
                                             Endpoint.Type endpointType) {
        this.integrateInstance = integrateInstance;
        this.packageName = packageName;
        this.packageLifeCycle = packageLifeCycle;
        this.monitorRule = monitorRule;
        this.serviceType = serviceType;
        this.endpointType = endpointType;
    }

    public static ServiceGroupContentProviderInput forEndpoint(IntegrateInstance integrateInstance,
                                                               String packageName,
                                                               Endpoint.Type endpointType) {
        // Neither context flag is set here, and endpointType keeps the value passed in.
        return new ServiceGroupContentProviderInput(integrateInstance, packageName, false, false, ServiceType.ALL, endpointType);
    }

    public static ServiceGroupContentProviderInput forIntegratePackage(IntegrateInstance integrateInstance,
                                                                       String packageName) {
        // The package-lifecycle flag is true and the endpoint type is null.
        return new ServiceGroupContentProviderInput(integrateInstance, packageName, true, false, ServiceType.ALL, null);
    }

    public static ServiceGroupContentProviderInput forMonitorRule(IntegrateInstance integrateInstance) {
        // No package name is given, so getPackageName returns null until setPackageName is called.
        return new ServiceGroupContentProviderInput(integrateInstance, null, false, true, ServiceType.ALL, null);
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

    /**
     * Null until setServiceName is called.
     */
    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * False unless setIncludeAdvancedService(true) has been called.
     */
    public boolean isIncludeAdvancedService() {
        return includeAdvancedService;
    }

    public void setIncludeAdvancedService(boolean includeAdvancedService) {
        this.includeAdvancedService = includeAdvancedService;
    }
}
