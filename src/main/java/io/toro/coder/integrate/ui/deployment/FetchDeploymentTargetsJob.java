/*
 * Loads the remote servers registered on one Integrate instance and pairs each with any credential
 * stored locally for it. The result is the list the edit dialog starts from. The servers come from
 * the instance's remote server API asynchronously, and the credentials are looked up while the
 * returned list is mapped.
 */
package io.toro.coder.integrate.ui.deployment;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.coder.job.FutureCoderJob;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.deployment.RemoteServerSearchParam;
import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class FetchDeploymentTargetsJob extends FutureCoderJob<List<DeploymentTarget>>
{
    private IntegrateInstance integrateInstance;
    private DeploymentTargetCredentialStore credentialStore;
    private IntegrateInstanceManager integrateInstanceManager;
    
    public FetchDeploymentTargetsJob( final IntegrateInstanceManager integrateInstanceManager,
                                      final DeploymentTargetCredentialStore credentialStore,
                                      final IntegrateInstance integrateInstance )
    {
        this.integrateInstanceManager =
            Objects.requireNonNull( integrateInstanceManager, "null integrateInstanceManager" );
        this.credentialStore = Objects.requireNonNull( credentialStore, "null credentialStore" );
        this.integrateInstance = Objects.requireNonNull( integrateInstance, "null integrateInstance" );
    }
    
    @Override
    public List<DeploymentTarget> executeJob( IProgressMonitor monitor )
        throws Exception
    {
        // Throws IllegalStateException, naming the instance, when the manager cannot supply an API
        // factory for it.
        IntegrateApiFactory apiFactory =
            integrateInstanceManager.getApiFactory( integrateInstance )
                .orElseThrow( () -> new IllegalStateException( 
                    String.format( "Could not create API factory from Integrate instance '%s'",
                                   integrateInstance.getName() ) ) );
        CompletableFuture<List<DeploymentTarget>> future =
            apiFactory.getRemoteServerApi().getRemoteServersAsync( RemoteServerSearchParam.create( null, null ) )
            .thenApply( remoteServers -> {
                return remoteServers.stream()
                    .map( remoteServer -> {
                        // Credentials are looked up by instance name and server name. A server
                        // with nothing stored gets a null credential, which the credentials column
                        // shows as "(Not Configured)".
                        AccessTokenCredential credential =
                            credentialStore.getCredential( integrateInstance.getName(), remoteServer.name() )
                                .orElse( null );
                        return new DeploymentTarget( remoteServer, credential );
                    } ).collect( Collectors.toList() );
            } );
        // The future is handed to the base class before the blocking get. get rethrows any failure
        // of the request or of the mapping as an ExecutionException.
        setFuture( future );
        return future.get();
    }
}
