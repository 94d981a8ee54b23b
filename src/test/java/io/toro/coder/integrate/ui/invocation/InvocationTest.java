package io.toro.coder.integrate.ui.invocation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.integrate.core.IntegrateApiFactory;
import standin.ApiFactory;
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
			CoderServiceUtil.register(IntegrateInstanceManager.class, new IntegrateInstanceManager(new IntegrateInstanceStore(null) {
				@Override
				public List<IntegrateInstance> getInstances() {
					return List.of();
				}
			}) {
				@Override
				public Optional<IntegrateApiFactory> getApiFactory(IntegrateInstance instance) {
					return Optional.of(new ApiFactory(server, new IntegrateUser("admin", "admin")));
				}
			});
			assertEquals(Optional.empty(), InvokeInBrowserHandler.getInvocableCodeService(null,
					new IntegrateInstance("dev", "localhost", false), "shop", "shop.Empty"));
		} finally {
			server.stop();
		}
	}
}
