/*
 * Configuration page for script items: a two-column grid with the install-as-new-package row
 * excluded and a read-only combo of the selected instance's packages, where the "core" package is
 * filtered out. The first visible package is preselected. validate requires a selection, and
 * getInstallConfig returns the selected package's name as the destination.
 */
package io.toro.coder.integrate.ui.marketplace;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.ScriptInstallConfig;
import io.toro.marketplace.core.market.MarketItem;

import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ScriptConfigurationWizardPage extends AbstractMarketItemConfigurationWizardPage {

    private ComboViewer locationCombo;

    protected ScriptConfigurationWizardPage(MarketItem marketItem) {
        super(marketItem);
        setDescription("Select a location");
        setShowInstallAsNewPackage(false);
        // Two columns hold the label and the combo.
        setNumColumns(2);
    }

    @Override
    protected void createPageControls(Composite parent) {
        LabelBuilder.newLabel(parent, "Location:").build();
        locationCombo = new ComboViewer(parent, SWT.READ_ONLY);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(locationCombo.getControl());
        locationCombo.addSelectionChangedListener(e -> validate());
        locationCombo.setContentProvider(ArrayContentProvider.getInstance());
        locationCombo.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                // The elements are the IFolder packages from getIntegratePackages, so the cast to
                // IResource holds for every entry.
                return ((IResource) element).getName();
            }
        });

        // hides the "core" package from the choices
        final ViewerFilter scriptFilter = new ViewerFilter() {

            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                final IResource pkg = (IResource) element;
                return !pkg.getName().equals("core");
            }

        };

        locationCombo.setFilters(new ViewerFilter[]{scriptFilter});
        // Without an integrate instance the combo gets no input, so it stays empty and validate
        // reports a missing location.
        getCoderWizard().getIntegrateInstance().ifPresent(instance -> {
            final List<IFolder> packages = CoderResourceUtil
                    .getIntegratePackages(instance.getName());
            locationCombo.setInput(packages);
            // The first package listed (the filter hides core) is preselected. An empty list
            // leaves the combo with no selection.
            if (locationCombo.getElementAt(0) != null) {
                locationCombo.setSelection(new StructuredSelection(locationCombo.getElementAt(0)));
            }
        });

        // Runs after the preselection, so an instance with packages starts with no error.
        validate();
    }

    @Override
    protected void setFocus() {
        getContainer().getShell().getDisplay().asyncExec(() -> locationCombo.getCombo().setFocus());
    }

    @Override
    public InstallConfig getInstallConfig() {
        String destinationPackage = "";
        if (!isInstallAsNewPackage()) {
            // An empty selection, or one that is not an IResource, leaves the destination package
            // as the empty string.
            final Object selection = locationCombo.getStructuredSelection().getFirstElement();
            if (selection instanceof IResource) {
                destinationPackage = ((IResource) selection).getName();
            }
        }
        return ScriptInstallConfig.create(destinationPackage);
    }

    @Override
    protected void validate() {
        setErrorMessage(null);

        // Only an empty combo selection is checked, and the checkbox is not consulted.
        if (locationCombo.getSelection().isEmpty()) {
            setErrorMessage("Location must be selected");
        }
    }

}
