/*
 * Handles an edit command by opening the preferences dialog for the instance whose name matches
 * the selected project. The project's name is the key into the instance store. If the first
 * selected element is not a project, or no instance is stored under that name, nothing opens. The
 * command returns null in every case.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.util.function.Consumer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.HandlerUtil;

public class EditIntegrateInstanceHander extends AbstractHandler
{
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
    Object firstElement = selection.getFirstElement();
    // Only the first selected element counts; any other selected items are ignored.
    if (firstElement instanceof IProject)
    {
      Consumer<IntegrateInstance> openDialog = (IntegrateInstance it) ->
        {
          // Opens on the instance page, shows only the three listed pages, and passes the found
          // instance to the dialog as its data.
          PreferenceDialog dlg = PreferencesUtil.createPreferenceDialogOn(
              Display.getDefault().getActiveShell(), 
              "io.toro.coder.integrate.ui.instance.IntegrateInstancePreferencePage",
              new String[]{"io.toro.coder.ui.preference.CoderPreferencePage",  "io.toro.coder.integrate.ui.instance.IntegrateInstancePreferencePage", "io.toro.coder.integrate.ui.instance.IntegrateUserPreferencePage"},
              it);
          dlg.open();
        };

      IntegrateInstanceStore instanceStore = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
      IProject firstElem = (IProject) firstElement;
      // ifPresent leaves the dialog unopened when the store has no instance with this project's
      // name.
      instanceStore.getInstanceByName(firstElem.getName()).ifPresent(openDialog);
    }
    return null;
  } 
}
