package io.toro.coder.integrate.ui.invocation.servicepicker.wizard;

import io.toro.integrate.core.invocation.Service;

/**
 * What an {@link IntegrateServiceCreator} made: the service and the source of the file that holds it.
 */
public class IntegrateServiceMetadata {
    private final Service service;
    private final String source;

    public IntegrateServiceMetadata(Service service, String source) {
        this.service = service;
        this.source = source;
    }

    public Service getService() {
        return service;
    }

    public String getSource() {
        return source;
    }
}
