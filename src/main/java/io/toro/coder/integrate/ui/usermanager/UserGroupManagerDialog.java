/*
 * A resizable dialog hosts a user and group editor block for one IntegrateInstance inside a
 * managed form, adds a Save button that the block then controls, and stores its size in the
 * plugin's dialog settings. JFace builds the dialog area before the button bar, so userGroupBlock
 * exists when the Save button is wired to it. The default tab index must be set before the dialog
 * opens, because createDialogArea copies it into the block. After construction, a deferred step
 * either selects the given user or opens a new user or group form.
 */
package io.toro.coder.integrate.ui.usermanager;

import io.toro.coder.help.HelpUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.ui.help.IntegrateHelpContexts;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.util.ISelectionListener;

import java.util.Objects;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class UserGroupManagerDialog extends TrayDialog {

	private IntegrateInstance integrateInstance;
	private UserGroupMasterDetailsBlock userGroupBlock;
	private String ID_USER_GROUP_MANAGER_DIALOG = "io.toro.coder.ui.usermanager.UserGroupManagerDialog";
	/**
	 * Offset from CLIENT_ID so the Save button's ID cannot clash with the standard OK and Cancel
	 * IDs.
	 */
	private static final int SAVE_ID = IDialogConstants.CLIENT_ID + 1;

	private int defaultTabIndex = -1;

	private UserWrapper defaultSelectedUser;

	public UserGroupManagerDialog(Shell parentShell, IntegrateInstance integrateInstance) {
		this(parentShell, integrateInstance, null);
	}

	public UserGroupManagerDialog(Shell parentShell, IntegrateInstance integrateInstance,
			UserWrapper defaultSelectedUser) {
		super(parentShell);
		// Fails at construction rather than later, when the block is built from this instance.
		this.integrateInstance = Objects.requireNonNull(integrateInstance, "null integrateInstance");
		this.defaultSelectedUser = defaultSelectedUser;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite component = (Composite) super.createDialogArea(parent);

		GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(component);
		parent.getShell().setText("Users & Groups");
		HelpUtil.setHelp(parent.getShell(), IntegrateHelpContexts.USER_GROUP_MANAGER_DIALOG);

		// use management form for toolkit
		ManagedForm managedForm = new ManagedForm(component);

		ScrolledForm scrolledForm = managedForm.getForm();
		GridDataFactory.swtDefaults().grab(true, true).align(GridData.FILL, GridData.FILL).applyTo(scrolledForm);

		userGroupBlock = new UserGroupMasterDetailsBlock(integrateInstance);
		userGroupBlock.setDefaultTabIndex(defaultTabIndex);

		userGroupBlock.createContent(managedForm);

		// asyncExec runs after the current event finishes, so the selection or form switch acts on
		// a fully created and laid-out dialog.
		getShell().getDisplay().asyncExec(() -> {
			// select the given user, or open the new user/group form
			if (defaultTabIndex == UserGroupMasterDetailsBlock.USERS_TAB_INDEX) {
				if (defaultSelectedUser != null)
					userGroupBlock.selectUser(defaultSelectedUser);
				else
					userGroupBlock.showNewUserForm();
			} else if (defaultTabIndex == UserGroupMasterDetailsBlock.GROUPS_TAB_INDEX) {
				userGroupBlock.showNewGroupForm();
			}
		});

		return component;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);

		Button saveButton = createButton(parent, SAVE_ID, "Save", false);
		saveButton.addSelectionListener((ISelectionListener) e -> userGroupBlock.saveChanges());
		// Starts disabled; once the block holds the button, it decides when saving is allowed.
		saveButton.setEnabled(false);

		userGroupBlock.setSaveButton(saveButton);
	}

	@Override
	protected void okPressed() {
		if (userGroupBlock.isDirty()) {
			// Saves only when the prompt returns button index 0; any other answer discards the
			// edits, because the dialog closes either way.
			if (userGroupBlock.saveDialog(getShell(), false) == 0) {
				userGroupBlock.saveChanges();
			}
		}

		super.okPressed();
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {

		IDialogSettings settings = CoderUIPlugin.getInstance().getDialogSettings()
				.getSection(ID_USER_GROUP_MANAGER_DIALOG);

		// On first use the section is seeded at 1000 by 750 under the width and height keys the
		// base Dialog reads, and later opens reuse the stored bounds.
		if (settings == null) {
			settings = CoderUIPlugin.getInstance().getDialogSettings().addNewSection(ID_USER_GROUP_MANAGER_DIALOG);
			settings.put("DIALOG_WIDTH", 1000);
			settings.put("DIALOG_HEIGHT", 750);
		}

		return settings;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * USERS_TAB_INDEX selects the user or opens the new user form, and GROUPS_TAB_INDEX opens the
	 * new group form.
	 */
	public void setDefaultTabIndex(int defaultTabIndex) {
		this.defaultTabIndex = defaultTabIndex;
	}

}
