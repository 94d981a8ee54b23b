/*
 * Lets the user enter a name, an address, an HTTPS flag and optional credentials for a deployment
 * target, and builds a new DeploymentTarget from them when Save is pressed. The static configure
 * and newDeploymentTarget entry points open it in edit or create mode; a null deploymentTarget
 * field means create mode, and only create mode checks the name against existingDeploymentTargets.
 * Control listeners keep the HTTPS checkbox and the address scheme in step, and they show or hide
 * the credential type selector and the basic or OAuth2 fields by excluding them from the grid
 * layout. Every edit reruns validate, whose error message enables or disables Save through the
 * overridden setErrorMessage.
 */
package io.toro.coder.integrate.ui.deployment;

import static org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter;

import io.toro.coder.core.util.URIUtil;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential;
import io.toro.coder.integrate.api.deployment.DeploymentTargetCredential.CredentialType;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.util.GridUtil;
import io.toro.integrate.core.deployment.RemoteServer;
import io.toro.integrate.core.ipackage.deployment.AccessTokenCredential;
import io.toro.integrate.core.ipackage.deployment.BasicCredential;
import io.toro.integrate.core.ipackage.deployment.OAuth2Credential;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for configuring a {@link DeploymentTarget}.
 */
public class ConfigureDeploymentTargetDialog extends TitleAreaDialog {

    /**
     * Address of the Integrate instance; validate rejects a target address equal to it, or a local
     * target address when this one is not local.
     */
    private URI deployerUri;
    /**
     * Null while creating a new target; when editing, it holds the target being changed until
     * okPressed replaces it with one built from the inputs.
     */
    private DeploymentTarget deploymentTarget;
    /**
     * Names already taken; consulted only in create mode.
     */
    private Set<String> existingDeploymentTargets;

    private Text nameText;
    private Text addressText;
    private Button secureBtn;
    private Button saveCredentialsBtn;
    private Label credentialTypeLabel;
    private ComboViewer credentialTypeViewer;
    private Label usernameLabel;
    private Text usernameText;
    private Label passwordLabel;
    private Text passwordText;
    private Label accessTokenLabel;
    private Text accessTokenText;

    /**
     * Set by the static entry points before open, and read in createDialogArea for the title area.
     */
    private String title;

    /**
     * Private, so the dialog is opened only through configure or newDeploymentTarget, which set
     * the title first.
     */
    private ConfigureDeploymentTargetDialog(Shell parentShell, URI deployerUri, Set<String> existingDeploymentTargets,
            DeploymentTarget deploymentTarget) {
        super(parentShell);
        this.deployerUri = Objects.requireNonNull(deployerUri, "null deployerUri");
        this.existingDeploymentTargets = Objects.requireNonNull(existingDeploymentTargets, "null existingDeploymentTargets");
        this.deploymentTarget = deploymentTarget;
        setHelpAvailable(false);
    }

    /**
     * Show the configure dialog.
     * 
     * @param parentShell
     * @param deployerUri
     * @param existingDeploymentTargets
     * @param deploymentTarget
     * @return
     */
    public static Optional<DeploymentTarget> configure(Shell parentShell, URI deployerUri, Set<String> existingDeploymentTargets,
            DeploymentTarget deploymentTarget) {
        // Edit mode requires a target; passing it here fills the fields and turns off the
        // duplicate-name check.
        ConfigureDeploymentTargetDialog dlg = new ConfigureDeploymentTargetDialog(parentShell, deployerUri,
                existingDeploymentTargets, Objects.requireNonNull(deploymentTarget, "null deploymentTarget"));
        dlg.title = "Edit Deployment Target";
        // open blocks until the dialog closes; Cancel or closing the window returns empty.
        if (dlg.open() == Window.OK) {
            return Optional.ofNullable(dlg.getDeploymentTarget());
        }
        return Optional.empty();
    }

