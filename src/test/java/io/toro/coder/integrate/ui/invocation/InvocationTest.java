/*
 * Checks that Invoke in Browser offers no invocable service for a Groovy class without methods,
 * written under shop/code/shop in a started StandInServer's home.
 */
package io.toro.coder.integrate.ui.invocation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateInstance;
import standin.StandInServer;
import standin.StandInServers;

/** Invoke in Browser on a Groovy file: the choice among the services of its group. */
class InvocationTest {
	@Test
	void aGroovyFileTheServerListsNoServicesOfOffersNone() throws Exception {
		StandInServer server = StandInServers.started();
		try {
			Files.writeString(Files.createDirectories(server.getHome().resolve("shop/code/shop")).resolve("Empty.groovy"),
					"package shop\n\nclass Empty {\n}\n");
			// The lookup below gets an instance with no port, so reaching this server depends on
			// the instance manager registered here.
			StandInServers.registerInstanceManager(server);
			assertEquals(Optional.empty(), InvokeInBrowserHandler.getInvocableCodeService(null,
					new IntegrateInstance("dev", "localhost", false), "shop", "shop.Empty"));
		} finally {
			server.stop();
		}
	}
}
