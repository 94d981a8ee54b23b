/*
 * Command handler that opens the log editor for the selected project. It acts only when the first
 * selected element is an Integrate instance project whose matching instance, looked up by project
 * name, is connected, and otherwise does nothing. The editor is opened with a LogFileEditorInput
 * carrying the instance name.
 */
package io.toro.coder.integrate.ui.logger;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.ui.IntegrateUIConstants;
import io.toro.coder.ui.util.WorkbenchUtil;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenLogFileEditorHandler extends AbstractHandler {

    /**
     * Always returns null, as the handler produces no result value.
     */
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);

        // Only the first selected element is considered, even if the selection holds several.
        if (selection.getFirstElement() instanceof IProject) {
            IProject project = (IProject) selection.getFirstElement();
            if (CoderResourceUtil.isIntegrateInstanceProject(project)) {

                IntegrateInstanceStore instanceStore = HandlerUtil.getActiveWorkbenchWindow(event)
                        .getService(IntegrateInstanceStore.class);
                // The project name must equal a stored instance name. If there is no such
                // instance, nothing happens.
                instanceStore.getInstanceByName(project.getName()).ifPresent(instance -> {
                    if (instance.isConnected()) {

                        // Opens the editor registered under the log editor ID for this instance.
                        WorkbenchUtil.openEditor(new LogFileEditorInput(instance.getName()),
                                                 IntegrateUIConstants.ID_LOG_FILE_EDITOR);
                    }
                });
            }
        }
        return null;
    }

}
