/*
 * Opens the logger configuration dialog for the server that owns the first selected workspace
 * resource. The resource's full path is passed to the workbench window's IntegrateInstanceManager
 * to find an API factory, and that factory's SystemApi is handed to ConfigureLoggersDialog.
 */
package io.toro.coder.integrate.ui.logger;

import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.integrate.core.system.SystemApi;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ConfigureLoggersHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		IntegrateInstanceManager instanceManager =
			HandlerUtil.getActiveWorkbenchWindow(event).getService(IntegrateInstanceManager.class);
		Shell shell = HandlerUtil.getActiveShell(event);

		// Nothing happens when the first selected element is not a resource or when no factory
		// matches its path. The handler always returns null.
		if (selection.getFirstElement() instanceof IResource) {
			IResource resource = (IResource)selection.getFirstElement();
			instanceManager.getApiFactoryFromPath(resource.getFullPath().toString())
				.ifPresent(integrateApiFactory -> {
					SystemApi systemApi = integrateApiFactory.getSystemApi();
					var configureLoggerDialog = new ConfigureLoggersDialog(shell, systemApi);
					configureLoggerDialog.open();
				});
		}

		return null;
	}
}
