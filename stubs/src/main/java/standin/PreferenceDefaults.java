// Part of the host's stand-in: the IDE's defaults of its io.toro.coder preferences (set at start).
package standin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class PreferenceDefaults extends AbstractPreferenceInitializer {
	@Override
	public void initializeDefaultPreferences() {
		IEclipsePreferences node = DefaultScope.INSTANCE.getNode("io.toro.coder");
		node.putBoolean("autoReconnect", false);
		node.putLong("autoReconnectDelay", 5000);
		node.putLong("requestTimeout", 30);
	}
}
