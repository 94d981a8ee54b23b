/*
 * Pairs a remote server with the credential stored for it, if any, and reports which kind of
 * credential that is. The server is required, but the credential may be null, and
 * getCredentialType reports a null credential as UNKNOWN.
 */
package io.toro.coder.integrate.ui.deployment;

import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential;
import io.toro.integrate.core.deployment.RemoteServer;
import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;
import io.toro.integrate.core.ipackage.deployment.BasicCredential;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;

import java.util.Objects;

public final class DeploymentTarget
{
    private final RemoteServer remoteServer;
    private final AccessTokenCredential credential;
    
    /**
     * remoteServer must not be null. credential may be null when no credential is stored for the
     * server.
     */
    public DeploymentTarget( RemoteServer remoteServer, AccessTokenCredential credential )
    {
        this.remoteServer = Objects.requireNonNull( remoteServer, "null remoteServer" );
        this.credential = credential;
    }

    public RemoteServer getRemoteServer()
    {
        return remoteServer;
    }

    public String getName()
    {
        return remoteServer.name();
    }

    public AccessTokenCredential getCredential()
    {
        return credential;
    }
    
    /**
     * Maps the credential's runtime class to a type: a BasicCredential gives BASIC and an
     * OAuth2Credential gives OAUTH2. A null credential or any other subtype gives UNKNOWN, because
     * instanceof is false for null.
     */
    public DeploymentTargetCredential.CredentialType getCredentialType()
    {
        if( credential instanceof BasicCredential ) {
            return DeploymentTargetCredential.CredentialType.BASIC;
        }
        else if( credential instanceof OAuth2Credential ) {
            return DeploymentTargetCredential.CredentialType.OAUTH2;
        }
        else {
            return DeploymentTargetCredential.CredentialType.UNKNOWN;
        }
    }
}
