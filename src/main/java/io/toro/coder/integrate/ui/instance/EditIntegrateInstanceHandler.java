/*
 * Opens the preferences dialog for the integrate instance whose project is the first element of
 * the current selection. The instance is looked up by project name in the IntegrateInstanceStore
 * bundle service.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.HandlerUtil;

public class EditIntegrateInstanceHandler
  extends AbstractHandler
{
  @Override
  public Object execute(final ExecutionEvent event)
    throws ExecutionException
  {
    // An empty selection gives a null first element, which fails the instanceof check, so nothing
    // happens.
    Object _firstElement = HandlerUtil.getCurrentStructuredSelection(event).getFirstElement();
    if ((_firstElement instanceof IProject))
    {
      final IProject instanceProject = ((IProject) _firstElement);
      IntegrateInstanceStore _bundleService = CoderServiceUtil.<IntegrateInstanceStore>getBundleService(IntegrateInstanceStore.class);
      String _name = instanceProject.getName();
      // The project name is the instance name; when the store has no such instance, ifPresent
      // skips the dialog.
      Optional<IntegrateInstance> _instanceByName = _bundleService.getInstanceByName(_name);
      final Consumer<IntegrateInstance> _function = (IntegrateInstance instance) -> {
        Display _default = Display.getDefault();
        Shell _activeShell = _default.getActiveShell();
        // The dialog opens on the instance page and shows only the three listed pages; the
        // instance is passed as the dialog data so those pages can receive it.
        final PreferenceDialog dlg = PreferencesUtil.createPreferenceDialogOn(_activeShell, "io.toro.coder.integrate.ui.instance.IntegrateInstancePreferencePage", new String[] { 
          "io.toro.coder.ui.preference.CoderPreferencePage", 
          "io.toro.coder.integrate.ui.instance.IntegrateInstancePreferencePage", 
          "io.toro.coder.integrate.ui.instance.IntegrateUserPreferencePage" }, instance);
        dlg.open();
      };
      _instanceByName.ifPresent(_function);
    }
    // Always null, since the command has no result to report.
    return null;
  }
}
