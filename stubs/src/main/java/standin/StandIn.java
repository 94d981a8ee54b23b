// Part of the host's stand-in: registers the IDE's services (OSGi, and through ServiceFactory the
// workbench's) and starts the configured Integrate servers and the sign-in service.
package standin;

import java.nio.file.Path;

import org.osgi.framework.BundleContext;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUserManager;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredentialStore;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.integrate.api.http.CoderURIBuilderFactory;
import io.toro.coder.integrate.embedded.EmbeddedIntegrate;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ui.navigator.CoderNavigatorService;

public final class StandIn {
	private StandIn() {
	}

	public static void start(BundleContext context, Path state) {
		new PreferenceDefaults().initializeDefaultPreferences();
		IntegrateUserManager users = new IntegrateUserManager();
		IntegrateInstanceStore store = new IntegrateInstanceStore(users);
		context.registerService(IntegrateUserManager.class, users, null);
		context.registerService(IntegrateInstanceStore.class, store, null);
		context.registerService(IntegrateInstanceManager.class, new IntegrateInstanceManager(store), null);
		context.registerService(CoderHttpService.class, new CoderHttpService(), null);
		context.registerService(CoderURIBuilderFactory.class, CoderURIBuilder::make, null);
		context.registerService(EmbeddedIntegrate.class, new EmbeddedIntegrate(state.resolve("embedded")), null);
		context.registerService(CoderNavigatorService.class, new CoderNavigatorService(), null);
		context.registerService(DeploymentTargetCredentialStore.class, new DeploymentTargetCredentialStore(), null);
		context.registerService(IntegratePackageManager.class, new IntegratePackageManager(), null);
		context.registerService(ObjectMapper.class, new ObjectMapper(), null);
		ServiceCreators.register(context);
		Servers.setDefaultRoot(state.resolve("servers"));
		Servers.startConfigured();
		SignInService.start(System.getProperty("io.toro.marketplace.auth-url"));
	}

	public static void stop() {
		Servers.stopAll();
		SignInService.stop();
	}
}
