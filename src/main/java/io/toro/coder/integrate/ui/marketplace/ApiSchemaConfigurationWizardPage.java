/*
 * Configuration page for API schema items: a three-column grid with the install-as-new-package
 * checkbox shown, followed by a location text field and a Browse button. Browse fills the text
 * from a workspace dialog limited to the wizard's selected instance. validate runs on each text
 * edit and checkbox toggle. It disables the location row when a new package is chosen and
 * otherwise reports blank or out-of-code-folder locations. getInstallConfig turns the location
 * into a destination package and path.
 */
package io.toro.coder.integrate.ui.marketplace;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.marketplace.ApiSchemaInstallConfig;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.core.market.MarketItem;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ApiSchemaConfigurationWizardPage extends AbstractMarketItemConfigurationWizardPage {

    private Label locationLbl;
    private Text locationText;
    private Button browseBtn;

    protected ApiSchemaConfigurationWizardPage(MarketItem marketItem) {
        super(marketItem);
        setDescription("Enter a location");
        setShowInstallAsNewPackage(true);
        // Three columns hold the label, text and Browse button, which makes the checkbox row span
        // 2.
        setNumColumns(3);
    }

    @Override
    protected void createPageControls(Composite parent) {
        locationLbl = (Label) LabelBuilder.newLabel(parent, "Location:").build();
        locationText = (Text) TextBuilder.newText(parent, SWT.BORDER)
                .modifyListener(e -> validate())
                .layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
                        .create())
                .build();
        browseBtn = (Button) ButtonBuilder.newButton(parent, "Browse...")
                .selectionListener(SelectionListener.widgetSelectedAdapter(c -> selectWorkspaceLocation(true)
                        .ifPresent(locationText::setText)))
                .build();
        // The first validate runs here, after the fields exist, so an empty location shows its
        // error as soon as the page opens.
        validate();
    }

    @Override
    protected void setFocus() {
        // Focus is deferred through asyncExec so it applies after the page has been shown.
        getContainer().getShell().getDisplay().asyncExec(() -> locationText.setFocus());
    }

    @Override
    public InstallConfig getInstallConfig() {
        // These defaults are used as they are when installing as a new package: an empty package
        // name and "/code".
        String destinationPackage = "";
        String destinationPath = "/code";
        if (!isInstallAsNewPackage()) {
            final Path path = new Path(locationText.getText());
            destinationPackage = CoderResourceUtil.getIntegratePackageName(path);
            // Only a package-folder path replaces the default path. A location accepted by
            // isCodePath alone keeps "/code" while still supplying its package name.
            if (CoderResourceUtil.isCodePackageFolderPath(path)) {
                destinationPath = CoderResourceUtil.getPathFromIntegratePackage(path).toString();
            }
        }
        return ApiSchemaInstallConfig.create(destinationPackage, destinationPath);
    }

    @Override
    protected void validate() {
        setErrorMessage(null);

        // Location checks apply only when the location is in use: blank is reported first, then a
        // path that is neither a code package folder nor a code path.
        boolean locationEnabled = !isInstallAsNewPackage();
        if (locationEnabled) {
            final String location = locationText.getText();
            final Path path = new Path(location);
            if (StringUtils.isBlank(location)) {
                setErrorMessage("Location cannot be blank");
            } else if (!CoderResourceUtil.isCodePackageFolderPath(path)
                    && !CoderResourceUtil.isCodePath(path)) {
                setErrorMessage("Location must be inside an Integrate package code folder");
            }
        }

        if (!locationEnabled) {
            setDescription("");
        } else {
            setDescription("Enter a location");
        }

        // The label, text and Browse button are enabled or disabled together, following the
        // checkbox.
        locationLbl.setEnabled(locationEnabled);
        locationText.setEnabled(locationEnabled);
        browseBtn.setEnabled(locationEnabled);
    }

}
