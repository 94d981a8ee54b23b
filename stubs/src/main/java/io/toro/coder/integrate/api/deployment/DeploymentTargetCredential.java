// Stand-in for the IDE's io.toro.coder.integrate.api: the credential kept for a deployment target.
package io.toro.coder.integrate.api.deployment;

import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;

public class DeploymentTargetCredential {
	public enum CredentialType {
		BASIC, OAUTH2, UNKNOWN
	}

	private final String remoteServerName;
	private final AccessTokenCredential credential;

	public DeploymentTargetCredential(String remoteServerName, AccessTokenCredential credential) {
		this.remoteServerName = remoteServerName;
		this.credential = credential;
	}

	public String getRemoteServerName() {
		return remoteServerName;
	}

	public AccessTokenCredential getCredential() {
		return credential;
	}
}
