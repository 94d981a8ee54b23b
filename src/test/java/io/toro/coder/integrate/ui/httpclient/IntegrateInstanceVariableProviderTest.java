/*
 * Queries the variable provider as the HTTP client would, against a store subclass that holds one
 * connected instance named dev and a fixed active user. A bare instance name resolves to that
 * instance's address as an https URL built by CoderURIBuilder::make. A name with the .activeUser
 * suffix resolves, for BasicAuth fields, to the user's name or password. getVariables lists each
 * instance's keys in a set order.
 */
package io.toro.coder.integrate.ui.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.auth.BasicAuth;
import io.toro.coder.httpclient.variable.VariableContext;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.http.CoderURIBuilder;

/** The HTTP client's variables of the registered instances, asked as the host's HTTP client asks. */
class IntegrateInstanceVariableProviderTest {
	/** One instance "dev" whose active user is admin. */
	private static final IntegrateInstanceStore STORE = new IntegrateInstanceStore(null) {
		@Override
		public synchronized List<IntegrateInstance> getInstances() {
			// A new ArrayList on each call, so a caller that alters the returned list leaves later
			// calls unaffected.
			return new ArrayList<>(List.of(new IntegrateInstance("dev", "localhost:8080", true)));
		}

		@Override
		public Optional<IntegrateUser> getActiveUser(IntegrateInstance instance) {
			return Optional.of(new IntegrateUser("admin", "secret"));
		}
	};
	/**
	 * The URI builder is passed in; CoderURIBuilder::make is what turns the stored host and port
	 * into the https URL asserted below.
	 */
	private final IntegrateInstanceVariableProvider provider = new IntegrateInstanceVariableProvider(STORE, CoderURIBuilder::make);

	@Test
	void urlVariableIsTheInstancesAddress() {
		VariableContext url = new VariableContext(new HttpRequest(), "url");
		assertTrue(provider.canProvide(url, "dev"));
		assertFalse(provider.canProvide(url, "prod"));
		assertEquals("https://localhost:8080", provider.getValue(url, "dev"));
		// An unknown instance name makes getValue return null, consistent with canProvide
		// returning false for it.
		assertNull(provider.getValue(url, "prod"));
	}

	@Test
	void basicAuthVariableGivesTheActiveUsersNameOrPassword() {
		assertTrue(provider.canProvide(new VariableContext(new BasicAuth(), "username"), "dev.activeUser"));
		assertEquals("admin", provider.getValue(new VariableContext(new BasicAuth(), "username"), "dev.activeUser"));
		assertEquals("secret", provider.getValue(new VariableContext(new BasicAuth(), "password"), "dev.activeUser"));
		// The part before .activeUser must be exactly an instance name: an extra leading segment
		// resolves to nothing.
		assertNull(provider.getValue(new VariableContext(new BasicAuth(), "username"), "my.dev.activeUser"));
	}

	@Test
	void listsUserSessionAndAddressVariablesInThatOrder() {
		// Copying the key set into a list makes the order part of the check: user key, then
		// session key, then the bare address key.
		assertEquals(List.of("dev.activeUser", "dev.currentSessionId", "dev"), new ArrayList<>(provider.getVariables().keySet()));
		// The bare key's value is the stored address without a scheme, unlike the url variable
		// above.
		assertEquals("localhost:8080", provider.getVariables().get("dev"));
	}
}
