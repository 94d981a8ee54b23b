/*
 * Base for the marketplace item configuration pages: it builds a grid composite whose column count
 * comes from setNumColumns, adds an optional "Install as New Package" label and checkbox row, and
 * then hands the composite to the subclass's createPageControls. Subclasses call setNumColumns and
 * setShowInstallAsNewPackage in their constructors because createPage reads both values only once,
 * when it builds the layout and decides whether to exclude the checkbox row. Each checkbox toggle
 * calls validate, which subclasses override. selectWorkspaceLocation is a shared helper that opens
 * a workspace browse dialog limited to code folders and returns the chosen path.
 */
package io.toro.coder.integrate.ui.marketplace;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.ui.resource.BrowseWorkspaceDialog;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.core.market.MarketItem;

import java.util.Objects;
import java.util.Optional;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public abstract class AbstractMarketItemConfigurationWizardPage extends AbstractCoderWizardPage {

    /**
     * Read by createPage for the grid layout and for the checkbox span, so it has to be set before
     * the page control is created.
     */
    private int numColumns;
    private boolean showInstallAsNewPackage;
    private Button installAsPackageBtn;

    protected MarketItem marketItem;

    protected AbstractMarketItemConfigurationWizardPage(MarketItem marketItem) {
        super("Configure " + marketItem.name(), "Configure " + marketItem.name(), null);
        this.marketItem = marketItem;
    }

    protected Composite createPage(Composite parent) {
        final Composite composite = (Composite) CompositeBuilder.newComposite(parent, SWT.NONE)
                .layout(GridLayoutFactory.fillDefaults().numColumns(getNumColumns()).create())
                .build();

        final Label installAsPackageLbl = (Label) LabelBuilder.newLabel(composite, "Install as New Package:")
                .toolTipText("Install the item as a new Integrate Package")
                .layoutData(GridDataFactory.swtDefaults().create())
                .build();
        // The checkbox spans the rest of the row after its label: with 3 columns Math.max(1, 3 -
        // 1) gives a span of 2, and with 0 or 1 columns the span stays at 1.
        installAsPackageBtn = (Button) ButtonBuilder.newButton(composite, SWT.CHECK)
                .selectionListener((ISelectionListener) e -> validate())
                .layoutData(GridDataFactory.swtDefaults().span(Math.max(1, getNumColumns() - 1), 1)
                        .create())
                .build();
        // A hidden row is only excluded from the layout. The checkbox is still created, so
        // isInstallAsNewPackage keeps working and reports an unchecked box.
        GridUtil.setExcluded(installAsPackageLbl, !showInstallAsNewPackage);
        GridUtil.setExcluded(installAsPackageBtn, !showInstallAsNewPackage);

        createPageControls(composite);
        return composite;
    }

    protected int getNumColumns() {
        return numColumns;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    protected abstract void createPageControls(Composite parent);

    /**
     * Reads the live checkbox, so this is only usable after createPage has run.
     */
    protected boolean isInstallAsNewPackage() {
        return installAsPackageBtn.getSelection();
    }

    public void setShowInstallAsNewPackage(boolean showInstallAsNewPackage) {
        this.showInstallAsNewPackage = showInstallAsNewPackage;
    }

    public MarketItem getMarketItem() {
        return marketItem;
    }

    public abstract InstallConfig getInstallConfig();

    /**
     * The default does nothing. It runs on every checkbox toggle, and subclasses put their own
     * checks and enablement here.
     */
    protected void validate() {}

    /**
     * Select an existing location in Workspace to extract to
     *
     * @return Optional<String> full-path of selected resource
     */
    protected Optional<String> selectWorkspaceLocation(boolean limitToSelectedInstance) {
        final BrowseWorkspaceDialog dlg = new BrowseWorkspaceDialog(getShell());

        // With an integrate instance selected in the wizard, the filter hides every other
        // instance's project. Resources that are not instance projects, and the selected
        // instance's own project, still pass. Without an instance, no filter is added.
        if (limitToSelectedInstance) {
            getCoderWizard().getIntegrateInstance()
                    .ifPresent(instance -> dlg.addFilter(new ViewerFilter() {
                        @Override
                        public boolean select(Viewer viewer, Object parentElement, Object element) {
                            if (element instanceof IResource) {
                                IResource resource = (IResource) element;
                                if (CoderResourceUtil.isIntegrateInstanceProject(resource)
                                        && !Objects.equals(instance.getName(), resource.getName())) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    }));
        }
        dlg.setCodeFolderOnly(true);
        dlg.setPackageCreationEnabled(true);
        // Cancel returns empty. OK returns whatever the dialog reports as the selected path, which
        // may itself be empty.
        if (dlg.open() == Window.OK) {
            return dlg.getSelectedResourcePath();
        }
        return Optional.empty();
    }

}
