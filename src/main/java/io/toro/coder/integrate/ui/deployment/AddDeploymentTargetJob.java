/*
 * Registers a deployment target's remote server with an Integrate instance, then keeps the
 * target's credential in a local store keyed by the instance name. executeJob resolves the
 * instance's API factory, starts the asynchronous registration and blocks until it finishes,
 * returning true. jobCompleted saves the credential. A failed save is logged and shown to the user
 * instead of being thrown.
 */
package io.toro.coder.integrate.ui.deployment;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialException;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.coder.job.FutureCoderJob;
import io.toro.integrate.core.IntegrateApiFactory;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Background job to register a deployment target with an Integrate instance.
 */
public class AddDeploymentTargetJob extends FutureCoderJob<Boolean> {

    /**
     * All four collaborators are required and checked for null in the constructor; the job reads
     * them but never reassigns them.
     */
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
    public AddDeploymentTargetJob(IntegrateInstanceManager integrateInstanceManager,
            DeploymentTargetCredentialStore credentialStore, IntegrateInstance integrateInstance, DeploymentTarget deploymentTarget) {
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

        // Register the deployment target
        CompletableFuture<Void> future = apiFactory.getRemoteServerApi()
                .registerRemoteServerAsync(deploymentTarget.getRemoteServer());

        // get() blocks this job's thread until registration completes; a remote failure surfaces
        // as an exception thrown out of executeJob, so true is returned only on success.
        future.get();
        return true;
    }

    @Override
    public void jobCompleted(final IProgressMonitor monitor, Boolean jobResult) {
        super.jobCompleted(monitor, jobResult);
        // The credential is stored under the instance name together with the remote server's name,
        // the same pair DeleteDeploymentTargetJob later uses to remove it.
        try {
            // Save the credentials to the store
            credentialStore.saveCredential(integrateInstance.getName(), new DeploymentTargetCredential(
                    deploymentTarget.getRemoteServer().name(), deploymentTarget.getCredential()));
        } catch (DeploymentTargetCredentialException e) {
            // A failed save is only reported through the workbench status manager, logged and
            // shown, and does not undo the remote registration.
            StatusManager.getManager().handle(ExceptionUtil.createMultiStatus("Failed to save credentials", e),
                    StatusManager.LOG | StatusManager.SHOW);
        }
    }
}
