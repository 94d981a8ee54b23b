/*
 * A resizable dialog that lists groups in a multi-select GroupTableViewer. Pressing OK copies the
 * selection into selectedGroups, and the static helpers open the dialog and return that selection
 * as Group objects or as names. The result is empty when the dialog closes without OK. When built
 * from an instance, the dialog can also show a New... button that opens the user and group manager
 * and then reloads the list.
 */
package io.toro.coder.integrate.ui.usermanager;

import com.google.common.base.Preconditions;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.access.AccessControlApi;
import io.toro.integrate.core.access.Group;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class GroupPermissionDialog extends Dialog {
	/**
	 * The key of the dialog-settings section where this dialog's size is stored.
	 */
	private static final String ID_GROUP_PERMISSION_DIALOG = GroupPermissionDialog.class.getName();
	private GroupTableViewer groupTableViewer;
	private List<Group> selectedGroups;
	private AccessControlApi accessControlApi;
	private IntegrateInstance integrateInstance;
	/**
	 * Set only by the instance constructor, which always needs integrateInstance for the New...
	 * action.
	 */
	private boolean showNewButton = false;
	/**
	 * CLIENT_ID + 1 keeps this id apart from the standard dialog button ids.
	 */
	private static final int NEW_ID = IDialogConstants.CLIENT_ID + 1;

	/**
	 * Here integrateInstance stays null and showNewButton stays false, so the New... button, which
	 * needs the instance, is never created.
	 */
	public GroupPermissionDialog(Shell parentShell, AccessControlApi accessControlApi) {
		super(parentShell);
		this.accessControlApi = accessControlApi;
	}

	public GroupPermissionDialog(Shell parentShell, IntegrateInstance integrateInstance, boolean showNewButton) {
		super(parentShell);
		this.integrateInstance = integrateInstance;
		this.showNewButton = showNewButton;
		IntegrateInstanceManager instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
		Optional<IntegrateApiFactory> factory = instanceManager.getApiFactory(integrateInstance);
		// Throws IllegalArgumentException when the instance gives no API factory.
		Preconditions.checkArgument(factory.isPresent(), "Could not retrieve API factory");
		this.accessControlApi = factory.get().getAccessControlApi();
	}
	
	/**
	 * open blocks until the dialog closes, so the selection is read after that. The Optional is
	 * empty if OK was not pressed.
	 */
	public static Optional<List<Group>> getSelectedGroups(Shell parentShell, AccessControlApi accessControlApi) {
		GroupPermissionDialog groupPermissionDialog = new GroupPermissionDialog(parentShell, accessControlApi);
		groupPermissionDialog.open();
		return Optional.ofNullable(groupPermissionDialog.getSelectedGroups());
	}

	public static Optional<List<String>> getSelectedGroupsAsString(Shell parentShell, AccessControlApi accessControlApi) {
		GroupPermissionDialog groupPermissionDialog = new GroupPermissionDialog(parentShell, accessControlApi);
		groupPermissionDialog.open();
		return Optional.ofNullable(groupPermissionDialog.getSelectedGroupsAsString());
	}
	
	public static Optional<List<String>> getSelectedGroupsAsString(Shell parentShell, IntegrateInstance integrateInstance) {
		GroupPermissionDialog groupPermissionDialog = new GroupPermissionDialog(parentShell, integrateInstance, true);
		groupPermissionDialog.open();
		return Optional.ofNullable(groupPermissionDialog.getSelectedGroupsAsString());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);

		composite.setLayout(new GridLayout());
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);

		// The GroupTableViewer constructor already starts fetching the groups.
		groupTableViewer = new GroupTableViewer(composite, accessControlApi, true);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {

		// Added before the super call, so New... comes before the standard buttons in the bar.
		if (showNewButton) {
			Button newButton = createButton(parent, NEW_ID, "New...", false);

			newButton.addSelectionListener((ISelectionListener) e -> {
				// Opens the manager dialog on the groups tab, then refreshes the list so groups added
				// there show up.
				UserGroupManagerDialog userDialog = new UserGroupManagerDialog(getShell(), integrateInstance);
				userDialog.setDefaultTabIndex(UserGroupMasterDetailsBlock.GROUPS_TAB_INDEX);
				userDialog.open();
				
				groupTableViewer.refresh();
			});
		}
		super.createButtonsForButtonBar(parent);
	}
	
	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		IDialogSettings settings = CoderUIPlugin.getInstance().getDialogSettings().getSection(ID_GROUP_PERMISSION_DIALOG);
		// Created on first use with 500 by 400 as the starting size; the same section is then
		// returned on later openings.
		if (settings == null) {
			settings = CoderUIPlugin.getInstance().getDialogSettings().addNewSection(ID_GROUP_PERMISSION_DIALOG);
			settings.put("DIALOG_WIDTH", 500);
			settings.put("DIALOG_HEIGHT", 400);
		}
		return settings;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select Groups");
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void okPressed() {
		// The selection is read before super.okPressed closes the dialog and disposes the table.
		selectedGroups = groupTableViewer.getSelectedGroups();
		super.okPressed();
	}

	protected List<Group> getSelectedGroups() {
		return selectedGroups;
	}

	protected List<String> getSelectedGroupsAsString() {
		// Null unless OK was pressed, which the static helpers turn into an empty Optional.
		if(selectedGroups != null) {
			return selectedGroups.stream()
							 .map(group -> group.name())
							 .collect(Collectors.toList());
		} else {
			return null;
		}
	}
}
