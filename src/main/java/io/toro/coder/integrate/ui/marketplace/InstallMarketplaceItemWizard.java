/*
 * Wizard that collects one install configuration per selected market item. The details page comes
 * first, followed by one configuration page for each API schema or script item. Integrate packages
 * get no page of their own. On finish, package items take a config built from the dependencies
 * checkbox, and each configuration page then adds its own item's config. Callers read the
 * resulting map through getInstallConfigurations after the wizard finishes.
 */
package io.toro.coder.integrate.ui.marketplace;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.wizard.AbstractCoderWizard;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.IntegratePackageInstallConfig;
import io.toro.marketplace.core.market.MarketItem;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;

public class InstallMarketplaceItemWizard extends AbstractCoderWizard {

    private List<MarketItem> marketItems;
    /**
     * The LinkedHashMap keeps insertion order: package entries first, then configuration pages in
     * page order. A repeated item key overwrites its earlier entry.
     */
    private Map<MarketItem, InstallConfig> configs;
    private IntegrateInstance integrateInstance;
    private InstallMarketItemDetailsWizardPage installPage;

    public InstallMarketplaceItemWizard(List<MarketItem> marketItems, IntegrateInstance integrateInstance) {
        super("Install TORO Marketplace Items", CoderUIPlugin.getImageDescriptor(Images.MARKETPLACE_WIZARD));
        this.integrateInstance = integrateInstance;
        this.marketItems = marketItems;
        configs = new LinkedHashMap<>();
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        super.init(workbench, selection);
        // After the base init, the constructor's instance is handed to the base wizard. Pages read
        // it back through getCoderWizard().getIntegrateInstance().
        setIntegrateInstance(integrateInstance);
    }

    @Override
    public void addPages() {
        // The details page is kept in a field so performFinish can read its dependencies checkbox.
        addPage(installPage = new InstallMarketItemDetailsWizardPage(marketItems));

        for (MarketItem marketItem : marketItems) {
            switch (marketItem.type()) {
            case INTEGRATE_PACKAGE:
                // don't add a page
                break;
            case API_SCHEMA:
                addPage(new ApiSchemaConfigurationWizardPage(marketItem));
                break;
            case SCRIPT:
                addPage(new ScriptConfigurationWizardPage(marketItem));
                break;
            // Other types get no page and, in performFinish, no config entry.
            default:
                break;
            }
        }
    }

    @Override
    public boolean performFinish() {
        for (MarketItem marketItem : marketItems) {
            switch (marketItem.type()) {
            case INTEGRATE_PACKAGE:
                configs.put(marketItem,
                        IntegratePackageInstallConfig.create(installPage.isInstallDependencies()));
                break;
            default:
                break;
            }
        }
        // Each configuration page adds its config, keyed by the item it was built for.
        for (IWizardPage page : getPages()) {
            if (page instanceof AbstractMarketItemConfigurationWizardPage) {
                AbstractMarketItemConfigurationWizardPage marketItemPage = (AbstractMarketItemConfigurationWizardPage) page;
                configs.put(marketItemPage.getMarketItem(), marketItemPage.getInstallConfig());
            }
        }
        // Always returns true, so finishing never stays on the wizard.
        return true;
    }

    public Map<MarketItem, InstallConfig> getInstallConfigurations() {
        return configs;
    }

}
