/*
 * Lets the user pick users from an Integrate server in a modal JFace dialog and returns the choice
 * as User objects or usernames. Both constructors end with an AccessControlApi, either passed in
 * or looked up from an IntegrateInstance, which createDialogArea hands to a UserTableViewer.
 * Pressing OK copies the table's selection into selectedUsers, and the static helpers read that
 * field after open returns. Because a cancelled dialog leaves the field null, those helpers then
 * return an empty Optional. With an IntegrateInstance, a New... button can open the user manager
 * and then reload the table.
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
import io.toro.integrate.core.access.User;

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

public class UserPermissionDialog extends Dialog {

    private static final String ID_USER_PERMISSION_DIALOG = UserPermissionDialog.class.getName();

    // user table
    private UserTableViewer userTableViewer;

    /**
     * Null until OK is pressed, and stays null on cancel or window close.
     */
    private List<User> selectedUsers;

    /**
     * When true, createDialogArea appends a placeholder Anonymous entry to the table.
     */
    private boolean addAnonymousUser;

    private AccessControlApi accessControlApi;

    /**
     * Passed to UserTableViewer to allow picking several rows at once.
     */
    private boolean multipleSelection;

    /**
     * Set only by the instance constructor, which is also the only way showNewButton becomes true,
     * so the New... button always has an instance to open the user manager for.
     */
    private IntegrateInstance integrateInstance;

    private boolean showNewButton = false;

    /**
     * One past CLIENT_ID, so this button id stays apart from JFace's standard OK and Cancel ids.
     */
    private static final int NEW_ID = IDialogConstants.CLIENT_ID + 1;

    public UserPermissionDialog(Shell parentShell, AccessControlApi accessControlApi, boolean multipleSelection, boolean addAnonymousUser) {
        super(parentShell);
        this.addAnonymousUser = addAnonymousUser;
        this.accessControlApi = accessControlApi;
        this.multipleSelection = multipleSelection;

    }

    public UserPermissionDialog(Shell parentShell, IntegrateInstance integrateInstance, boolean showNewButton, boolean multipleSelection) {
        super(parentShell);
        this.integrateInstance = integrateInstance;
        this.showNewButton = showNewButton;
        this.multipleSelection = multipleSelection;

        // An instance with no API factory fails here with an IllegalArgumentException, before any
        // widget is built.
        IntegrateInstanceManager instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
        Optional<IntegrateApiFactory> factory = instanceManager.getApiFactory(integrateInstance);
        Preconditions.checkArgument(factory.isPresent(), "Could not retrieve API factory");
        this.accessControlApi = factory.get().getAccessControlApi();
    }

    public static Optional<List<User>> getSelectedUsers(Shell parentShell, AccessControlApi accessControlApi) {
        UserPermissionDialog userPermissionDialog = new UserPermissionDialog(parentShell, accessControlApi, true, false);
        userPermissionDialog.open();

        // ofNullable turns the null left by a cancelled dialog into an empty Optional, while OK
        // with no rows selected gives a present but empty list.
        return Optional.ofNullable(userPermissionDialog.getSelectedUsers());
    }

    public static Optional<List<String>> getSelectedUsersAsString(Shell parentShell, AccessControlApi accessControlApi) {
        UserPermissionDialog userPermissionDialog = new UserPermissionDialog(parentShell, accessControlApi, true, false);
        userPermissionDialog.open();
        return Optional.ofNullable(userPermissionDialog.getSelectedUsersAsString());
    }

    /**
     * Opens in single-selection mode with the Anonymous entry listed, so picking that row yields
     * the username "Anonymous".
     */
    public static Optional<List<String>> getSelectedUsersAsStringWithAnonymousUser(Shell parentShell, AccessControlApi accessControlApi) {
        // addAnonymousUser set to true
        UserPermissionDialog userPermissionDialog = new UserPermissionDialog(parentShell, accessControlApi, false, true);
        userPermissionDialog.open();
        userPermissionDialog.addAnonymousUser();
        return Optional.ofNullable(userPermissionDialog.getSelectedUsersAsString());
    }

    public static Optional<List<String>> getSelectedUsersAsString(Shell parentShell, IntegrateInstance integrateInstance, boolean showNewButton) {
        UserPermissionDialog userPermissionDialog = new UserPermissionDialog(parentShell, integrateInstance, showNewButton, true);
        userPermissionDialog.open();
        return Optional.ofNullable(userPermissionDialog.getSelectedUsersAsString());
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Nests a GridLayout composite in the default dialog area so the table can fill both
        // directions as the resizable dialog grows.
        Composite composite = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
        composite.setLayout(new GridLayout());

        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);

        // The viewer's constructor already calls refresh, so accessControlApi must be set before
        // this point.
        userTableViewer = new UserTableViewer(composite, accessControlApi, multipleSelection);

        if (addAnonymousUser)
            addAnonymousUser();

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {

        if (showNewButton) {
            // Created ahead of the OK and Cancel buttons that super adds below.
            Button newButton = createButton(parent, NEW_ID, "New...", false);
            newButton.addSelectionListener((ISelectionListener) e -> {
                UserGroupManagerDialog userDialog = new UserGroupManagerDialog(getShell(), integrateInstance);
                userDialog.setDefaultTabIndex(UserGroupMasterDetailsBlock.USERS_TAB_INDEX);
                userDialog.open();
                // Reloads the table after the user manager closes, so users created there show up
                // in the list.
                userTableViewer.refresh();
            });
        }

        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        // Bounds live in the plugin's dialog settings under a section named after this class, so
        // the size and position carry over between openings.
        IDialogSettings settings = CoderUIPlugin.getInstance().getDialogSettings().getSection(ID_USER_PERMISSION_DIALOG);

        if (settings == null) {
            // On first use, creates the section and seeds a 500 by 400 size under the width and
            // height keys JFace reads for the initial dialog size.
            settings = CoderUIPlugin.getInstance().getDialogSettings().addNewSection(ID_USER_PERMISSION_DIALOG);
            settings.put("DIALOG_WIDTH", 500);
            settings.put("DIALOG_HEIGHT", 400);
        }

        return settings;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Select Users");
    }

    protected void addAnonymousUser() {
        // Placeholder with an empty id and email, disabled; of its fields, only the username
        // "Anonymous" reaches callers of getSelectedUsersAsString.
        User anonymousUser = User.builder().displayName("Anonymous").id("").username("Anonymous").emailAddress("").enabled(false).build();
        // Wrapped like fetched users, because the table's label provider, filter and comparator
        // all cast elements to UserWrapper.
        userTableViewer.getInput().addAll(new Object[] { new UserWrapper(anonymousUser) });
    }

    @Override
    protected void okPressed() {
        // Read before super.okPressed closes the dialog, after which the table widget is gone.
        selectedUsers = userTableViewer.getSelectedUsers();
        super.okPressed();
    }

    protected List<User> getSelectedUsers() {
        return selectedUsers;
    }

    // convert
    protected List<String> getSelectedUsersAsString() {
        if (selectedUsers != null) {
            // Gives usernames only; a dialog not confirmed with OK yields null instead of a list.
            return selectedUsers.stream().map(c -> c.username()).collect(Collectors.toList());
        }
        else
            return null;
    }
}
