/*
 * Connects a TORO Integrate instance chosen from a project's context menu. execute narrows the
 * menu selection to one Integrate instance project, gets the instance manager service and the
 * instance name from the project's location, then hands off to connectIntegrateInstance. That
 * static helper runs the manager's connect call inside a job through the shared CoderUIJobRunner
 * and turns a connection failure into a blocking status report.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceException;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Command handler implementation for initiating
 * connections to TORO Integrate instances.
 *
 */
public class ConnectIntegrateInstanceHandler extends AbstractHandler {

	/**
	 * Connects an integrate instance
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Reads the selection that opened the context menu, not the workbench's current selection,
		// and only its first element, so with several projects selected only the first is
		// connected.
		ISelection activeMenuSelection = HandlerUtil.getActiveMenuSelection(event);
		if (activeMenuSelection instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) activeMenuSelection;
			if (selection.getFirstElement() instanceof IProject) {
				IProject instanceProject = (IProject) selection.getFirstElement();
				// Anything that is not an Integrate instance project is ignored without feedback;
				// every path returns null.
				if (CoderResourceUtil.isIntegrateInstanceProject(instanceProject)) {
					IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
					IntegrateInstanceManager instanceManager = window.getService(IntegrateInstanceManager.class);
					// The instance name comes from the project's location URI, not from the
					// project name.
					String instanceName = CoderResourceUtil.getInstanceName(instanceProject.getLocationURI());
					Shell activeShell = HandlerUtil.getActiveShell(event);
					connectIntegrateInstance(instanceManager, instanceName, activeShell);
				}
			}
		}
		return null;
	}

	/**
	 * Helper method for connecting to Integrate instance
	 * 
	 * @param instanceManager the active {@link IntegrateInstanceManager}
	 * @param instanceName    the Integrate instance name
	 * @param activeShell     the active {@link Shell}
	 */
	public static void connectIntegrateInstance(IntegrateInstanceManager instanceManager, String instanceName,
			Shell activeShell) {
		CoderUIJobRunner.getInstance().runUIJob(String.format("Connecting TORO Integrate instance '%s'", instanceName),
				activeShell, AbstractCoderJob.createSimpleJob(monitor -> {
					try {
						instanceManager.connect(instanceName);
					} catch (IntegrateInstanceException ife) {
						// Only IntegrateInstanceException is caught; the dialog shows the root
						// cause of the failure, and StatusManager.BLOCK makes the report modal.
						StatusManager.getManager()
								.handle(ExceptionUtil.createMultiStatus(
										"Failed to connect to Integrate instance '" + instanceName + "'",
										ExceptionUtils.getRootCause(ife)),
										StatusManager.BLOCK);
					}
				}), true);
	}

}
