/*
 * Shows a resizable dialog that sends one JMS message, either raw text or a file's contents, to a
 * broker destination of a given Integrate instance. The static openers set the destination and its
 * editability before open(), because createDialogArea reads both when it builds the widgets. While
 * the dialog is up, a background job fetches the instance's destinations into a shared list that
 * feeds autocompletion and the Browse picker. Every edit or radio change runs validate(), which
 * turns error decorations on or off and enables OK only when none of the checked inputs has an
 * error. On OK, a send job runs and the dialog closes only if the job reports true.
 */
package io.toro.coder.integrate.ui.jms;

import com.google.common.base.Strings;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.help.HelpUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.help.IntegrateHelpContexts;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.FileBrowseComposite;
import io.toro.coder.ui.control.TextAutoCompleteField;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.broker.BrokerApi;
import io.toro.integrate.core.broker.Destination;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SendJMSMessageDialog extends TrayDialog {

    private static final String ID_SEND_JMS_MESSAGE_DIALOG = "io.toro.coder.ui.dialog.SendJMSMessageDialog";

    private FileBrowseComposite fileBrowseComposite;

    private Text destinationText;

    private Text messageText;

    private Button browseButton;

    private Button rawTextButton;

    private Button fileButton;

    private ControlDecoration destinationTextDecoration;

    private ControlDecoration messageTextDecoration;

    private ControlDecoration fileTextDecoration;

    /**
     * Set by updateControlDecoration whenever a check fails and reset by validate(); a null value
     * after a validation pass means the OK button may be enabled.
     */
    private String errorMessage;

    /**
     * Initial destination text and whether it can be edited; both must be set before open(), since
     * createDialogArea copies them into the text field.
     */
    private String destination;

    private boolean editableDestination;

    /**
     * Filled on the UI thread when the fetch job completes; it is shared with the Browse picker,
     * so the picker lists only what has arrived so far.
     */
    private List<Destination> destinations;

    private FetchDestinationsJob fetchDestinationsJob;

    private IntegrateInstance integrateInstance;

    private IntegrateInstanceManager instanceManager = CoderServiceUtil
            .getBundleService(IntegrateInstanceManager.class);

    /**
     * Extends the job of the same simple name in this package, adding UI updates once the
     * destinations have been fetched.
     */
    private class FetchDestinationsJob extends io.toro.coder.integrate.ui.jms.FetchDestinationsJob {

        public FetchDestinationsJob(IntegrateInstance integrateInstance) {
            super(integrateInstance);
        }

        /**
         * Called when the fetch finishes, which may happen off the UI thread; the widget updates
         * are therefore posted to the display rather than made directly.
         */
        @Override
        public void jobCompleted(IProgressMonitor monitor, List<Destination> jobResult) {
            super.jobCompleted(monitor, jobResult);

            Shell shell = getShell();

            // The fetch can finish after the dialog has closed, which leaves no shell or a
            // disposed one; touching disposed widgets would throw.
            if (shell == null || shell.isDisposed()) {
                return;
            }

            // SWT widgets may only be touched on the UI thread, so the list update, autocompletion
            // and enabling of Browse are queued with asyncExec.
            shell.getDisplay().asyncExec(() -> {
                destinations.addAll(jobResult);

                List<String> proposals = destinations.stream()
                        .map(Destination::qualifiedName)
                        .collect(Collectors.toList());

                // Autocompletion proposals are the qualified names of every destination collected
                // so far.
                TextAutoCompleteField.create(destinationText, proposals);

                // Browse stays disabled from creation until results arrive, so the picker is not
                // opened before the fetch has finished.
                browseButton.setEnabled(true);
            });
        }

    }

    /**
     * Sends either a file or a string; each constructor sets only one of them, and executeJob
     * treats a non-null file as meaning the file was chosen.
     */
    private class SendJMSMessageJob extends FutureCoderJob<Boolean> {

        private String destinationName;

        private File file;

        private String content;

        private CompletableFuture<Void> future;

        public SendJMSMessageJob(String destinationName, File file) {
            this.destinationName = destinationName;
            this.file = file;
        }

        public SendJMSMessageJob(String destinationName, String content) {
            this.destinationName = destinationName;
            this.content = content;
        }

        /**
         * Blocks on the broker's async send so that any failure surfaces as an exception from this
         * job, and true is returned only after the send completes. It throws IllegalStateException
         * when there is no instance or when no API factory can be obtained for it.
         */
        @Override
        public Boolean executeJob(IProgressMonitor monitor) throws Exception {
            Destination destination = Destination.create(destinationName);

            if (integrateInstance != null) {
                Optional<IntegrateApiFactory> integrateApiFactory = instanceManager.getApiFactory(integrateInstance);

                if (integrateApiFactory.isPresent()) {
                    BrokerApi brokerApi = integrateApiFactory.get().getBrokerApi();

                    if (file != null) {
                        // The stream is closed only after future.get() returns, so it stays open
                        // for as long as the asynchronous send may still be reading it.
                        try (FileInputStream inputStream = new FileInputStream(file)) {
                            future = brokerApi.sendObjectAsync(destination, inputStream);
                            future.get();
                        }
                    } else {
                        future = brokerApi.sendStringAsync(destination, content);
                        future.get();
                    }

                    return true;
                } else {
                    throw new IllegalStateException(String.format(
                            "Could not create API factory from the selected Integrate " + "instance '%s'",
                            integrateInstance.getName()));
                }
            }

            throw new IllegalStateException("There is no selected Integrate instance");

        }

    }

    /**
     * Private so that callers go through the static openers, which set the destination fields that
     * createDialogArea needs.
     */
    private SendJMSMessageDialog(Shell parentShell, IntegrateInstance integrateInstance) {
        super(parentShell);
        this.integrateInstance = integrateInstance;
    }

    /**
     * Opens this dialog to allow the entry of a destination name. The destination is
     * editable and there is no selected default.
     * 
     * @param parentShell
     * @param integrateInstance
     */
    public static void sendJMSMessage(Shell parentShell, IntegrateInstance integrateInstance) {
        SendJMSMessageDialog dialog = new SendJMSMessageDialog(parentShell, integrateInstance);
        dialog.setDestination("");
        dialog.setEditableDestination(true);
        dialog.open();
    }

    /**
     * Opens this dialog to allow the entry of a message for a destination. The
     * destination is not editable and the specified destination is selected as the
     * default.
     * 
     * @param parentShell
     * @param integrateInstance
     * @param destination
     *            The selected destination.
     */
    public static void sendJMSMessageToDestination(Shell parentShell, IntegrateInstance integrateInstance,
            String destination) {
        SendJMSMessageDialog dialog = new SendJMSMessageDialog(parentShell, integrateInstance);
        dialog.setDestination(destination);
        dialog.setEditableDestination(false);
        dialog.open();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        parent.getShell().setText("Send JMS Message");
        HelpUtil.setHelp(parent.getShell(), IntegrateHelpContexts.SEND_JMS_MESSAGE_DIALOG);

        Composite composite = (Composite) super.createDialogArea(parent);
        // Three columns: label, input, and Browse button; rows that have no button span the last
        // two columns.
        GridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).applyTo(composite);

        LabelBuilder.newLabel(composite, "Destination:");

        destinationText = TextBuilder.newText(composite).build();
        destinationText.setText(destination);
        destinationText.setEditable(editableDestination);
        destinationTextDecoration = createControlDecoration(destinationText);
        destinationText.addModifyListener((ModifyEvent listener) -> {
            validate();
        });

        browseButton = ButtonBuilder.newButton(composite, "Browse...").enabled(false).build();
        GridDataFactory.swtDefaults().applyTo(browseButton);

        // With a fixed destination, Browse is excluded and the text field spans its column
        // instead, so the row keeps filling all three columns.
        if (!editableDestination) {
            GridUtil.exclude(browseButton);
            GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1)
                    .applyTo(destinationText);
            composite.requestLayout();
        } else {
            GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(destinationText);
        }

        destinations = new ArrayList<Destination>();
        // Started as soon as the area is built so that destinations are usually available before
        // the user clicks Browse or types.
        fetchDestinationsJob = new FetchDestinationsJob(integrateInstance);
        CoderJobRunner.getInstance().runJob("Fetching Destinations", fetchDestinationsJob);

        // The same fetch job object is handed to the UI job runner before the picker opens; the
        // picker then receives the shared destinations list, and a choice replaces the destination
        // text, which triggers validation.
        browseButton.addSelectionListener((ISelectionListener) listener -> {
            CoderUIJobRunner.getInstance().runUIJob("Fetching Destinations", getShell(), fetchDestinationsJob);

            JMSQueuesAndTopicsDialog.getJMSQueueOrTopic(getShell(), destinations).ifPresent(destination -> {
                destinationText.setText(destination.qualifiedName());
            });
        });

        LabelBuilder.newLabel(composite, "Message:").layoutData(GridDataFactory.swtDefaults().create()).build();

        Composite messageSourceComposite = new Composite(composite, SWT.NONE);
        GridDataFactory.swtDefaults().span(2, 1).applyTo(messageSourceComposite);
        GridLayoutFactory.fillDefaults().numColumns(2).applyTo(messageSourceComposite);

        rawTextButton = ButtonBuilder.newButton(messageSourceComposite, SWT.RADIO, "Raw Text").build();
        fileButton = ButtonBuilder.newButton(messageSourceComposite, SWT.RADIO, "File").build();

        LabelBuilder.newLabel(composite);

        messageText = TextBuilder.newTextArea(composite).build();
        GridDataFactory.swtDefaults().span(2, 1).align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(messageText);
        messageTextDecoration = createControlDecoration(messageText);
        messageText.addModifyListener((ModifyEvent listener) -> {
            validate();
        });

        fileBrowseComposite = new FileBrowseComposite(composite, SWT.NONE, getShell());
        // The file chooser starts excluded from the layout because raw text is the default source.
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).exclude(true).applyTo(fileBrowseComposite);
        fileTextDecoration = createControlDecoration(fileBrowseComposite.getTextControl());
        fileBrowseComposite.getTextControl().addModifyListener((ModifyEvent listener) -> {
            validate();
        });

        // Raw text is preselected so that one of the two send branches in okPressed always has a
        // source at start.
        rawTextButton.setSelection(true);
        // A radio change notifies both the button being deselected and the one being selected, so
        // the layout swap runs only in the handler whose button is now selected. The hidden
        // source's decoration is cleared so that a stale error is not left on a control that is no
        // longer shown.
        rawTextButton.addSelectionListener((ISelectionListener) listener -> {
            if (rawTextButton.getSelection()) {
                GridUtil.exclude(fileBrowseComposite);
                GridUtil.include(messageText);
                updateControlDecoration(fileTextDecoration, null);
                validate();
                messageText.setFocus();
                composite.requestLayout();
            }
            validate();
        });

        fileButton.addSelectionListener((ISelectionListener) listener -> {
            if (fileButton.getSelection()) {
                GridUtil.exclude(messageText);
                GridUtil.include(fileBrowseComposite);
                updateControlDecoration(messageTextDecoration, null);
                validate();
                fileBrowseComposite.getTextControl().setFocus();
                composite.requestLayout();
            }
            validate();
        });

        // With a fixed destination the only thing left to enter is the message, so focus goes
        // straight to it.
        if (!editableDestination) {
            messageText.setFocus();
        }

        return parent;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);

        // Initial validation runs here, after the superclass has created the OK button, because
        // validate() enables or disables that button.
        validate();
    }

    @Override
    protected void okPressed() {
        // Nothing happens for a blank destination, or when neither radio is selected, because job
        // stays null.
        if (!Strings.isNullOrEmpty(destinationText.getText())) {
            SendJMSMessageJob job = null;

            if (rawTextButton.getSelection()) {
                job = new SendJMSMessageJob(destinationText.getText(), messageText.getText());
            } else if (fileButton.getSelection()) {
                File file = fileBrowseComposite.getFile();
                job = new SendJMSMessageJob(destinationText.getText(), file);
            }

            if (job != null) {
                // The result is read immediately afterwards. The dialog closes only on a true
                // result, so after a failed or cancelled send (no result) the user can correct the
                // input and retry.
                CoderUIJobRunner.getInstance().runUIJob("Sending JMS Message", getShell(), job, true);

                if (Boolean.TRUE.equals(job.getResult())) {
                    super.okPressed();
                }
            }
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        IDialogSettings settings = CoderUIPlugin.getInstance().getDialogSettings()
                .getSection(ID_SEND_JMS_MESSAGE_DIALOG);

        if (settings == null) {
            settings = CoderUIPlugin.getInstance().getDialogSettings()
                    .addNewSection(ID_SEND_JMS_MESSAGE_DIALOG);
            settings.put("DIALOG_WIDTH", 600);
            settings.put("DIALOG_HEIGHT", 250);
        }

        return settings;
    }

    @Override
    public boolean close() {
        // Cancels the fetch so it can stop after the dialog goes away; jobCompleted also checks
        // the shell for a fetch that finishes anyway.
        if (fetchDestinationsJob != null) {
            fetchDestinationsJob.setCanceled(true);
        }

        return super.close();
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setEditableDestination(boolean editableDestination) {
        this.editableDestination = editableDestination;
    }

    /**
     * Clears the shared error and then validates the destination plus only the active message
     * source, each of which may set errorMessage. Example: a blank message with raw text selected
     * leaves "Message cannot be blank" set, so OK is disabled.
     */
    private void validate() {
        errorMessage = null;
        validateDestinationText();

        if (rawTextButton.getSelection()) {
            validateMessageText();
        } else if (fileButton.getSelection()) {
            validateFileText();
        }

        getButton(IDialogConstants.OK_ID).setEnabled(errorMessage == null);
    }

    private void validateDestinationText() {
        String errorMessage = null;

        if (StringUtils.isBlank(destinationText.getText())) {
            errorMessage = "Destination cannot be blank";
        } else if (!(destinationText.getText().startsWith("queue://")
                || destinationText.getText().startsWith("topic://"))) {
            errorMessage = "Invalid destination";
        }

        updateControlDecoration(destinationTextDecoration, errorMessage);
    }

    private void validateMessageText() {
        String errorMessage = null;

        if (StringUtils.isBlank(messageText.getText())) {
            errorMessage = "Message cannot be blank";
        }

        updateControlDecoration(messageTextDecoration, errorMessage);
    }

    private void validateFileText() {
        String errorMessage = null;

        // A blank path fails before the file check runs; otherwise the chooser's own isValidFile
        // decides.
        if (StringUtils.isBlank(fileBrowseComposite.getText()) || !fileBrowseComposite.isValidFile()) {
            errorMessage = "Not a valid file";
        }

        updateControlDecoration(fileTextDecoration, errorMessage);
    }

    private ControlDecoration createControlDecoration(Control control) {
        ControlDecoration decorator = new ControlDecoration(control, SWT.TOP | SWT.LEFT);
        decorator.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));
        decorator.hide();

        return decorator;
    }

    /**
     * Shows the error as the decoration's hover text and records it for validate(); a null message
     * hides the decoration but leaves any error already recorded in this pass unchanged.
     */
    private void updateControlDecoration(ControlDecoration decoration, String errorMessage) {
        if (errorMessage != null) {
            decoration.setDescriptionText(errorMessage);
            decoration.show();
            this.errorMessage = errorMessage;
        } else {
            decoration.setDescriptionText(null);
            decoration.hide();
        }
    }

}
