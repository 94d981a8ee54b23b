/*
 * Builds a two-tab master/details form for managing the users and groups of one Integrate instance
 * through its access-control API. The master side is a titled section holding a User/Group tab
 * folder, each tab with its own table viewer, plus a vertical Add/Delete toolbar; selections reach
 * the details pages through the managed form, which shows the page registered for UserWrapper or
 * GroupWrapper. Table selection changes, tab switches and the new-entry actions first check the
 * relevant page's dirty flag and offer to save, and they widen or collapse the details pane
 * through the sash weights. Saves and deletes run asynchronously, and their results are applied
 * back on the UI thread. setDefaultTabIndex must be called before the content is created, and
 * setSaveButton only after registerPages has built the pages.
 */
package io.toro.coder.integrate.ui.usermanager;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.DialogUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.access.AccessControlApi;
import io.toro.integrate.core.access.Group;
import io.toro.integrate.core.access.User;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class UserGroupMasterDetailsBlock extends MasterDetailsBlock {


    /**
     * Tab positions compared against defaultTabIndex in createMasterPart; the user tab is created
     * first and the group tab second, matching 0 and 1.
     */
    public static final int USERS_TAB_INDEX = 0;

    public static final int GROUPS_TAB_INDEX = 1;


    private IManagedForm managedForm;

    private CTabFolder tabFolder;

    private SectionPart sectionPart;

    private Composite groupPanelComposite;

    private Composite userPanelComposite;

    private AccessControlApi accessControlApi;

    private UserDetailsPage userDetailsPage;

    private UserTableViewer userTableViewer;

    private GroupDetailsPage groupDetailsPage;

    private GroupTableViewer groupTableViewer;

    private CTabItem userTabItem;

    private CTabItem groupTabItem;

    private ToolBar toolbar;

    private ToolItem addToolItem;

    private ToolItem deleteToolItem;

    /**
     * Button indices for the save prompt, reassigned by saveDialog on every call, so a caller must
     * compare the dialog's return value right after that call.
     */
    private int SAVE_YES;

    private int SAVE_NO;

    private int SAVE_CANCEL;

    /**
     * Sash weights to restore when the details pane is reopened; null until setSashFormWeight
     * first reveals the pane.
     */
    private int[] sashFormWeight;

    /**
     * Read once in createMasterPart; it is never assigned until setDefaultTabIndex runs, so it
     * starts at 0 and opens on the user tab.
     */
    private int defaultTabIndex;

    private Composite content;


    private IntegrateInstance integrateInstance;

    private IntegrateInstanceManager instanceManager;

    /**
     * Looks up the instance manager as a bundle service and builds the access-control API from the
     * instance's API factory; an instance without a factory makes construction fail with
     * IllegalStateException.
     */
    public UserGroupMasterDetailsBlock(IntegrateInstance integrateInstance) {
        this.integrateInstance = integrateInstance;

        instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);

        IntegrateApiFactory integrateApiFactory = instanceManager.getApiFactory(integrateInstance)
                .orElseThrow(() -> new IllegalStateException(String
                        .format("Could not create API factory from the Integrate instance '%s'", integrateInstance.getName())));

        accessControlApi = integrateApiFactory.getAccessControlApi();
    }


    @Override
    protected void createMasterPart(IManagedForm managedForm, Composite parent) {
        this.managedForm = managedForm;
        FormToolkit formToolkit = managedForm.getToolkit();
        Section userGroupSection = formToolkit.createSection(parent, Section.TITLE_BAR);
        content = formToolkit.createComposite(userGroupSection, SWT.NONE);

        tabFolder = new CTabFolder(content, SWT.TOP | SWT.FLAT);
        tabFolder.setLayout(new GridLayout());
        tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

        userTabItem = new CTabItem(tabFolder, SWT.NONE);
        userTabItem.setText("User");
        createUserPanel();
        userTabItem.setControl(userPanelComposite);

        groupTabItem = new CTabItem(tabFolder, SWT.NONE);
        groupTabItem.setText("Group");
        createGroupPanel();
        groupTabItem.setControl(groupPanelComposite);

        // Any value other than the two tab indices leaves the initial selection as the tab folder
        // sets it.
        if (defaultTabIndex == USERS_TAB_INDEX) {
            tabFolder.setSelection(userTabItem);
        } else if (defaultTabIndex == GROUPS_TAB_INDEX) {
            tabFolder.setSelection(groupTabItem);
        }

        tabFolder.addSelectionListener((ISelectionListener) listener -> {

            // Any tab switch re-enables Delete, but not for the protected group still selected in
            // the group tab. Only the selection listeners and the new-form actions disable it again.
            GroupWrapper selectedGroup = groupTableViewer.getSelectedGroup();
            deleteToolItem.setEnabled(!tabFolder.getSelection().equals(groupTabItem) || selectedGroup == null
                    || !"ESBAPIAdminGroup".equals(selectedGroup.getGroup().name()));

            // Moving to the group tab prompts without a Cancel button, so the switch can't be
            // undone; answering Yes starts an asynchronous user save.
            if (tabFolder.getSelection().equals(groupTabItem)) {

                if (userDetailsPage.isDirty()) {
                    int saveDialog = saveDialog(content.getShell(), false);
                    if (saveDialog == SAVE_YES) {
                        saveUserChanges();
                    }
                }

                //Set sashform weights
                IStructuredSelection selection = groupTableViewer.getTableViewer()
                        .getStructuredSelection();

                // With a group still selected, the pane is reopened and the selection re-fired so
                // the details part swaps from the user page to the group page; with none, the pane
                // collapses to 100/0.
                if (!selection.isEmpty()) {
                    setSashFormWeight();
                    this.managedForm.fireSelectionChanged(sectionPart, selection);
                } else {
                    defaultSashFormWeight();
                }

                // Refreshes the page of the tab just left, after its save (if any) has been
                // started.
                userDetailsPage.refresh();
            } else if (tabFolder.getSelection().equals(userTabItem)) {

                if (groupDetailsPage.isDirty()) {
                    int saveDialog = saveDialog(content.getShell(), false);
                    if (saveDialog == SAVE_YES) {
                        saveGroupChanges();
                    }
                }

                IStructuredSelection selection = userTableViewer.getTableViewer()
                        .getStructuredSelection();

                if (!selection.isEmpty()) {
                    //set sashform weights
                    setSashFormWeight();
                    this.managedForm.fireSelectionChanged(sectionPart, selection);
                } else {
                    defaultSashFormWeight();
                }

                groupDetailsPage.refresh();
            }
        });

        // Created after the tab folder, so in the two-column grid set on content below the tabs
        // take the first cell and the toolbar the second.
        toolbar = new ToolBar(content, SWT.FLAT | SWT.VERTICAL);
        CoderStyleUtil.styleFlatButton(toolbar);
        // The vertical toolbar sits at the top-left of its grid cell next to the tab folder
        // instead of centring vertically.
        GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(toolbar);
        // Add opens a placeholder entry for whichever tab is showing.
        addToolItem = new ToolItem(toolbar, SWT.NONE);
        addToolItem.setImage(CoderUIPlugin.getImage(Images.ADD));
        addToolItem.addSelectionListener((ISelectionListener) listener -> {
            if (tabFolder.getSelection().equals(userTabItem)) {
                showNewUserForm();
            } else if (tabFolder.getSelection().equals(groupTabItem)) {
                showNewGroupForm();
            }
        });
        deleteToolItem = new ToolItem(toolbar, SWT.NONE);
        deleteToolItem.setImage(CoderUIPlugin.getImage(Images.DELETE));
        // Delete acts on the group tab for any selection that isn't the user tab.
        deleteToolItem.addSelectionListener((ISelectionListener) listener -> {
            if (tabFolder.getSelection().equals(userTabItem)) {
                deleteUser();
            } else {
                deleteGroup();
            }
        });
        content.setLayout(new GridLayout(2, false));

        userGroupSection.setClient(content);
        // This section part is the source passed to every fireSelectionChanged call, which the
        // details part listens to.
        this.sectionPart = new SectionPart(userGroupSection);
        managedForm.addPart(sectionPart);
    }

    private void createUserPanel() {
        userPanelComposite = new Composite(tabFolder, SWT.BORDER);
        userPanelComposite.setLayout(new GridLayout());
        userTableViewer = new UserTableViewer(userPanelComposite, accessControlApi, false);
        // Sends the newly selected user to the details page, asking first whether to save edits
        // made to another user.
        userTableViewer.getTableViewer().addSelectionChangedListener(listener -> {

            // An empty selection returns at once, so clearing the table (on Cancel or when a new
            // form opens) neither prompts nor touches the details page.
            if (userTableViewer.getSelectedUser() == null) {
                return;
            }

            setSashFormWeight();
            deleteToolItem.setEnabled(true);

            // Edits to the user that is still selected need no prompt; the username is what ties
            // the table row to the page's modified copy.
            if (userDetailsPage.isDirty()) {
                if (userTableViewer.getSelectedUser().getUser().username()
                        .equals(userDetailsPage.getModifiedUser().username())) {
                    return;
                }
                // Three-button prompt: Yes saves asynchronously, No drops the edits by refreshing
                // and showing the new selection, Cancel clears the table selection so the details
                // page keeps the edited user.
                int saveDialog = saveDialog(userPanelComposite.getShell(), true);
                if (saveDialog == SAVE_YES) {
                    saveUserChanges();
                } else if (saveDialog == SAVE_NO) {
                    userDetailsPage.refresh();
                    this.managedForm.fireSelectionChanged(sectionPart, userTableViewer.getTableViewer().getSelection());
                } else if (saveDialog == SAVE_CANCEL) {
                    userTableViewer.getTableViewer().setSelection(null);
                }
            } else {
                this.managedForm.fireSelectionChanged(sectionPart, userTableViewer.getTableViewer().getSelection());
            }
        });
    }

    private void createGroupPanel() {
        groupPanelComposite = new Composite(tabFolder, SWT.BORDER);
        groupPanelComposite.setLayout(new GridLayout());
        groupTableViewer = new GroupTableViewer(groupPanelComposite, accessControlApi, false);
        // Same flow as the user table, keyed on group name instead of username.
        groupTableViewer.getTableViewer().addSelectionChangedListener(listener -> {

            if (groupTableViewer.getSelectedGroup() == null) {
                return;
            }
            setSashFormWeight();
            deleteToolItem.setEnabled(true);

            // Delete stays disabled while the built-in admin group is selected, so that group
            // can't be removed from this view.
            if ("ESBAPIAdminGroup".equals(groupTableViewer.getSelectedGroup().getGroup().name())) {
                deleteToolItem.setEnabled(false);
            } else {
                deleteToolItem.setEnabled(true);
            }

            if (groupDetailsPage.isDirty()) {
                //the group being edited is still selected, no need to prompt
                if (groupTableViewer.getSelectedGroup().getGroup().name()
                        .equals(groupDetailsPage.getGroupToSave().getGroup().name())) {
                    return;
                }

                int saveDialog = saveDialog(groupPanelComposite.getShell(), true);
                if (saveDialog == SAVE_YES) {
                    saveGroupChanges();
                } else if (saveDialog == SAVE_NO) {
                    groupDetailsPage.refresh();
                    this.managedForm.fireSelectionChanged(sectionPart, groupTableViewer.getTableViewer().getSelection());
                } else if (saveDialog == SAVE_CANCEL) {
                    groupTableViewer.getTableViewer().setSelection(null);
                }
            } else {
                this.managedForm.fireSelectionChanged(sectionPart, groupTableViewer.getTableViewer().getSelection());
            }

        });
    }

    /**
     * Reveals the details pane only when it is collapsed (its weight is 0). The first time it uses
     * 40/60 and remembers it, giving the master 40% and details 60%; later calls restore the
     * remembered weights.
     */
    private void setSashFormWeight() {
        if (this.sashForm.getWeights()[1] == 0) {
            if (sashFormWeight == null) {
                this.sashFormWeight = new int[]{40, 60};
                this.sashForm.setWeights(sashFormWeight);
            } else {
                this.sashForm.setWeights(sashFormWeight);
            }
        }
    }

    /**
     * Collapses the details pane to 100/0, giving the master side the full width.
     */
    private void defaultSashFormWeight() {
        int[] previousSashFormWeight = this.sashForm.getWeights();
        this.sashForm.setWeights(new int[]{100, 0});
        // Once the pane has been shown, the weights it had just before collapsing are kept, so a
        // user-dragged split such as 55/45 comes back on the next setSashFormWeight.
        if (sashFormWeight != null) {
            this.sashFormWeight = previousSashFormWeight;
        }
    }

    /**
     * The placeholder has a generated unique name, empty fields and is disabled; it is never added
     * to the table, so saveUserChanges finds no matching username and takes the create path.
     */
    private void createUser() {
        UserWrapper user = new UserWrapper(User.builder()
                .username(generateUsername())
                .password("")
                .displayName("")
                .id("")
                .emailAddress("")
                .enabled(false)
                .build());
        StructuredSelection selection = new StructuredSelection(user);
        managedForm.fireSelectionChanged(sectionPart, selection);
        // Marked dirty so the placeholder counts as unsaved and triggers the save prompts.
        userDetailsPage.setDirty(true);
    }

    private void createGroup() {
        // New groups start with an empty id, a generated name and no members.
        GroupWrapper group = new GroupWrapper(Group.create("", generateGroupName(), new ArrayList<>()));
        StructuredSelection selection = new StructuredSelection(group);
        managedForm.fireSelectionChanged(sectionPart, selection);
        groupTableViewer.getTableViewer().setSelection(selection);
        groupDetailsPage.setDirty(true);
    }

    /**
     * Names are checked against the users currently in the table, not against the server.
     */
    private String generateUsername() {
        String username = "NewUser";
        List<String> usernames = userTableViewer.getUserList().stream()
                .map(User::username)
                .collect(Collectors.toList());
        return generateUniqueName(username, usernames);
    }

    private String generateGroupName() {
        String groupname = "NewGroup";
        List<String> groupnames = groupTableViewer.getGroupList().stream()
                .map(Group::name)
                .collect(Collectors.toList());
        return generateUniqueName(groupname, groupnames);
    }

    /**
     * Tries name plus 1, 2, 3… until unused. With items NewUser1 and NewUser2 the loop passes
     * suffix 1 and 2 and returns NewUser3; with an empty list it returns NewUser1. The bare name
     * is never returned.
     */
    private String generateUniqueName(String name, List<String> items) {
        int suffix = 1;
        while (items.contains(name + suffix)) {
            suffix++;
        }
        return name + suffix;
    }

    /**
     * Asks for confirmation, then deletes by username in the background; nothing happens without a
     * table selection or if the user declines.
     */
    private void deleteUser() {
        UserWrapper selectedUserWrapper = userTableViewer.getSelectedUser();
        if (selectedUserWrapper == null) {
            return;
        }

        User selectedUser = selectedUserWrapper.getUser();

        if (!confirmDelete("user", selectedUser.username())) {
            return;
        }

        accessControlApi.deleteByUsernameAsync(selectedUser.username())
                .whenComplete((result, ex) -> {
                    // The completion may run off the UI thread, so all widget work is posted to
                    // the display thread.
                    Display.getDefault().asyncExec(() -> {
                        // On success the row is removed, the groups table refreshed and an empty
                        // selection fired so the details page stops showing the deleted user; if
                        // the viewer has been disposed meanwhile, nothing is updated.
                        if (ex == null && !userTableViewer.isDisposed()) {
                            userTableViewer.getInput().removeAll(new Object[] { selectedUserWrapper });
                            userDetailsPage.refresh();
                            groupTableViewer.refresh(); // the groups' members changed with the user
                            managedForm.fireSelectionChanged(sectionPart, null);
                        } else if (ex != null) {

                            // Errors are shown even when the viewer is gone, using the active
                            // workbench window's shell.
                            ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                    "Error", null, ExceptionUtil.createMultiStatus(ex.getLocalizedMessage(), ex));
                        }
                    });
                });
    }

    /**
     * Mirrors deleteUser for groups, deleting by group name.
     */
    private void deleteGroup() {
        GroupWrapper selectedGroupWrapper = groupTableViewer.getSelectedGroup();
        if (selectedGroupWrapper == null) {
            return;
        }

        Group selectedGroup = selectedGroupWrapper.getGroup();

        if (!confirmDelete("group", selectedGroup.name())) {
            return;
        }

        accessControlApi.deleteGroupAsync(selectedGroup.name())
                .whenComplete((result, ex) -> {
                    Display.getDefault().asyncExec(() -> {
                        if (ex == null && !groupTableViewer.isDisposed()) {
                            groupTableViewer.getInput().removeAll(new Object[] { selectedGroupWrapper });
                            groupDetailsPage.refresh();
                            managedForm.fireSelectionChanged(sectionPart, null);
                        } else if (ex != null) {

                            ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                    "Error", null, ExceptionUtil.createMultiStatus(ex.getLocalizedMessage(), ex));
                        }
                    });
                });
    }


    /**
     * Disposes only the two table viewers; the caller must invoke it, as nothing in this class
     * does.
     */
    protected void dispose() {
        userTableViewer.dispose();
        groupTableViewer.dispose();
    }


    /**
     * Sends only the edited group's name to createGroupAsync; the group returned by the server is
     * what gets added to the table.
     */
    protected void saveGroupChanges() {
        GroupWrapper groupToSave = groupDetailsPage.getGroupToSave();

        accessControlApi.createGroupAsync(groupToSave.getGroup().name())
                .whenComplete((result, ex) -> {
                    Display.getDefault().asyncExec(() -> {

                        if (ex == null && !groupTableViewer.isDisposed()) {

                            // The server's group, not the edited copy, is wrapped, added to the
                            // table and selected in both the details part and the table.
                            GroupWrapper savedGroup = new GroupWrapper(result);
                            StructuredSelection selection = new StructuredSelection(savedGroup);
                            groupTableViewer.getInput().addAll(new Object[] { savedGroup });
                            managedForm.fireSelectionChanged(sectionPart, selection);
                            groupTableViewer.getTableViewer().setSelection(selection);
                            groupDetailsPage.refresh();

                        } else if (ex != null) {

                            ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                    "Error", null, ExceptionUtil.createMultiStatus(ex.getLocalizedMessage(), ex));

                            // A failed save started from the other tab (for example while
                            // switching to users) brings the group tab back and re-shows the
                            // unsaved group with the pane open, so the edits can be retried.
                            if (!groupTableViewer.isDisposed() && !tabFolder.getSelection().equals(groupTabItem)) {
                                tabFolder.setSelection(groupTabItem);
                                StructuredSelection selection = new StructuredSelection(groupToSave);
                                managedForm.fireSelectionChanged(sectionPart, selection);
                                groupTableViewer.getTableViewer().setSelection(selection);
                                setSashFormWeight();
                            }
                        }
                    });
                });
    }

    /**
     * Chooses update or create by whether the edited username already appears in the table's user
     * list.
     */
    protected void saveUserChanges() {
        User userToSave = userDetailsPage.getModifiedUser();

        //If the user already exist
        if (userTableViewer.getUserList().stream()
                .filter(c -> c.username().equals(userToSave.username()))
                .findAny()
                .isPresent()) {
            // A pending password change is sent as its own request alongside the update below,
            // with no ordering between the two; if it fails the page is marked dirty again.
            if (userDetailsPage.isChangingPassword()) {
                accessControlApi.changeUserPasswordAsync(userToSave.username(), userDetailsPage.getPasswordChangePayload())
                        .whenComplete((result, ex) -> {
                            Display.getDefault().asyncExec(() -> {
                                if (ex == null && !userTableViewer.isDisposed()) {
                                    userDetailsPage.refresh();
                                } else if (ex != null) {
                                    DialogUtil.errorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), ex.getMessage());
                                    if (!userTableViewer.isDisposed()) {
                                        userDetailsPage.setDirty(true);
                                    }
                                }

                            });
                        });
            }

            // The entry being saved, read now: the page may show another one once the update is done.
            UserWrapper userToUpdate = userDetailsPage.getSelectedUser();
            // Update success writes the edited user (not a server copy) into the existing wrapper
            // and reselects it; on failure the table's current user is re-fired so the page shows
            // its stored values again.
            accessControlApi.updateUserAsync(userToSave.username(), userToSave.toPayload())
                    .whenComplete((result, ex) -> {
                        Display.getDefault().asyncExec(() -> {
                            if (ex == null && !userTableViewer.isDisposed()) {
                                userToUpdate.setUser(userToSave);
                                StructuredSelection selection = new StructuredSelection(userToUpdate);
                                managedForm.fireSelectionChanged(sectionPart, selection);
                                userTableViewer.getTableViewer().setSelection(selection);
                                userDetailsPage.refresh();
                                groupTableViewer.refresh(); // the groups' members changed with the user

                            } else if (ex != null) {
                                ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                        "Error", null, ExceptionUtil.createMultiStatus(ex.getLocalizedMessage(), ex));

                                if (!userTableViewer.isDisposed() && userTableViewer.getSelectedUser() != null) {
                                    managedForm.fireSelectionChanged(sectionPart, new StructuredSelection(userTableViewer.getSelectedUser()));
                                }
                            }
                        });
                    });

            //If the user is new
        } else {
            // Create path for users not yet in the table, such as the placeholder from createUser.
            accessControlApi.saveUserAsync(userToSave.toPayload())
                    .whenComplete((result, ex) -> {
                        Display.getDefault().asyncExec(() -> {
                            if (ex == null && !userTableViewer.isDisposed()) {
                                // The server's returned user is wrapped and appended to the table,
                                // then selected.
                                UserWrapper savedUser = new UserWrapper(result);
                                userTableViewer.getInput().addAll(new Object[] { savedUser });
                                StructuredSelection selection = new StructuredSelection(savedUser);
                                managedForm.fireSelectionChanged(sectionPart, selection);
                                userTableViewer.getTableViewer().setSelection(selection);
                                userDetailsPage.refresh();
                                groupTableViewer.refresh(); // the groups' members changed with the user

                            } else if (ex != null) {
                                ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                        "Error", null, ExceptionUtil.createMultiStatus(ex.getLocalizedMessage(), ex));

                                // On a failed create the page is marked dirty again and Delete
                                // disabled, since the entry exists nowhere but the form.
                                if (!userTableViewer.isDisposed()) {
                                    userDetailsPage.setDirty(true);
                                    deleteToolItem.setEnabled(false);

                                    // If the save was started from the group tab, the user tab is
                                    // brought back and a wrapper of the unsaved user is shown with
                                    // the pane open.
                                    if (!tabFolder.getSelection().equals(userTabItem)) {
                                        tabFolder.setSelection(userTabItem);
                                        StructuredSelection selection = new StructuredSelection(new UserWrapper(userToSave));
                                        managedForm.fireSelectionChanged(sectionPart, selection);
                                        setSashFormWeight();
                                    }
                                }
                            }
                        });
                    });
        }
    }


    /**
     * Returns the index of the pressed button, with Yes as the default button at index 0.
     */
    protected int saveDialog(Shell shell, boolean withCancelButton) {

        String message = "There are unsaved changes, would you like to save them?";
        String[] buttonLabels = new String[]{
                IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL};

        SAVE_YES = 0;
        SAVE_NO = 1;

        // With Cancel, the labels run Yes, Cancel, No, so No moves to index 2 and Cancel takes 1;
        // without it Yes is 0 and No is 1.
        if (withCancelButton) {
            SAVE_YES = 0;
            SAVE_NO = 2;
            SAVE_CANCEL = 1;
            buttonLabels = new String[]{
                    IDialogConstants.YES_LABEL, IDialogConstants.CANCEL_LABEL, IDialogConstants.NO_LABEL};
        }
        MessageDialog messageDialog = new MessageDialog(shell,
                "Save Changes",
                null, message,
                MessageDialog.QUESTION, 0,
                buttonLabels);
        return messageDialog.open();
    }

    /**
     * The type appears capitalized in the title, so "user" gives "Delete User", and as given in
     * the question text.
     */
    private boolean confirmDelete(String type, String name) {
        return MessageDialog.openQuestion(content.getShell(),
                String.format("Delete %s", StringUtils.capitalize(type)),
                String.format("Are you sure you want to delete %s '%s'?", type, name));
    }


    /**
     * Pages are keyed by wrapper class, so a selection holding a UserWrapper shows the user page
     * and a GroupWrapper the group page.
     */
    @Override
    protected void registerPages(DetailsPart detailsPart) {
        userDetailsPage = new UserDetailsPage(integrateInstance, instanceManager);
        groupDetailsPage = new GroupDetailsPage(integrateInstance, instanceManager);
        detailsPart.registerPage(UserWrapper.class, userDetailsPage);
        detailsPart.registerPage(GroupWrapper.class, groupDetailsPage);

        //Keep the details pane collapsed until something is selected
        this.sashForm.setWeights(new int[]{100, 0});

    }


    /**
     * Required by the superclass; this block adds no form toolbar actions.
     */
    @Override
    protected void createToolBarActions(IManagedForm managedForm) {

    }


    /**
     * A pending password change saves the user whichever tab is showing; otherwise the dirty page
     * of the visible tab is saved, and at most one save starts per call.
     */
    protected void saveChanges() {
        if ((tabFolder.getSelection().equals(userTabItem) && userDetailsPage.isDirty())
                || userDetailsPage.isChangingPassword()) {
            saveUserChanges();
        } else if (tabFolder.getSelection().equals(groupTabItem) && groupDetailsPage.isDirty()) {
            saveGroupChanges();

        }
    }

    /**
     * True when either page has unsaved edits, whichever tab is visible.
     */
    protected boolean isDirty() {
        if (!userDetailsPage.isDirty() && !groupDetailsPage.isDirty())
            return false;
        else
            return true;
    }


    /**
     * Both pages share one save button, so its state follows whichever page last updated it.
     */
    public void setSaveButton(Button saveButton) {
        userDetailsPage.setSaveButton(saveButton);
        groupDetailsPage.setSaveButton(saveButton);
    }


    public void setDefaultTabIndex(int defaultTabIndex) {
        this.defaultTabIndex = defaultTabIndex;
    }

    /**
     * Opens the pane and clears the table selection, which the table listener ignores, then
     * disables Delete since no stored user is selected.
     */
    public void showNewUserForm() {
        setSashFormWeight();
        userTableViewer.getTableViewer().setSelection(null);
        deleteToolItem.setEnabled(false);

        if (!userDetailsPage.isDirty()) {
            createUser();
        } else {
            // Prompts without Cancel; a Yes save runs in the background while the placeholder is
            // created right away, and any No discards nothing explicitly before createUser
            // replaces the details.
            int saveDialog = saveDialog(this.content.getShell(), false);
            if (saveDialog == SAVE_YES) {
                saveUserChanges();
            }
            createUser();
        }
    }

    /**
     * Same flow as showNewUserForm for groups.
     */
    public void showNewGroupForm() {
        setSashFormWeight();
        groupTableViewer.getTableViewer().setSelection(null);
        deleteToolItem.setEnabled(false);

        if (!groupDetailsPage.isDirty()) {
            createGroup();
        } else {
            int saveDialog = saveDialog(this.content.getShell(), false);
            if (saveDialog == SAVE_YES) {
                saveGroupChanges();
            }
            createGroup();
        }
    }

    /**
     * Shows the given user in the details pane without changing the table selection or the active
     * tab.
     */
    public void selectUser(UserWrapper user) {
        setSashFormWeight();
        StructuredSelection selection = new StructuredSelection(user);
        managedForm.fireSelectionChanged(sectionPart, selection);
    }
}
