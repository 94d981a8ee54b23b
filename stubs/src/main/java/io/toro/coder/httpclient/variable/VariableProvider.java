// Stand-in for the IDE's HTTP client variable provider service type (registered through DS).
package io.toro.coder.httpclient.variable;

import java.util.Map;

public interface VariableProvider {
	boolean canProvide(VariableContext context, String variableName);

	String getValue(VariableContext context, String variableName);

	Map<String, String> getVariables();
}
