/*
 * Shuts down or restarts the Integrate instance behind the selected project. execute reads the
 * operation type from the command parameter, gets an API factory for the project's path, asks the
 * user to confirm, and only then fires the pre-disconnect event and runs the inner job. That job
 * calls the matching asynchronous SystemApi method and blocks on the returned future until the
 * server is done. Cancelling the job cancels the same future, which is shared between the running
 * job and the cancel callback.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.system.SystemApi;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Command handler implementation that executes an Integrate instance
 * operation based on selected handler parameters
 * 
 *
 */
public class IntegrateInstanceOperationHandler extends AbstractHandler {

	/**
	 * Job for running an Integrate Instance commands or operations
	 */
	private class IntegrateInstanceOperationJob extends AbstractCoderJob<Void> {

		/**
		 * Null until executeJob assigns it, and also read by jobCancelled, which may run while
		 * executeJob is blocked on it.
		 */
		private CompletableFuture<Void> future;
		private String type;
		private SystemApi systemApi;

		/**
		 * type is expected to be one of the two IntegrateInstanceOperationTypeValues constants;
		 * execute only ever passes those.
		 */
		public IntegrateInstanceOperationJob(SystemApi systemApi, String type) {
			this.type = type;
			this.systemApi = systemApi;
		}

		@Override
		public Void executeJob(IProgressMonitor monitor) throws Exception {
			switch (type) {
			case IntegrateInstanceOperationTypeValues.SHUTDOWN_INSTANCE:
				future = systemApi.shutdownAsync();
				break;
			case IntegrateInstanceOperationTypeValues.RESTART_INSTANCE:
				future = systemApi.restartAsync();
				break;
			}
			// wait until future is complete
			future.get();
			// Reached only after get returns; a future that completed exceptionally makes get
			// throw ExecutionException, which leaves executeJob as the job's failure.
			return null;
		}

		@Override
		public void jobCancelled(IProgressMonitor monitor) {
			super.jobCancelled(monitor);
			// A cancel that arrives before executeJob has assigned the future finds null and only
			// runs the base cancellation.
			if (future != null) {
				// For a CompletableFuture the interrupt flag has no effect, but cancelling
				// completes it with CancellationException, which releases the blocked get in
				// executeJob.
				future.cancel(true);
			}
		}

	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Holds "shutdown" or "restart", the values offered by
		// IntegrateInstanceOperationTypeValues.
		String opType = event.getParameter("io.toro.coder.integrate.ui.commands.IntegrateInstanceOperation.type");
		Shell shell = HandlerUtil.getActiveShell(event);
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		IWorkbenchWindow workbenchWindow = HandlerUtil.getActiveWorkbenchWindow(event);
		IntegrateInstanceManager instanceManager = workbenchWindow.getService(IntegrateInstanceManager.class);
		// Any resource is accepted here, but the next check passes only instance projects.
		if (selection.getFirstElement() instanceof IResource) {
			IResource resource = (IResource) selection.getFirstElement();
			if (CoderResourceUtil.isIntegrateInstanceProject(resource)) {
				// The factory is looked up by the resource's full workspace path; if none is
				// found, the handler silently does nothing.
				Optional<IntegrateApiFactory> integrateApiFactory = instanceManager
						.getApiFactoryFromPath(resource.getFullPath().toString());
				// The name here comes from the full workspace path, while connect and disconnect
				// derive it from the location URI.
				String instanceName = CoderResourceUtil.getInstanceName(resource.getFullPath());
				// taskName is only read when a job was created, and by then one of the cases has
				// set it.
				String taskName = "";
				if (integrateApiFactory.isPresent()) {
					SystemApi systemApi = integrateApiFactory.get().getSystemApi();
					IntegrateInstanceOperationJob job = null;
					// If the user declines the confirmation, job stays null and nothing further
					// happens.
					switch (opType) {
					case IntegrateInstanceOperationTypeValues.SHUTDOWN_INSTANCE:
						if (MessageDialog.openConfirm(shell, "Shutdown Integrate Instance",
								"Are you sure you want to shutdown Integrate instance '" + instanceName + "'?")) {
							taskName = String.format("Shutting Down Integrate instance '%s'", instanceName);
							job = new IntegrateInstanceOperationJob(systemApi,
									IntegrateInstanceOperationTypeValues.SHUTDOWN_INSTANCE);
						}
						break;
					case IntegrateInstanceOperationTypeValues.RESTART_INSTANCE:
						if (MessageDialog.openConfirm(shell, "Restart Integrate Instance",
								"Are you sure you want to restart Integrate instance '" + instanceName + "'?")) {
							taskName = String.format("Restarting Integrate instance '%s'", instanceName);
							job = new IntegrateInstanceOperationJob(systemApi,
									IntegrateInstanceOperationTypeValues.RESTART_INSTANCE);
						}
						break;
					}

					// The pre-disconnect event fires only after the user has confirmed, so
					// declining never notifies listeners.
					if (job != null) {
						// fire pre-disconnect event.
						IEventBroker broker = workbenchWindow.getService(IEventBroker.class);
						broker.send("coder/integrate/pre-disconnect", instanceName);
						// A null shell is passed, unlike the connect and disconnect handlers,
						// which pass the active shell.
						CoderUIJobRunner.getInstance().runUIJob(taskName, null, job);
					}
				}
			}
		}
		return null;
	}

}
