// Stand-in for the server's client library: the credential a deployment signs in with.
package io.toro.integrate.core.ipackage.deployment;

public interface AccessTokenCredential {
}
