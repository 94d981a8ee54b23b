/*
 * Opens the rule manager dialog for a workspace project selected when the command runs. It takes
 * the first selected element and, if that element is a project, fetches the instance and package
 * managers as bundle services. It then looks up the instance whose name matches the project name
 * and opens the dialog only when that lookup finds one.
 */
package io.toro.coder.integrate.ui.rule;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.ipackage.api.IntegratePackageManager;

import java.util.function.Consumer;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

@SuppressWarnings("all")
public class OpenRuleManagerHandler extends AbstractHandler {
  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    final Shell shell = HandlerUtil.getActiveShell(event);
    final IStructuredSelection selection = HandlerUtil.<IStructuredSelection>getCurrentStructuredSelection(event);
    Object _firstElement = selection.getFirstElement();
    // Only the first selected element is checked; a non-project first element means the command
    // does nothing.
    if ((_firstElement instanceof IProject)) {
      Object _firstElement_1 = selection.getFirstElement();
      final IProject project = ((IProject) _firstElement_1);
      final IntegrateInstanceManager instanceManager = CoderServiceUtil.<IntegrateInstanceManager>getBundleService(IntegrateInstanceManager.class);
      final IntegratePackageManager packageManager = CoderServiceUtil.<IntegratePackageManager>getBundleService(IntegratePackageManager.class);
      // If no instance has the project's name, the Optional is empty and no dialog opens.
      instanceManager.getIntegrateInstanceStore().getInstanceByName(project.getName()).ifPresent(((Consumer<IntegrateInstance>) (IntegrateInstance integrateInstance) -> {
        RuleManagerDialog.openRuleDialog(shell, instanceManager, integrateInstance, packageManager);
      }));
    }
    // The command gives no result value on either path.
    return null;
  }
}
