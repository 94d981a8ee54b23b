// Stand-in for the IDE's io.toro.coder.integrate.api failure to keep a deployment credential.
package io.toro.coder.integrate.api.deployment;

public class DeploymentTargetCredentialException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeploymentTargetCredentialException(String message, Throwable cause) {
		super(message, cause);
	}
}