    /**
     * Show the new dialog.
     * 
     * @param parentShell
     * @param deployerUri
     * @param existingDeploymentTargets
     * @return
     */
    public static Optional<DeploymentTarget> newDeploymentTarget(Shell parentShell, URI deployerUri,
            Set<String> existingDeploymentTargets) {
        // A null target puts the dialog in create mode, with basic auth preselected and the
        // duplicate-name check active.
        ConfigureDeploymentTargetDialog dlg = new ConfigureDeploymentTargetDialog(parentShell, deployerUri,
                existingDeploymentTargets, null);
        dlg.title = "Add Deployment Target";
        if (dlg.open() == Window.OK) {
            return Optional.ofNullable(dlg.getDeploymentTarget());
        }
        return Optional.empty();
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        setTitle(title);
        setTitleImage(CoderUIPlugin.getImage(Images.DEPLOYMENT_TARGET_WIZARD));

        // Wraps the standard dialog area in a two-column grid, with each label in the first column
        // and its input in the second.
        Composite area = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(area);
        GridLayoutFactory.swtDefaults().numColumns(2).applyTo(area);

        // Name
        LabelBuilder.newLabel(area, SWT.NONE, "Name:").build();
        nameText = TextBuilder.newText(area, SWT.BORDER)
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create()).build();

