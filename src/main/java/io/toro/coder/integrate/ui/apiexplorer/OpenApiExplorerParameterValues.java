/*
 * Lists the choices for the API Explorer user-type command parameter, mapping display names to the
 * ids that OpenApiExplorerHandler switches on.
 */
package io.toro.coder.integrate.ui.apiexplorer;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.eclipse.core.commands.IParameterValues;

public class OpenApiExplorerParameterValues implements IParameterValues {
	public static final String ACTIVE_USER = "active_user";
	public static final String INTEGRATE_USER = "integrate_user";
	public static final String ANONYMOUS_USER = "anonymous_user";

	@Override
	public Map<String, String> getParameterValues() {
		// ImmutableMap.of keeps insertion order, so the choices appear in this order.
		return ImmutableMap.<String, String>of("Active User", ACTIVE_USER, "Integrate User", INTEGRATE_USER,
				"Anonymous User", ANONYMOUS_USER);
	}
}
