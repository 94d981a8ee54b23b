/*
 * Sets the default-scope value of launchEmbeddedIntegrateDebugMode under the io.toro.coder node.
 */
package io.toro.coder.integrate.ui.instance;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;

public class IntegratePreferenceInitializer
  extends AbstractPreferenceInitializer
{
  @Override
  public void initializeDefaultPreferences()
  {
    IScopeContext _INSTANCE = DefaultScope.INSTANCE;
    final IEclipsePreferences node = _INSTANCE.getNode("io.toro.coder");
    // Debug mode defaults to on; this applies only when no value for the key is stored in a more
    // specific scope.
    node.putBoolean("launchEmbeddedIntegrateDebugMode", true);
  }
}
