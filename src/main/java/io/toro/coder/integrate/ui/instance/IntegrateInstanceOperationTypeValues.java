package io.toro.coder.integrate.ui.instance;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.eclipse.core.commands.IParameterValues;

/**
 * Represents the possible Integrate operations for populating the command
 * parameters <br>
 * <ul>
 * <li>Shutdown Integrate Instance</li>
 * <li>Restart Integrate Instance</li>
 * </ul>
 * 
 *
 */
public class IntegrateInstanceOperationTypeValues implements IParameterValues {

	/**
	 * The handler switches on these exact strings, so renaming one changes the accepted command
	 * parameter value.
	 */
	public static final String SHUTDOWN_INSTANCE = "shutdown";
	public static final String RESTART_INSTANCE = "restart";

	@Override
	public Map<String, String> getParameterValues() {
		// Keys are the display names and values are the parameter values passed to the handler.
		return ImmutableMap.of("Shutdown", SHUTDOWN_INSTANCE, "Restart", RESTART_INSTANCE);
	}

}
