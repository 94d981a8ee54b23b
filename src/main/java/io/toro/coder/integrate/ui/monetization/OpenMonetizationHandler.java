/*
 * Command handler that opens the monetization dialog for a project chosen in the current
 * selection. Only the first selected element counts, and only when it is an IProject. The
 * project's workspace path is used to look up its API factory, and when the instance manager has
 * none for that path, nothing opens.
 */
package io.toro.coder.integrate.ui.monetization;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.integrate.core.IntegrateApiFactory;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

@SuppressWarnings("restriction")
public class OpenMonetizationHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        Shell shell = HandlerUtil.getActiveShell(event);

        IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
        if (selection.getFirstElement() instanceof IProject) {
            IProject project = (IProject) selection.getFirstElement();

            IntegrateInstanceManager instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
            instanceManager.getApiFactoryFromPath(project.getFullPath().toString()).ifPresent(apiFactory -> {
                EditMonetizationRuleDialog dialog = new EditMonetizationRuleDialog(shell, project, apiFactory);
                dialog.open();
            });
        }
        // The execute result is reserved by the command framework and returned as null.
        return null;
    }
}
