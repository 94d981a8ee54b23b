/*
 * Removes a deployment target's remote server from an Integrate instance, then deletes the
 * matching credential from the local store. executeJob resolves the instance's API factory, passes
 * the asynchronous delete future to the base job through setFuture and blocks on it, returning
 * true. jobCompleted removes the credential keyed by instance name and remote server name, and
 * reports a store failure to the user instead of throwing.
 */
package io.toro.coder.integrate.ui.deployment;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialException;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.coder.job.FutureCoderJob;
import io.toro.integrate.core.IntegrateApiFactory;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.statushandlers.StatusManager;

public class DeleteDeploymentTargetJob extends FutureCoderJob<Boolean> {

    private IntegrateInstanceManager integrateInstanceManager;
    private DeploymentTargetCredentialStore credentialStore;
    private IntegrateInstance integrateInstance;
    private DeploymentTarget deploymentTarget;

    /**
     * Constructor
     * 
     * @param integrateInstanceManager
     * @param credentialStore
     * @param integrateInstance
     * @param deploymentTarget
     */
    public DeleteDeploymentTargetJob(IntegrateInstanceManager integrateInstanceManager,
            DeploymentTargetCredentialStore credentialStore, IntegrateInstance integrateInstance, DeploymentTarget deploymentTarget) {
        // All four collaborators are required and checked for null here; the job never reassigns
        // them.
        this.integrateInstanceManager = Objects.requireNonNull(integrateInstanceManager, "null integrateInstanceManager");
        this.credentialStore = Objects.requireNonNull(credentialStore, "null credentialStore");
        this.integrateInstance = Objects.requireNonNull(integrateInstance, "null integrateInstance");
        this.deploymentTarget = Objects.requireNonNull(deploymentTarget, "null deploymentTarget");
    }

    @Override
    public Boolean executeJob(IProgressMonitor monitor) throws Exception {

        // An instance without an API factory fails the job with IllegalStateException before any
        // request is sent.
        IntegrateApiFactory apiFactory = integrateInstanceManager.getApiFactory(integrateInstance)
                .orElseThrow(() -> new IllegalStateException(String
                        .format("Could not create API factory from Integrate instance '%s'", integrateInstance.getName())));

        // Delete the deployment target
        CompletableFuture<Void> future = apiFactory.getRemoteServerApi()
                .deleteRemoteServerAsync(deploymentTarget.getRemoteServer());
        // The pending future is handed to the base job before this thread blocks on it.
        setFuture(future);
        // A failed delete surfaces here as an exception thrown out of executeJob, so true is
        // returned only on success.
        future.get();
        return true;
    }

    @Override
    public void jobCompleted(final IProgressMonitor monitor, Boolean jobResult) {

        try {
            // Delete the credentials from the store
            credentialStore.deleteCredential(integrateInstance.getName(), deploymentTarget.getRemoteServer().name());
        } catch (DeploymentTargetCredentialException e) {
            // A store failure is logged and shown, not thrown; the remote server stays deleted.
            StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to delete credentials", e),
                    StatusManager.LOG | StatusManager.SHOW);
        }
    }
}
