// Stand-in for the IDE's io.toro.coder.integrate.api store of deployment credentials: per instance and
// remote server, kept in Eclipse preferences.
package io.toro.coder.integrate.api.deployment;

import java.util.Map;
import java.util.Optional;

import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;
import io.toro.integrate.core.ipackage.deployment.BasicCredential;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;
import standin.Preferences;

public class DeploymentTargetCredentialStore {
	private static String key(String instanceName) {
		return "deploymentCredentials." + instanceName;
	}

	public synchronized void saveCredential(String instanceName, DeploymentTargetCredential credential)
			throws DeploymentTargetCredentialException {
		AccessTokenCredential token = credential.getCredential();
		if (token == null) {
			// A target saved without credentials keeps none.
			deleteCredential(instanceName, credential.getRemoteServerName());
			return;
		}
		String value = token instanceof BasicCredential
				? "BASIC\n" + ((BasicCredential) token).username() + "\n" + ((BasicCredential) token).password()
				: "OAUTH2\n" + ((OAuth2Credential) token).accessToken();
		Map<String, String> credentials = Preferences.readMap(key(instanceName));
		credentials.put(credential.getRemoteServerName(), value);
		write(instanceName, credentials);
	}

	public Optional<AccessTokenCredential> getCredential(String instanceName, String remoteServerName) {
		String value = Preferences.readMap(key(instanceName)).get(remoteServerName);
		if (value == null) {
			return Optional.empty();
		}
		String[] parts = value.split("\n", -1);
		return Optional.of("BASIC".equals(parts[0]) ? BasicCredential.create(parts[1], parts[2]) : OAuth2Credential.create(parts[1]));
	}

	public synchronized void deleteCredential(String instanceName, String remoteServerName) throws DeploymentTargetCredentialException {
		Map<String, String> credentials = Preferences.readMap(key(instanceName));
		credentials.remove(remoteServerName);
		write(instanceName, credentials);
	}

	private static void write(String instanceName, Map<String, String> credentials) throws DeploymentTargetCredentialException {
		try {
			Preferences.writeMap(key(instanceName), credentials);
		} catch (IllegalStateException e) {
			throw new DeploymentTargetCredentialException("Cannot keep the credentials of " + instanceName, e);
		}
	}
}
