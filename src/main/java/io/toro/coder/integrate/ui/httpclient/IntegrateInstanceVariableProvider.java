/*
 * Resolves ${...} variables for the HTTP client from the registered Integrate instances. A bare
 * instance name expands to the instance URL in request URLs. Name.activeUser expands to the stored
 * user's name or password in Basic Auth fields, and Name.currentSessionId to a session id in
 * header-auth pairs. canProvide decides from the element being edited and the variable name
 * whether this provider applies, then getValue resolves the value. getVariables lists the offered
 * names for completion.
 */
package io.toro.coder.integrate.ui.httpclient;

import io.toro.coder.httpclient.request.HttpRequest;
import io.toro.coder.httpclient.request.auth.BasicAuth;
import io.toro.coder.httpclient.request.pair.NameValuePair;
import io.toro.coder.httpclient.variable.VariableContext;
import io.toro.coder.httpclient.variable.VariableProvider;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.http.CoderURIBuilderFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component
public class IntegrateInstanceVariableProvider implements VariableProvider {

	private static final String V_ACTIVE_USER = "activeUser";
	private static final String V_CURRENT_SESSION_ID = "currentSessionId";
	
	@Reference
	private IntegrateInstanceStore instanceStore;
	
	@Reference
	private IntegrateInstanceManager instanceManager;
	
	@Reference
	private CoderURIBuilderFactory uriFactory;
	
	public IntegrateInstanceVariableProvider() {
	}
	
	/**
	 * Sets only the store and URI factory; instanceManager stays unset here, and only the
	 * session-id branch of getValue reads it.
	 */
	public IntegrateInstanceVariableProvider(IntegrateInstanceStore instanceStore, CoderURIBuilderFactory uriFactory) {
		this.instanceStore = Objects.requireNonNull(instanceStore, "null instanceStore");
		this.uriFactory = Objects.requireNonNull(uriFactory, "null uriFactory");
	}
	
	/**
	 * Tests the element type first; a URL variable must name an existing instance, while the Basic
	 * Auth and header cases accept any name of the right shape and leave the lookup to getValue.
	 */
	@Override
	public boolean canProvide(VariableContext varCtx, String variableName) {
		// Allow variable in HttpRequest URLs: e.g. ${IntegrateInstanceName}/coder/fps
		if (varCtx.getElement() instanceof HttpRequest
				&& "url".equals(varCtx.getPropertyName())
				&& !variableName.isEmpty()
				&& instanceStore.getInstanceByName(variableName).isPresent()) {
			return true; 
		}
		
		// Allow variable in Basic Auth username / password: e.g. ${IntegrateInstance.activeUser}
		if (varCtx.getElement() instanceof BasicAuth
				&& variableName.endsWith(V_ACTIVE_USER)) {
			return true;
		}
		
		// Allow variable in Header Auth: e.g. ${IntegrateInstance.currentSessionId}
		if (varCtx.getElement() instanceof NameValuePair
				&& ((NameValuePair)varCtx.getElement()).getPairType() == NameValuePair.PairType.HEADER_AUTH) {
			return true; 
		}
		
		return false;
	}

	@Override
	public String getValue(VariableContext varCtx, String variableName) {
		// The name must split on dots into exactly two parts, e.g. Prod.activeUser gives instance
		// Prod and property activeUser; an instance name containing a dot gives three parts and
		// ends in null.
		if (varCtx.getElement() instanceof BasicAuth) {
			String [] tokens = variableName.split("\\.");
			if (tokens.length == 2) {
				String instanceName = tokens[0];
				String property = tokens[1];
				if (V_ACTIVE_USER.equalsIgnoreCase(property)) {
					return 
					instanceStore.getInstanceByName(instanceName)
					.flatMap(instanceStore::getActiveUser)
					.map(user -> {
							// One variable serves both fields: the username property gets the
							// user's name, any other property gets the password.
							if ("username".equals(varCtx.getPropertyName())) {
								return user.getName();
							} else {
								return user.getPassword();
							}
						}
					)
					.orElse(null);
				}
			}
		} else if (varCtx.getElement() instanceof NameValuePair
				&& ((NameValuePair)varCtx.getElement()).getPairType() == NameValuePair.PairType.HEADER_AUTH)  {
			String [] tokens = variableName.split("\\.");
			if (tokens.length == 2) {
				String instanceName = tokens[0];
				String property = tokens[1];
				if (V_CURRENT_SESSION_ID.equalsIgnoreCase(property)) {
					// Yields the empty string, not null, when the instance is unknown or the
					// manager has no API factory for it; the session id is fetched through the
					// session API on each resolution.
					return 
					instanceStore.getInstanceByName(instanceName)
					.map(instance -> 
					instanceManager.getApiFactory(instance)
					.map(factory -> factory.getSessionApi().getSession().id())
					.orElse(""))
					.orElse("");
				}
			}
		} else {
			// Any other element treats the whole name as an instance name, e.g. ${Prod}/coder/fps
			// gets the URL built for Prod by the URI factory as prefix.
			return instanceStore.getInstanceByName(variableName)
					.map(instance -> uriFactory.make().instance(instance).build().toString())
					.orElse(null);
		}
		return null;
	}

	@Override
	public Map<String, String> getVariables() {
		// All three collects fill this one map because each toMap supplier returns it, so keys
		// come in order activeUser, currentSessionId, then plain names mapped to addresses; a
		// duplicate key keeps the entry already present.
		Map<String, String> variables = new LinkedHashMap<>();
		instanceStore.getInstances().stream()
		.collect(Collectors.toMap(
				instance -> instance.getName() + "." + V_ACTIVE_USER, 
				instance -> "Active username and password of the Integrate instance", 
				(u,v) -> u, 
				() -> variables));
		instanceStore.getInstances().stream()
		.collect(Collectors.toMap(
				instance -> instance.getName() + "." + V_CURRENT_SESSION_ID, 
				instance -> "Current session id of the Integrate instance", 
				(u,v) -> u, 
				() -> variables));
		
		return instanceStore.getInstances().stream()
		.collect(Collectors.toMap(
				IntegrateInstance::getName, 
				IntegrateInstance::getAddress, 
				(u,v) -> u, 
				() -> variables));
	}
}
