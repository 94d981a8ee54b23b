// Stand-in for the IDE's HTTP client variable context: the model element and property holding a ${variable}.
package io.toro.coder.httpclient.variable;

public class VariableContext {
	private final Object element;
	private final String propertyName;

	public VariableContext(Object element, String propertyName) {
		this.element = element;
		this.propertyName = propertyName;
	}

	public Object getElement() {
		return element;
	}

	public String getPropertyName() {
		return propertyName;
	}
}
