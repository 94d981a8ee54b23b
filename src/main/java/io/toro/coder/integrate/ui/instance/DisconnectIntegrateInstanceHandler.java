/*
 * Disconnects a TORO Integrate instance chosen from a project's context menu. execute narrows the
 * selection the same way the connect handler does, then notifies listeners on the
 * "coder/integrate/pre-disconnect" topic before scheduling a job that asks the instance manager to
 * disconnect. The notification has to come first so subscribers can react while the instance is
 * still connected.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Command handler that disconnects from a TORO Integrate instance.
 *
 */
public class DisconnectIntegrateInstanceHandler extends AbstractHandler {

	/**
	 * disconnects an Integrate instance
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection activeMenuSelection = HandlerUtil.getActiveMenuSelection(event);
		if (activeMenuSelection instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) activeMenuSelection;
			// Only the first selected element is used; other selected projects are not
			// disconnected.
			if (selection.getFirstElement() instanceof IProject) {
				IProject instanceProject = (IProject) selection.getFirstElement();
				if (CoderResourceUtil.isIntegrateInstanceProject(instanceProject)) {
					IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
					IntegrateInstanceManager instanceManager = window.getService(IntegrateInstanceManager.class);
					String instanceName = CoderResourceUtil.getInstanceName(instanceProject.getLocationURI());
					Shell activeShell = HandlerUtil.getActiveShell(event);

					IEventBroker broker = window.getService(IEventBroker.class);
					// IEventBroker.send delivers synchronously, so every subscriber has run before
					// the disconnect job is even scheduled; the same topic is fired before
					// shutdown and restart.
					broker.send("coder/integrate/pre-disconnect", instanceName);

					CoderUIJobRunner.getInstance().runUIJob(
							String.format("Disconnecting TORO Integrate instance '%s'", instanceName), activeShell,
							AbstractCoderJob.createSimpleJob(monitor -> {
								// Unlike the connect helper, nothing here catches an exception
								// from disconnect, so any failure is left to the job that runs it.
								instanceManager.disconnect(instanceName);
							}), true);
				}
			}
		}
		return null;
	}

}
