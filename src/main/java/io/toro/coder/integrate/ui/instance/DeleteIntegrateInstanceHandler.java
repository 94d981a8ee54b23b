/*
 * Deletes the selected Integrate instances from the instance store after one confirmation. Unlike
 * connect and disconnect, it reads the current structured selection, considers every selected
 * element, and finds each stored instance by the project name rather than by the project location.
 * All matches are removed together in a single removeAll call.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class DeleteIntegrateInstanceHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		IntegrateInstanceStore instanceStore = window.getService(IntegrateInstanceStore.class);
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		List<IntegrateInstance> deleteList = new ArrayList<>();
		// Elements that are not projects, projects that are not instance projects, and names with
		// no stored instance (empty Optional) are all skipped.
		for (Object element : selection.toArray()) {
			if (element instanceof IProject) {
				IProject instanceProject = (IProject) element;
				if (CoderResourceUtil.isIntegrateInstanceProject(instanceProject)) {
					instanceStore.getInstanceByName(instanceProject.getName()).ifPresent(deleteList::add);
				}
			}
		}
		// With no matches the dialog is never shown and the handler does nothing.
		if (!deleteList.isEmpty()) {
			// The dialog's parent is the default display's active shell, not the shell carried by
			// the event.
			boolean delete = MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
					"Delete TORO Integrate instance(s)",
					"Are you sure you want to delete the selected TORO Integrate instance(s)?");
			if (delete) {
				// If the user cancels, the store is left untouched.
				instanceStore.removeAll(deleteList);
			}
		}
		return null;
	}

}
