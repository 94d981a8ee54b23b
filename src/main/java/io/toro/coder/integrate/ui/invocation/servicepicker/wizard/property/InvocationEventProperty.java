/*
 * Immutable description of one event property. All seven fields take part in equals and hashCode,
 * so properties with equal content collapse to one entry in a hash set such as the one a creation
 * context holds. The list and set passed in are stored by reference, not copied. Changing them
 * after construction changes equality and the hash, so they must not change while the property
 * sits in a hash set.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A property an invocation event hands to the service it triggers: its name, its type (a class name,
 * with type parameters), whether it is an array, the model it refers to, the values it can take and
 * its description (Markdown).
 */
public class InvocationEventProperty {
    private final String name;
    private final String type;
    /**
     * Compared as a List, so order counts: [String, Integer] and [Integer, String] make different
     * properties.
     */
    private final List<String> typeParameters;
    private final String modelReference;
    private final String description;
    private final boolean array;
    /**
     * Compared as a Set, so the order in which choices were added never affects equality.
     */
    private final Set<String> choices;

    public InvocationEventProperty(String name, String type, List<String> typeParameters, String modelReference,
            String description, boolean array, Set<String> choices) {
        this.name = name;
        this.type = type;
        this.typeParameters = typeParameters;
        this.modelReference = modelReference;
        this.description = description;
        this.array = array;
        this.choices = choices;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<String> getTypeParameters() {
        return typeParameters;
    }

    public String getModelReference() {
        return modelReference;
    }

    public String getDescription() {
        return description;
    }

    public boolean isArray() {
        return array;
    }

    public Set<String> getChoices() {
        return choices;
    }

    @Override
    public boolean equals(Object obj) {
        // Also returns false for null, since instanceof fails on null.
        if (!(obj instanceof InvocationEventProperty)) {
            return false;
        }
        InvocationEventProperty other = (InvocationEventProperty) obj;
        return Objects.equals(name, other.name) && Objects.equals(type, other.type)
                && Objects.equals(typeParameters, other.typeParameters) && Objects.equals(modelReference, other.modelReference)
                && Objects.equals(description, other.description) && array == other.array
                && Objects.equals(choices, other.choices);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal properties always hash alike; null fields
        // are hashed as 0 by Objects.hash.
        return Objects.hash(name, type, typeParameters, modelReference, description, array, choices);
    }
}