        // Address
        LabelBuilder.newLabel(area, SWT.NONE, "Address:").build();
        // detectSecure is attached when the text is built, so the programmatic setText further
        // down also runs it.
        addressText = TextBuilder.newText(area, SWT.BORDER).modifyListener((e) -> detectSecure())
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create()).build();
        addressText.setMessage("host:port");

        // Https/Http
        LabelBuilder.newLabel(area, SWT.NONE, "Secure:").toolTipText("Use HTTPS").build();
        // Toggling rewrites any scheme already typed in the address so that it matches the
        // checkbox.
        secureBtn = ButtonBuilder.newButton(area, SWT.CHECK)
                .selectionListener(widgetSelectedAdapter((e) -> replaceAddressScheme())).build();
        GridDataFactory.swtDefaults().applyTo(secureBtn);

        // Save Credentials
        LabelBuilder.newLabel(area, SWT.NONE, "Save Credentials:").toolTipText("Save Credentials to local storage").build();
        // SWT runs listeners in the order they were added, so this one runs before those added by
        // the credential control builders and before the validate listener; the layout changes
        // therefore happen before validation.
        saveCredentialsBtn = ButtonBuilder.newButton(area, SWT.CHECK)
                .selectionListener(
                        widgetSelectedAdapter((e) -> setSaveCredentials(saveCredentialsBtn.getSelection())))
                .layoutData(GridDataFactory.swtDefaults().create()).build();
        GridDataFactory.swtDefaults().applyTo(saveCredentialsBtn);

        // Credential Selector
        credentialTypeLabel = LabelBuilder.newLabel(area, SWT.BORDER, "Credentials:")
                .layoutData(GridDataFactory.swtDefaults().exclude(true).create()).build();

        // Hidden by default like its label; both appear only while Save Credentials is checked.
        credentialTypeViewer = new ComboViewer(area, SWT.READ_ONLY);
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).exclude(true)
                .applyTo(credentialTypeViewer.getCombo());
        // Hidden too, not only left out of the layout, so it is not drawn over the first row.
        setSaveCredentials(false);
        credentialTypeViewer.setLabelProvider(new DeploymentTargetCredentialLabelProvider());
        credentialTypeViewer.setContentProvider(ArrayContentProvider.getInstance());
        // UNKNOWN is left out, so only BASIC and OAUTH2 can be chosen, which are the only cases
        // the switches in okPressed and validate handle.
        credentialTypeViewer
                .setInput(EnumSet.complementOf(EnumSet.of(DeploymentTargetCredential.CredentialType.UNKNOWN)));

        // Built after the viewer because each builder adds viewer and checkbox listeners that
        // reveal its own fields; those listeners must exist before the initial selection below so
        // that this selection shows the right fields.
        createBasicAuthControls(area);
        createOAuth2Controls(area);

        // Init the controls
        if (deploymentTarget != null) {
            RemoteServer remoteServer = deploymentTarget.getRemoteServer();
            nameText.setText(remoteServer.name());
            addressText.setText(remoteServer.uri().toString().replaceFirst("^https?:\\/\\/", ""));
            secureBtn.setSelection("https".equals(remoteServer.uri().getScheme()));
        }

        if (deploymentTarget != null && deploymentTarget.getCredential() != null) {
            // Setting a checkbox programmatically fires no selection event, so the selector is
            // revealed by calling setSaveCredentials directly.
            saveCredentialsBtn.setSelection(true);
            setSaveCredentials(true);

            if (deploymentTarget.getCredential() instanceof BasicCredential) {
                BasicCredential basicCredential = (BasicCredential) deploymentTarget.getCredential();
                usernameText.setText(StringUtils.defaultString(basicCredential.username(), ""));
                passwordText.setText(StringUtils.defaultString(basicCredential.password(), ""));
            } else if (deploymentTarget.getCredential() instanceof OAuth2Credential) {
                String accessToken = ((OAuth2Credential) deploymentTarget.getCredential()).accessToken();
                accessTokenText.setText(StringUtils.defaultString(accessToken, ""));
            }
            // Setting a viewer selection does notify its listeners, and those listeners reveal the
            // basic or OAuth2 fields for the stored credential type.
            credentialTypeViewer.setSelection(new StructuredSelection(deploymentTarget.getCredentialType()));
        } else {
            // When no credential is specified, default to basic auth
            credentialTypeViewer.setSelection(
                    new StructuredSelection(DeploymentTargetCredential.CredentialType.BASIC));
        }

        // Setup control listeners
        nameText.addModifyListener((e) -> validate());
        // Validation listeners are added only after the fields are filled because validate enables
        // the Save button, and the button bar is created after this method returns; the initial
        // fill therefore leaves Save disabled until the first edit.
        addressText.addModifyListener((e) -> validate());

        credentialTypeViewer.addSelectionChangedListener((e) -> validate());
        usernameText.addModifyListener((e) -> validate());
        passwordText.addModifyListener((e) -> validate());
        accessTokenText.addModifyListener((e) -> validate());

        // These run after the earlier selection listeners on the same buttons, so validate sees
        // the rewritten scheme and the fields already shown or hidden.
        secureBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> validate()));
        saveCredentialsBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> validate()));
        return area;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(440, 330);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Save", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        // Save starts disabled, and only validate enables it, through setErrorMessage(null), so an
        // edit is needed before saving, even in edit mode.
        getButton(IDialogConstants.OK_ID).setEnabled(false);
    }

    @Override
    protected void okPressed() {

        // Stays null when Save Credentials is unchecked, which produces a target without a
        // credential.
        AccessTokenCredential credential = null;
        if (isSaveCredentials()) {
            CredentialType type = (CredentialType) credentialTypeViewer.getStructuredSelection().getFirstElement();
            // Only BASIC and OAUTH2 can be selected; any other value leaves the credential null.
            switch (type) {
            case BASIC:
                credential = BasicCredential.create(usernameText.getText(), passwordText.getText());
                break;
            case OAUTH2:
                credential = OAuth2Credential.create(accessTokenText.getText());
                break;
            }
        }

        try {
            URI uri = makeUri(addressText.getText());
            RemoteServer remoteServer = RemoteServer.create(nameText.getText(), uri);
            // In edit mode this replaces the target that was passed in, so getDeploymentTarget
            // returns the new one.
            deploymentTarget = new DeploymentTarget(remoteServer, credential);
        } catch (URISyntaxException e) {
            // This will not happen because validation should have already flagged this
        }
        // super.okPressed closes the dialog with the OK return code that the entry points test.
        super.okPressed();
    }

    @Override
    public void setErrorMessage(String newErrorMessage) {
        super.setErrorMessage(newErrorMessage);
        // Save is enabled exactly when no error message is set, which ties the button to
        // validate's outcome.
        getButton(IDialogConstants.OK_ID).setEnabled(newErrorMessage == null);
    }

    /**
     * @return The {@link DeploymentTarget} that was configured via this dialog
     */
    public DeploymentTarget getDeploymentTarget() {
        return deploymentTarget;
    }

    /**
     * Check whether the HTTPS checkbox is selected
     * 
     * @return
     */
    private boolean isHttps() {
        return secureBtn.getSelection();
    }

    /**
     * Check whether the save credentials checkbox is selected
     * 
     * @return
     */
    private boolean isSaveCredentials() {
        return saveCredentialsBtn.getSelection();
    }

    /**
     * Show/hide the credential type selector.
     * 
     * @param saveCredentials
     */
    private void setSaveCredentials(boolean saveCredentials) {
        // Excluding removes the control from the grid's layout calculation; the parent layout call
        // is what makes the change take effect.
        GridUtil.setExcluded(credentialTypeLabel, !saveCredentials);
        GridUtil.setExcluded(credentialTypeViewer.getControl(), !saveCredentials);
        credentialTypeLabel.getParent().layout();
    }

    /**
     * Set the HTTPS checkbox s selection based the value of the address text box
     */
    private void detectSecure() {
        String address = addressText.getText();
        if (hasScheme(address)) {
            secureBtn.setSelection(address.startsWith("https:/"));
        } else if (deploymentTarget != null) {
            secureBtn.setSelection(deploymentTarget.getRemoteServer().uri().getScheme().equals("https"));
        }
    }

    /**
     * Replace the addresses scheme with the scheme based on the state of the HTTPS checkbox
     */
    private void replaceAddressScheme() {
        String address = addressText.getText();
        // Addresses without a scheme are left alone, because makeUri applies the checkbox when it
        // builds the URI.
        if (hasScheme(address)) {
            int oldCaretPos = addressText.getCaretPosition();
            addressText.setText(address.replaceFirst("https?:/", isHttps() ? "https:/" : "http:/"));
            addressText.setSelection(oldCaretPos);
        }
    }

    /**
     * Build the controls used to enter BasicAuth credentials
     * 
     * @param parent
     */
    private void createBasicAuthControls(Composite parent) {
        /**** Basic Auth ****/

        usernameLabel = LabelBuilder.newLabel(parent, "Username:")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).exclude(true).create()).build();
        usernameText = TextBuilder.newText(parent, SWT.BORDER)
                .layoutData(
                        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).exclude(true).create())
                .build();

        passwordLabel = LabelBuilder.newLabel(parent, "Password:")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).exclude(true).create()).build();
        passwordText = TextBuilder.newText(parent, SWT.BORDER | SWT.PASSWORD)
                .layoutData(
                        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).exclude(true).create())
                .build();

        // The fields show only when BASIC is chosen and credentials are being saved; one listener
        // on each control covers both ways this can change.
        credentialTypeViewer.addSelectionChangedListener((e) -> {
            CredentialType type = (CredentialType) credentialTypeViewer.getStructuredSelection().getFirstElement();
            setShowBasicAuthControls(type == CredentialType.BASIC && isSaveCredentials());
        });
        saveCredentialsBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
            CredentialType type = (CredentialType) credentialTypeViewer.getStructuredSelection().getFirstElement();
            setShowBasicAuthControls(type == CredentialType.BASIC && isSaveCredentials());
        }));
    }

    /**
     * Show the BasicAuth controls
     * 
     * @param show
     */
    private void setShowBasicAuthControls(boolean show) {
        GridUtil.setExcluded(usernameLabel, !show);
        GridUtil.setExcluded(usernameText, !show);
        GridUtil.setExcluded(passwordLabel, !show);
        GridUtil.setExcluded(passwordText, !show);
        // Lays out the shared parent again so the grid rows of the four controls collapse or
        // appear.
        usernameLabel.getParent().layout();
    }

    /**
     * Build the controls used to enter OAuth2 credentials
     * 
     * @param parent
     */
    private void createOAuth2Controls(Composite parent) {
        /**** OAuth2 ****/
        accessTokenLabel = LabelBuilder.newLabel(parent, "Access Token:")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).exclude(true).create()).build();
        accessTokenText = TextBuilder.newText(parent, SWT.BORDER)
                .layoutData(
                        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).exclude(true).create())
                .build();

        // Compared by identity with the enum constant, so an empty selection, which gives null,
        // simply hides the fields.
        credentialTypeViewer.addSelectionChangedListener((e) -> {
            Object type = credentialTypeViewer.getStructuredSelection().getFirstElement();
            setShowOAuth2Controls(type == CredentialType.OAUTH2 && isSaveCredentials());
        });
        saveCredentialsBtn.addSelectionListener(SelectionListener.widgetSelectedAdapter((e) -> {
            Object type = credentialTypeViewer.getStructuredSelection().getFirstElement();
            setShowOAuth2Controls(type == CredentialType.OAUTH2 && isSaveCredentials());
        }));

    }

    /**
     * Show the OAuth2 controls
     * 
     * @param show
     */
    private void setShowOAuth2Controls(boolean show) {
        GridUtil.setExcluded(accessTokenLabel, !show);
        GridUtil.setExcluded(accessTokenText, !show);
        accessTokenLabel.getParent().layout();
    }

    /**
     * Validate the dialog's contents
     */
    private void validate() {

        // Checks run in order and stop at the first failure, so only one message shows at a time.
        if (StringUtils.isBlank(nameText.getText())) {
            setErrorMessage("Name cannot be blank");
            return;
        } else {
            // Check if deployment target doesn't already exist
            if (deploymentTarget == null && existingDeploymentTargets.contains(nameText.getText())) {
                // Applies in create mode only, since deploymentTarget is non-null when editing.
                setErrorMessage("A deployment target with that name already exists");
                return;
            }
        }

        if (StringUtils.isBlank(addressText.getText())) {
            setErrorMessage("Address cannot be blank");
            return;
        } else {
            try {
                // Uses the same conversion as okPressed, so the URI accepted here is the one that
                // gets saved.
                URI addressUri = makeUri(addressText.getText());

                // Check if address is the same as the deployer's address
                if (URIUtil.equals(addressUri, deployerUri)) {
                    setErrorMessage(
                            "Invalid Address. The address cannot be the same as the Integrate instance's address.");
                    return;
                }

                // Check if address is local and the deployer is NOT local
                if (URIUtil.isLocal(addressUri) && !URIUtil.isLocal(deployerUri)) {
                    // The target address may be local only when URIUtil.isLocal also holds for the
                    // deployer address.
                    setErrorMessage("Invalid Address. A local address can only used with a local Integrate instance.");
                    return;
                }
            } catch (URISyntaxException e) {
                // The parser's own message is appended, for example for an address containing a
                // space.
                setErrorMessage("Invalid Address: " + e.getLocalizedMessage());
                return;
            }
        }

        // Credential fields are checked only when they will be saved; text left in hidden fields
        // does not block Save.
        if (isSaveCredentials()) {
            DeploymentTargetCredential.CredentialType credentialType = (DeploymentTargetCredential.CredentialType) credentialTypeViewer
                    .getStructuredSelection().getFirstElement();
            switch (credentialType) {
            case BASIC:
                if (StringUtils.isBlank(usernameText.getText())) {
                    setErrorMessage("Username cannot be blank");
                    return;
                }
                if (StringUtils.isBlank(passwordText.getText())) {
                    setErrorMessage("Password cannot be blank");
                    return;
                }
                break;
            case OAUTH2:
                if (StringUtils.isBlank(accessTokenText.getText())) {
                    setErrorMessage("Access Token cannot be blank");
                    return;
                }
                break;
            }
        }

        // Reached only when every check passes; clearing the message enables Save.
        setErrorMessage(null);
    }

    /**
     * Make create a {@link URI} from the address input checking taking the HTTPS checkbox into account
     * 
     * @param address
     * @return The URI based on the address input
     * @throws URISyntaxException
     */
    private URI makeUri(String address) throws URISyntaxException {
        return hasScheme(address) ? new URI(address)
                : new URI(new StringBuilder(isHttps() ? "https://" : "http://").append(address).toString());
    }

    /**
     * Check if the address start with a HTTP or HTTPS scheme
     * 
     * @param address
     * @return True if the address includes a scheme
     */
    private boolean hasScheme(String address) {
        return address.startsWith("http:/") || address.startsWith("https:/");
    }
}
