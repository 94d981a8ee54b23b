/*
 * Loads the shipped invocation event property file through FileInvocationEventPropertyRegistry. It
 * checks that each kind of service group gets a non-empty list: monitor rules, Integrate packages
 * and every Endpoint.Type. It then spot-checks how entries are parsed: a generic map type with its
 * type parameters, a property with fixed choices, and an array property.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.InvocationEventProperty;
import io.toro.integrate.core.endpoint.Endpoint;
import standin.PlatformUrls;

/** The registry of invocation event properties reads the JSON file the bundle ships. */
class FileInvocationEventPropertyRegistryTest {
	@Test
	void everySectionOfTheShippedFileIsRead() {
		// PlatformUrls.install comes first so the registry can open the bundle file it reads.
		PlatformUrls.install();
		FileInvocationEventPropertyRegistry registry = new FileInvocationEventPropertyRegistry();
		registry.setObjectMapper(new ObjectMapper());
		IntegrateInstance dev = new IntegrateInstance("dev", "localhost:8080", false);

		assertFalse(registry.getProperties(ServiceGroupDescriptor.forMonitorRule(dev)).isEmpty());
		assertFalse(registry.getProperties(ServiceGroupDescriptor.forIntegratePackage(dev, "examples")).isEmpty());
		// Looping over values() means an endpoint type with no properties fails here, with
		// type.name() as the message.
		for (Endpoint.Type type : Endpoint.Type.values()) {
			assertFalse(registry.getProperties(ServiceGroupDescriptor.forEndpoint(dev, "examples", type)).isEmpty(), type.name());
		}
		InvocationEventProperty headers = registry.getProperties(ServiceGroupDescriptor.forEndpoint(dev, "examples", Endpoint.Type.HTTP_FILTER))
				.stream().filter(p -> p.getName().equals("headers")).findFirst().orElseThrow();
		assertEquals("java.util.Map", headers.getType());
		// headers keeps its raw type and its two type parameters apart, and it is not an array.
		assertEquals(List.of("java.lang.String", "java.lang.String"), headers.getTypeParameters());
		assertFalse(headers.isArray());
		InvocationEventProperty state = registry.getProperties(ServiceGroupDescriptor.forIntegratePackage(dev, "examples")).stream()
				.filter(p -> p.getName().equals("state")).findFirst().orElseThrow();
		// The choices are compared as a Set, so the order in the file does not matter.
		assertEquals(Set.of("STARTING", "STARTED", "STOPPING", "STOPPED"), state.getChoices());
		assertTrue(registry.getProperties(ServiceGroupDescriptor.forEndpoint(dev, "examples", Endpoint.Type.EMAIL)).stream()
				.anyMatch(p -> p.getName().equals("attachments") && p.isArray()));
	}
}
