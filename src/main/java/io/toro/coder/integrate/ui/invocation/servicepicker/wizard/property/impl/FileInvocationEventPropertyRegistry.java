/*
 * Loads invocation event property definitions from a JSON resource in the plugin bundle and serves
 * them by descriptor. The first getProperties call triggers init through checkInit, which parses
 * the file into three caches: one list per endpoint type, one for package lifecycle and one for
 * monitor rules. getProperties then picks a list by checking endpoint type first, then package
 * lifecycle, then monitor rule. toProperty turns each JSON object into an InvocationEventProperty.
 * The object mapper must be injected before the first lookup, because init parses with it.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.InvocationEventProperty;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.InvocationEventPropertyRegistry;
import io.toro.coder.xtend.common.annotations.Logger;
import io.toro.coder.xtend.common.extensions.Try;
import io.toro.integrate.core.endpoint.Endpoint;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.LoggerFactory;

/**
 * Registered as an OSGi component, so the framework creates it and injects the ObjectMapper
 * reference.
 */
@Component
@Logger
public class FileInvocationEventPropertyRegistry implements InvocationEventPropertyRegistry {

    @Extension
    private ObjectMapper objectMapper;

    /**
     * Keyed by endpoint type in file order, since init fills a linked hash map.
     */
    private Map<Endpoint.Type, List<InvocationEventProperty>> endpointProperties;
    private List<InvocationEventProperty> packageLifeCycleProperties;
    private List<InvocationEventProperty> monitorRuleProperties;
    /**
     * checkInit calls init only while this is false. It is set in a finally block, so a failed
     * load is not retried on later lookups.
     */
    private boolean initialized;

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(FileInvocationEventPropertyRegistry.class);

    @Reference
    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "null objectMapper");
    }

    @Override
    public Collection<InvocationEventProperty> getProperties(ServiceGroupDescriptor descriptor) {
        checkInit();
        Endpoint.Type endpointType = descriptor.getEndpointType();
        boolean hasEndpointType = endpointType != null;
        if (hasEndpointType) {
            // getOrDefault gives an empty list for an endpoint type absent from the file; the
            // read-only wrapper keeps callers from altering the cached list.
            return Collections.unmodifiableList(endpointProperties.getOrDefault(descriptor.getEndpointType(), CollectionLiterals.emptyList()));
        } else {
            boolean isPackageLifecycle = descriptor.isPackageLifecycle();
            if (isPackageLifecycle) {
                return Collections.unmodifiableList(packageLifeCycleProperties);
            }
            boolean isMonitorRule = descriptor.isMonitorRule();
            if (isMonitorRule) {
                return Collections.unmodifiableList(monitorRuleProperties);
            }
            // A descriptor with no endpoint type that is neither package lifecycle nor monitor
            // rule gets an empty collection.
            return CollectionLiterals.emptyList();
        }
    }

    /**
     * Replaces all three caches before reading, so a second call rebuilds them rather than
     * appending to them.
     */
    public void init() {
        this.endpointProperties = CollectionLiterals.newLinkedHashMap();
        this.packageLifeCycleProperties = CollectionLiterals.newArrayList();
        this.monitorRuleProperties = CollectionLiterals.newArrayList();
        String url = "platform:/plugin/" + "io.toro.coder.integrate.ui" + "/integrate_service_invocation_properties.json";
        try {
            Try.tryWith(new URL(url).openStream(), (InputStream is) -> {
                try {
                    JsonNode json = objectMapper.readTree(is);

                    JsonNode endpointsNode = json.get("endpoints");
                    // Each field name must exactly match an Endpoint.Type constant name, and each
                    // value must be an array. Otherwise valueOf or the cast throws, which ends the
                    // load at that entry.
                    endpointsNode.fields().forEachRemaining(entry -> {
                        JsonNode value = entry.getValue();
                        ArrayNode array = (ArrayNode) value;
                        endpointProperties.put(Endpoint.Type.valueOf(entry.getKey()), IterableExtensions.toList(IterableExtensions.map(array, node -> toProperty(node))));
                    });

                    // Sections are read in the order endpoints, packageLifeCycle, monitorRule. An
                    // exception in one section leaves the lists of later sections empty.
                    JsonNode packageLifeCycleJson = json.get("packageLifeCycle");
                    ArrayNode packageLifeCycleNode = (ArrayNode) packageLifeCycleJson;
                    packageLifeCycleNode.forEach(node -> packageLifeCycleProperties.add(toProperty(node)));

                    JsonNode monitorRuleJson = json.get("monitorRule");
                    ArrayNode monitorRuleNode = (ArrayNode) monitorRuleJson;
                    monitorRuleNode.forEach(node -> monitorRuleProperties.add(toProperty(node)));
                } catch (Throwable t) {
                    // rethrown unchecked so the outer handler logs it
                    throw Exceptions.sneakyThrow(t);
                }
            });
        } catch (Exception e) {
            // The failure is logged and swallowed, so lookups return whatever was parsed before
            // it, possibly nothing.
            logger.error("Failed to load service properties file '" + url + "' ", e);
        } finally {
            initialized = true;
        }
    }

    public void checkInit() {
        if (!initialized) {
            init();
        }
    }

    /**
     * Only "name" is read unconditionally. The fields type, modelReference and description default
     * to null, array defaults to false, and typeParameters and choices default to empty. For
     * example, {"name":"x","array":true} yields name x, a null type, empty collections and array
     * true.
     */
    public InvocationEventProperty toProperty(@Extension JsonNode it) {
        List<String> typeParameters = null;
        boolean hasTypeParameters = it.has("typeParameters");
        if (hasTypeParameters) {
            JsonNode typeParametersNode = it.get("typeParameters");
            // Elements are taken as text, in array order.
            typeParameters = IterableExtensions.toList(IterableExtensions.map((ArrayNode) typeParametersNode, n -> n.asText()));
        } else {
            typeParameters = CollectionLiterals.emptyList();
        }
        Set<String> choices = null;
        boolean hasChoices = it.has("choices");
        if (hasChoices) {
            JsonNode choicesNode = it.get("choices");
            // Collected into a set, so duplicate choices collapse to one.
            choices = IterableExtensions.<String>toSet(IterableExtensions.map((ArrayNode) choicesNode, n -> n.asText()));
        } else {
            choices = CollectionLiterals.<String>emptySet();
        }

        String name = it.get("name").asText();

        JsonNode typeNode = it.get("type");
        String type = null;
        if (typeNode != null) {
            type = typeNode.asText();
        }

        JsonNode modelReferenceNode = it.get("modelReference");
        String modelReference = null;
        if (modelReferenceNode != null) {
            modelReference = modelReferenceNode.asText();
        }

        JsonNode descriptionNode = it.get("description");
        String description = null;
        if (descriptionNode != null) {
            description = descriptionNode.asText();
        }

        JsonNode arrayNode = it.get("array");
        boolean array = false;
        if (arrayNode != null) {
            // Jackson's asBoolean coerces non-boolean values; for example, the text "true" counts
            // as true.
            array = arrayNode.asBoolean();
        }

        return new InvocationEventProperty(name, type, typeParameters, modelReference, description, array, choices);
    }
}
