/*
 * Declares a lookup that returns the invocation event properties that apply to a given service
 * group descriptor.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property;

import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;

import java.util.Collection;

public interface InvocationEventPropertyRegistry {

    public Collection<InvocationEventProperty> getProperties(ServiceGroupDescriptor descriptor);

}
