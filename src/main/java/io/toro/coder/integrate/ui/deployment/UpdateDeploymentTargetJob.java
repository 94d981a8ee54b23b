/*
 * Pushes an edited deployment target to an Integrate instance, then makes the locally stored
 * credential match it. executeJob sends the server change. A target that keeps its name is
 * registered again, while a renamed target is deleted under its old name and registered under the
 * new one. jobCompleted then deletes and saves credentials in the store and reports any store
 * failure through the status manager.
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

public class UpdateDeploymentTargetJob extends FutureCoderJob<Boolean>
{
    private IntegrateInstanceManager integrateInstanceManager;
    private DeploymentTargetCredentialStore credentialStore;
    private IntegrateInstance integrateInstance;
    private DeploymentTarget oldTarget;
    private DeploymentTarget newTarget;
    
    public UpdateDeploymentTargetJob( final IntegrateInstanceManager integrateInstanceManager,
                                      final DeploymentTargetCredentialStore credentialStore,
                                      final IntegrateInstance integrateInstance,
                                      final DeploymentTarget oldTarget,
                                      final DeploymentTarget newTarget )
    {
        this.integrateInstanceManager =
            Objects.requireNonNull( integrateInstanceManager, "null integrateInstanceManager" );
        this.credentialStore = Objects.requireNonNull( credentialStore, "null credentialStore" );
        this.integrateInstance = Objects.requireNonNull( integrateInstance, "null integrateInstance" );
        this.oldTarget = Objects.requireNonNull( oldTarget, "null oldTarget" );
        this.newTarget = Objects.requireNonNull( newTarget, "null newTarget" );
    }
    
    @Override
    public Boolean executeJob( IProgressMonitor monitor )
        throws Exception
    {
        String oldName = oldTarget.getName();
        String newName = newTarget.getName();
        
        IntegrateApiFactory apiFactory =
            integrateInstanceManager.getApiFactory( integrateInstance )
                .orElseThrow( () -> new IllegalStateException( 
                    String.format( "Could not create API factory from Integrate instance '%s'",
                                   integrateInstance.getName() ) ) );
        // When the name is unchanged, the new server details are registered directly, with no
        // delete first.
        if( Objects.equals( oldName, newName ) ) {
            CompletableFuture<Void> future =
                apiFactory.getRemoteServerApi().registerRemoteServerAsync( newTarget.getRemoteServer() );
            setFuture( future );
            future.get();
            return true;
        }
        else {
            // thenCompose starts the registration only after the delete completes. If the delete
            // fails, the registration is not attempted and get throws an ExecutionException.
            CompletableFuture<Void> future =
                apiFactory.getRemoteServerApi().deleteRemoteServerAsync( oldTarget.getRemoteServer() )
                    .thenCompose( v -> apiFactory.getRemoteServerApi()
                        .registerRemoteServerAsync( newTarget.getRemoteServer() ) );
            setFuture( future );
            future.get();
            // Both branches return true only after get returns, so a failure shows up as an
            // exception rather than as false.
            return true;
        }
    }
    
    @Override
    public void jobCompleted( final IProgressMonitor monitor, final Boolean jobResult )
    {
        super.jobCompleted( monitor, jobResult );
        // For example, renaming "a" to "b" deletes the credential stored under "a", and if "b" has
        // a credential it is saved under "b". When the name is kept, any existing credential is
        // deleted first and the new one, if present, is saved, so clearing the credential in an
        // edit removes it from the store.
        try {
            // first, delete old creds if necessary
            if( !Objects.equals( oldTarget.getName(), newTarget.getName() ) ) {
                credentialStore.deleteCredential( integrateInstance.getName(), oldTarget.getName() );
            }
            else if( oldTarget.getCredential() != null ) {
                credentialStore.deleteCredential( integrateInstance.getName(), newTarget.getName() );
            }

            // finally, save new creds
            if( newTarget.getCredential() != null ) {
                credentialStore.saveCredential( integrateInstance.getName(), 
                    new DeploymentTargetCredential( newTarget.getName(), newTarget.getCredential() ) );
            }
        }
        catch( DeploymentTargetCredentialException e ) {
            // A store failure is logged and shown to the user instead of being thrown.
            StatusManager.getManager().handle(
                ExceptionUtil.createMultiStatus( "Failed to save credentials", e ),
                StatusManager.LOG | StatusManager.SHOW
            );
        }
    }
}
