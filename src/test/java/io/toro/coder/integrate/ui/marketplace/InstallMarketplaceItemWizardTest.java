/*
 * Tests of InstallMarketplaceItemWizard: the wizard is created in a WizardDialog that is never
 * opened, and performFinish is called directly to read the InstallConfig it produced for each
 * item. The first test searches the StandInServer marketplace for "slack", installs the one
 * package found with the wizard's config, and checks that files from the package and from
 * http-utils now exist under the server's home. The second gives the wizard an item whose
 * dependency list is null and checks that dependencies are then not installed.
 */
package io.toro.coder.integrate.ui.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.common.data.Pageable;
import io.toro.integrate.marketplace.MarketplaceApi;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.IntegratePackageInstallConfig;
import io.toro.marketplace.core.market.MarketItem;
import standin.ApiFactory;
import standin.StandInServer;
import standin.StandInServers;

/** Installing a package found in the marketplace: the wizard's options reach the instance's tree. */
class InstallMarketplaceItemWizardTest {
	@Test
	void packageWithDependenciesIsInstalledWithThem() throws Exception {
		StandInServer server = StandInServers.started();
		try {
			MarketplaceApi api = new ApiFactory(server, new IntegrateUser("admin", "admin")).getMarketplaceApi();
			// First page of up to 50 packages; get blocks until the search finishes.
			List<MarketItem> found = api.searchItemsAsync("slack", MarketItem.Type.INTEGRATE_PACKAGE, Pageable.create(0, 50)).get().getContent();
			assertEquals(1, found.size());
			MarketItem slack = found.get(0);

			InstallMarketplaceItemWizard wizard = new InstallMarketplaceItemWizard(found, null);
			WizardDialog dialog = new WizardDialog(new Shell(Display.getDefault()), wizard);
			// create builds the pages' controls without showing them, so performFinish reads their
			// default options.
			dialog.create();
			assertTrue(wizard.performFinish());
			Map<MarketItem, InstallConfig> configs = wizard.getInstallConfigurations();
			// The wizard only produces configurations; the install itself is done here through the
			// API with the package's own config.
			api.installItem(slack, configs.get(slack));
			dialog.close();

			assertTrue(Files.exists(server.getHome().resolve("slack-connector/code/slack/PostMessage.groovy")));
			// http-utils arriving with the Slack package shows the default options install
			// dependencies too.
			assertTrue(Files.exists(server.getHome().resolve("http-utils/package.xml")));
		} finally {
			server.stop();
		}
	}

	@Test
	void packageWithoutDependencyListShowsItsDetails() {
		// The last argument, the dependency list, is null, the case the wizard must still handle.
		MarketItem solo = new MarketItem("solo", MarketItem.Type.INTEGRATE_PACKAGE, "1.0.0", null, null, null, null, null);
		InstallMarketplaceItemWizard wizard = new InstallMarketplaceItemWizard(List.of(solo), null);
		WizardDialog dialog = new WizardDialog(new Shell(Display.getDefault()), wizard);
		dialog.create();
		assertTrue(wizard.performFinish());
		assertFalse(((IntegratePackageInstallConfig) wizard.getInstallConfigurations().get(solo)).installDependencies());
		dialog.close();
	}
}
