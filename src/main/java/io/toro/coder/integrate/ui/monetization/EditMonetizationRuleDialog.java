/*
 * Shows the throttling and monetization rules of one project in a resizable dialog that hosts a
 * RuleMasterDetailsBlock inside a managed form. createDialogArea builds the block before
 * createButtonsForButtonBar hands it the Save button, which is the order JFace uses, so rulesBlock
 * is already set when the button is wired. Pressing OK compares the rule built from the details
 * page with the selected rule and offers to save any difference before the dialog closes.
 */
package io.toro.coder.integrate.ui.monetization;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.monitor.Rule;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class EditMonetizationRuleDialog  extends Dialog {
    /**
     * Section name under which the plugin's dialog settings store this dialog's size and position.
     */
    private static final String THROTTLING_AND_MONETIZATION_DIALOG = "io.toro.coder.ui.monetization.MonetizationDialog";

    /**
     * Offset from CLIENT_ID so it does not clash with the OK and Cancel ids; Dialog.buttonPressed
     * ignores this id, and the click is handled by the listener added in setSaveButton.
     */
    private static final int SAVE_ID = IDialogConstants.CLIENT_ID + 1;

    private IProject integrateProject;
    private IntegrateApiFactory factory;
    private RuleMasterDetailsBlock rulesBlock;

    public EditMonetizationRuleDialog(Shell parentShell, IProject integrateProject, IntegrateApiFactory factory) {
        super(parentShell);
        setDefaultImage(CoderUIPlugin.getImage(Images.MONETIZATION));
        this.integrateProject = integrateProject;
        this.factory = factory;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    protected Control createDialogArea(Composite parent) {
        parent.getShell().setText("Throttling & Monetization");
        Composite composite = (Composite) super.createDialogArea(parent);

        GridLayoutFactory.fillDefaults().margins(0, 0).applyTo(composite);
        ManagedForm managedForm = new ManagedForm(composite);
        // The form owns its toolkit and colours; they go with the dialog area.
        composite.addDisposeListener(e -> managedForm.dispose());
        ScrolledForm scrolledForm = managedForm.getForm();

        GridDataFactory.swtDefaults()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .applyTo(scrolledForm);

        // The scrolled form shows scroll bars once the dialog is smaller than 1000 by 700 pixels,
        // rather than squeezing the master and details panes.
        scrolledForm.setMinSize(1000, 700);

        rulesBlock = new RuleMasterDetailsBlock(integrateProject, factory);
        rulesBlock.createContent(managedForm);

        return composite;
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        // Returns the existing section, or adds it the first time, so later openings restore the
        // stored bounds.
        IDialogSettings settings = CoderUIPlugin.getInstance().getDialogSettings().getSection(THROTTLING_AND_MONETIZATION_DIALOG);
        if (settings == null) {
            settings = CoderUIPlugin.getInstance().getDialogSettings().addNewSection(THROTTLING_AND_MONETIZATION_DIALOG);
        }
        return settings;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        Button saveButton = createButton(parent, SAVE_ID, "Save", false);
        rulesBlock.setSaveButton(saveButton);
    }

    @Override
    protected void okPressed() {
        // The rule is built before the check so the question can name the edited rule. A selected
        // rule whose built copy equals the stored one closes at once without asking.
        Rule builtRule = rulesBlock.getDetailsPage().buildRule();
        RuleWrapper selected = rulesBlock.getSelectedRuleWrapper();

        if (selected != null && !rulesBlock.getDetailsPage().hasError()) {
            if ((selected != null && selected.getRule().equals(builtRule))  ) {
                super.okPressed();
                return;
            }
            // proceed with unsaved changes dialog
            String title = "Unsaved Changes";
            String message = String.format("There are unsaved changes with '%s', would you like to save them?", builtRule.name());
            if (MessageDialog.openQuestion(getShell(), title, message)) {
                rulesBlock.saveRule(selected, builtRule);
            }
        }
        // Reached when nothing is selected, when the details page has an error, or after the
        // question was answered; in each case the dialog closes, and a No answer drops the edits.
        super.okPressed();
    }
}
