/*
 * Command handler that opens the user and group manager dialog for the Integrate instance selected
 * in the navigator. If no instance is selected it does nothing, and it always returns null as the
 * handler result.
 */
package io.toro.coder.integrate.ui.usermanager;

import io.toro.coder.ui.navigator.CoderNavigatorService;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenUserManagerHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		CoderNavigatorService coderNavigatorService = HandlerUtil.getActiveWorkbenchWindow(event).getService(CoderNavigatorService.class);
		Shell shell = HandlerUtil.getActiveShell(event);

		coderNavigatorService.getSelectedIntegrateInstance().ifPresent(integrateInstance -> {
			UserGroupManagerDialog userDialog = new UserGroupManagerDialog(shell, integrateInstance);
			userDialog.open();
		});
		
		return null;
	}
}
