/*
 * Builds an SWT panel whose style bits choose which tables it shows: user names, group names or
 * both, each in a sortable single-column table inside a sash. It edits those lists through
 * undoable add and remove operations run on a replaceable undo manager. The tables show whatever
 * observable string lists the caller supplies, and the operations change those lists directly, so
 * the caller's lists are the shared state. For the users table, an optional context menu copies a
 * user's access token or opens an edit dialog; both run background jobs whose results reach the UI
 * thread through Display.asyncExec. A dispose listener on the panel cancels the latest token and
 * user-fetch jobs.
 */
package io.toro.coder.integrate.ui.usermanager;

import io.toro.coder.core.operation.DefaultUndoManager;
import io.toro.coder.core.operation.UndoManager;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.ClipboardUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.UserDisabledException;
import io.toro.integrate.core.access.AccessControlApi;
import io.toro.integrate.core.access.AccessToken;
import io.toro.integrate.core.access.User;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class PermissionViewer {

    /**
     * Style bits are combined with bitwise OR: USER_TABLE | GROUP_TABLE | SHOW_TOOLBAR = 2 + 4 +
     * 16 = 22 creates both tables with toolbars, and without a table bit that table's viewer field
     * stays null.
     */
    public static final int USER_TABLE = 1 << 1;
    public static final int GROUP_TABLE = 1 << 2;
    public static final int SHOW_TOOLBAR = 1 << 4;

    /**
     * Holds the constructor's style bits so the two create methods can test SHOW_TOOLBAR.
     */
    private int style;
    private Composite control;
    private TableViewer usersTableViewer;
    private TableViewer groupsTableViewer;
    /**
     * The toolbar items are created only when SHOW_TOOLBAR is set, so these fields and their
     * getters stay null otherwise.
     */
    private ToolItem addUserButton;
    private ToolItem removeUserButton;
    private ToolItem addGroupButton;
    private ToolItem removeGroupButton;
    /**
     * All add and remove operations go through undoManager; defaultUndoManager is the fallback
     * that setUndoManager restores when given null.
     */
    private UndoManager undoManager;
    private UndoManager defaultUndoManager;
    private IntegrateInstance integrateInstance;
    private IntegrateInstanceManager instanceManager;
    /**
     * Gates the double-click edit and the context-menu items. It starts false, so both do nothing
     * until setEnabledUserTableMenu(true) is called.
     */
    private boolean enabledUserTableMenu;
    /**
     * Each field holds only the most recently started job of its kind, and that job is what
     * dispose cancels.
     */
    private GetAccessTokenJob getAccessTokenJob;
    private CoderJob<User> fetchingUserJob;

    public PermissionViewer(Composite parent, int style, IntegrateInstance integrateInstance,
        IntegrateInstanceManager instanceManager) {
        // Both values are required up front because every background job gets its API factory from
        // instanceManager for integrateInstance.
        this.integrateInstance = Objects.requireNonNull(integrateInstance, "null integrateInstance");
        this.instanceManager = Objects.requireNonNull(instanceManager, "null instanceManager");

        // The parent parameter is reassigned to the new wrapper composite, so the layout and the
        // sash below attach to the wrapper and not to the caller's composite.
        this.control = parent = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(parent);
        this.control.addDisposeListener(e -> dispose());

        // style is assigned before either create method runs, since both read SHOW_TOOLBAR from
        // this field.
        this.style = style;
        defaultUndoManager = new DefaultUndoManager();
        this.undoManager = defaultUndoManager;

        // With both table bits set, the sash holds two panes side by side with users first; with
        // neither bit set it stays empty.
        SashForm sash = new SashForm(parent, SWT.NONE);
        GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(sash);
        if ((style & USER_TABLE) != 0) {
            createUserTableViewer(sash);
        }

        if ((style & GROUP_TABLE) != 0) {
            createGroupsTableViewer(sash);
        }
    }

    public Control getControl() {
        return control;
    }

    /**
     * Builds the users pane: a table in one grid cell and a toolbar column beside it. It also
     * wires the context menu, double-click edit and keyboard shortcuts, all of which are set up
     * whether or not SHOW_TOOLBAR is set.
     */
    private void createUserTableViewer(Composite composite) {
        Composite userGroup = new Composite(composite, SWT.NONE);
        GridLayoutFactory.swtDefaults().margins(0, 0).numColumns(2).applyTo(userGroup);
        GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(userGroup);

        Composite usertableViewerComposite = new Composite(userGroup, SWT.NONE);
        // The 100x200 hint gives the table a starting size, and grab lets it expand from there.
        GridDataFactory.fillDefaults().grab(true, true).hint(100, 200).applyTo(usertableViewerComposite);
        usersTableViewer = new TableViewer(usertableViewerComposite);
        // ObservableListContentProvider follows the observable list passed to setUsersTableInput,
        // so changes made by the add and remove operations show in the table.
        usersTableViewer.setContentProvider(new ObservableListContentProvider());
        TableViewerColumn viewerColumn = new TableViewerColumn(usersTableViewer, SWT.NONE);
        // Only the image is overridden, so each row's text is the element's toString, which is the
        // user name.
        viewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public Image getImage(Object element) {
                return CoderUIPlugin.getImage(Images.USER);
            }
        });
        TableColumn column = viewerColumn.getColumn();
        column.setResizable(false);
        column.setText("Users");
        // Both comparators are created once per table and swapped in by the header-click cycle in
        // addColumnSortSelectionListener.
        ViewerComparator ascendingUsernameComparator = new NameComparator(true);
        ViewerComparator descendingUsernameComparator = new NameComparator(false);
        addColumnSortSelectionListener(usersTableViewer, column, ascendingUsernameComparator, descendingUsernameComparator);

        Table usersTable = usersTableViewer.getTable();
        usersTable.setLinesVisible(false);
        usersTable.setHeaderVisible(true);
        // A TableColumnLayout weight of 100 on the only column makes it fill the table width as
        // the table resizes, which is why the column itself is set not to be resizable.
        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        usertableViewerComposite.setLayout(tableColumnLayout);
        tableColumnLayout.setColumnData(column, new ColumnWeightData(100, true));

        Composite userButtonsComposite = CompositeBuilder.newComposite(userGroup).build();
        GridLayoutFactory.swtDefaults().applyTo(userButtonsComposite);
        GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(userButtonsComposite);

        // Besides the menu entry, the key listener below runs this action directly on MOD1+C.
        Action copyAccessTokenToClipboardAction = ActionUtil.newAction("Copy Access Token").id("copyAccessToken")
            .toolTipText("Copy user Access Token to clipboard")
            .accelerator(SWT.MOD1 | 'c')
            .image(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_COPY))
            .onRun(() -> copyAccessTokenToClipboard(usersTableViewer.getStructuredSelection(), false))
            .build();

        // Only the first selected user name is edited, even when several are selected.
        Action editUserAction = ActionUtil.newAction("Edit").id("editUser").toolTipText("Edit User")
            .accelerator(SWT.CR)
            .image(CoderUIPlugin.getImageDescriptor(Images.EDIT))
            .onRun(() -> editUser(usersTableViewer.getStructuredSelection().getFirstElement().toString()))
            .build();

        // Double-click edits only while the menu flag is on, the same gate the context menu uses.
        usersTableViewer.addDoubleClickListener(e -> {
            if (enabledUserTableMenu) {
                editUserAction.run();
            }
        });

        MenuManager menuManager = new MenuManager();
        // setRemoveAllWhenShown clears the menu before each showing, so the listener rebuilds it
        // from the current selection and flag every time. With no selection, or with the flag off,
        // the menu opens empty.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener( menuMngr -> {
            if (!usersTableViewer.getStructuredSelection().isEmpty()) {
                if (enabledUserTableMenu) {
                    menuManager.add(copyAccessTokenToClipboardAction);
                    menuManager.add(editUserAction);
                }
            }
        });

        Menu menu = menuManager.createContextMenu(usersTable);
        usersTable.setMenu(menu);

        // Unlike in the groups table, these shortcuts call addUser and removeUser directly, so
        // they work without SHOW_TOOLBAR. DEL with nothing selected builds a remove operation that
        // returns CANCEL_STATUS.
        usersTable.addKeyListener(KeyListener.keyPressedAdapter(e -> {
            if (e.keyCode == SWT.DEL) {
                removeUser();
            } else if ((e.stateMask & SWT.MOD3) != 0 && e.keyCode == 'a') {
                addUser();
            } else if ((e.stateMask & SWT.MOD1) != 0 && e.keyCode == 'c') {
                if (!usersTableViewer.getSelection().isEmpty()) {
                    copyAccessTokenToClipboardAction.run();
                }
            }
        }));


        // Everything above is wired regardless of the toolbar; only the add and remove buttons
        // depend on SHOW_TOOLBAR.
        if ((style & SHOW_TOOLBAR) == 0) {
            return;
        }

        ToolBar usersToolbar = new ToolBar(userButtonsComposite, SWT.FLAT | SWT.VERTICAL);
        CoderStyleUtil.styleFlatButton(usersToolbar);
        addUserButton = new ToolItem(usersToolbar, SWT.PUSH);
        addUserButton.setImage(CoderUIPlugin.getImage(Images.ADD));
        addUserButton.setToolTipText("Add user(s)");
        addUserButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> addUser()));

        removeUserButton = new ToolItem(usersToolbar, SWT.PUSH);
        removeUserButton.setImage(CoderUIPlugin.getImage(Images.DELETE));
        removeUserButton.setToolTipText("Remove user(s)");
        removeUserButton
            .addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> removeUser()));
    }


    /**
     * Builds the groups pane in the same layout as the users pane, but without a context menu or
     * edit action.
     */
    private void createGroupsTableViewer(Composite composite) {
        Composite groupGroup = new Composite(composite, SWT.NONE);
        GridLayoutFactory.swtDefaults().margins(0, 0).numColumns(2).applyTo(groupGroup);
        GridDataFactory.swtDefaults().grab(true, true).align(SWT.FILL, SWT.FILL).applyTo(groupGroup);

        Composite grouptableViewerComposite = new Composite(groupGroup, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).hint(100, 200).applyTo(grouptableViewerComposite);
        groupsTableViewer = new TableViewer(grouptableViewerComposite);
        groupsTableViewer.setContentProvider(new ObservableListContentProvider());
        groupsTableViewer.getTable().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.DEL && removeGroupButton != null) {
                    // Keys trigger the toolbar buttons' own listeners, so a shortcut and a click
                    // run the same add or remove path; without SHOW_TOOLBAR they do nothing.
                    removeGroupButton.notifyListeners(SWT.Selection, new Event());
                }

                if ((e.stateMask & SWT.MOD3) != 0) {
                    if (e.keyCode == 'a' && addGroupButton != null) {
                        addGroupButton.notifyListeners(SWT.Selection, new Event());
                    }
                    // doit is cleared for every MOD3 key combination, not only MOD3+A, so the
                    // table's default handling of all such keys is suppressed.
                    e.doit = false;
                }
            }
        });

        TableViewerColumn viewerColumn = new TableViewerColumn(groupsTableViewer, SWT.NONE);
        viewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public Image getImage(Object element) {
                return CoderUIPlugin.getImage(Images.GROUP);
            }
        });
        TableColumn column = viewerColumn.getColumn();
        column.setResizable(false);
        column.setText("Groups");
        ViewerComparator ascendingGroupNameComparator = new NameComparator(true);
        ViewerComparator descendingGroupNameComparator = new NameComparator(false);
        addColumnSortSelectionListener(groupsTableViewer, column, ascendingGroupNameComparator,
            descendingGroupNameComparator);

        Table groupsTable = groupsTableViewer.getTable();
        groupsTable.setLinesVisible(false);
        groupsTable.setHeaderVisible(true);
        TableColumnLayout tableColumnLayout = new TableColumnLayout();
        grouptableViewerComposite.setLayout(tableColumnLayout);
        tableColumnLayout.setColumnData(column, new ColumnWeightData(100, true));

        Composite groupButtonsComposite = CompositeBuilder.newComposite(groupGroup).build();
        GridLayoutFactory.swtDefaults().applyTo(groupButtonsComposite);
        GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(groupButtonsComposite);

        if ((style & SHOW_TOOLBAR) == 0) {
            return;
        }

        ToolBar groupsToolbar = new ToolBar(groupButtonsComposite, SWT.FLAT | SWT.VERTICAL);
        CoderStyleUtil.styleFlatButton(groupsToolbar);
        addGroupButton = new ToolItem(groupsToolbar, SWT.PUSH);
        addGroupButton.setImage(CoderUIPlugin.getImage(Images.ADD));
        addGroupButton.setToolTipText("Add group(s)");
        // The dialog returns an empty Optional on cancel, and then nothing runs; otherwise the
        // chosen names are added to the viewer input, which must be a WritableList for the cast to
        // succeed.
        addGroupButton.addSelectionListener((ISelectionListener) e -> {
            GroupPermissionDialog.getSelectedGroupsAsString(control.getShell(), integrateInstance)
                .ifPresent(selectedGroups -> {
                    undoManager.execute(
                        AddOperation.addGroups(selectedGroups, (WritableList) groupsTableViewer.getInput()));
                });
        });

        removeGroupButton = new ToolItem(groupsToolbar, SWT.PUSH);
        removeGroupButton.setImage(CoderUIPlugin.getImage(Images.DELETE));
        removeGroupButton.setToolTipText("Remove group(s)");
        removeGroupButton
            .addSelectionListener((ISelectionListener) e -> {
                // Removes all selected groups in one undoable step; an empty selection makes the
                // operation return CANCEL_STATUS and leaves the list unchanged.
                undoManager.execute(RemoveOperation
                    .removeGroups(groupsTableViewer.getStructuredSelection().toList(), (WritableList) groupsTableViewer.getInput()));
            });
    }

    /**
     * Cancels only the jobs currently held in the two fields; a job whose field was later
     * overwritten by a newer one is not reached here.
     */
    protected void dispose() {
        if (getAccessTokenJob != null && !getAccessTokenJob.isCanceled()) {
            getAccessTokenJob.setCanceled(true);
        }

        if (fetchingUserJob != null && !fetchingUserJob.isCanceled()) {
            fetchingUserJob.setCanceled(true);
        }
    }

    public TableViewer getUsersTable() {
        return usersTableViewer;
    }

    public TableViewer getGroupsTable() {
        return groupsTableViewer;
    }

    /**
     * Call this only when USER_TABLE was set, because the viewer exists only then. The list must
     * also be a WritableList, since addUser and removeUser cast the input to one.
     */
    public void setUsersTableInput(IObservableList<String> input) {
        usersTableViewer.setInput(input);
    }

    /**
     * Call this only when GROUP_TABLE was set; the list must be a WritableList for the toolbar add
     * and remove actions, which cast the input.
     */
    public void setGroupsTableInput(IObservableList<String> input) {
        groupsTableViewer.setInput(input);
    }

    public ToolItem getAddUserButton() {
        return addUserButton;
    }

    public ToolItem getRemoveUserButton() {
        return removeUserButton;
    }

    public ToolItem getAddGroupButton() {
        return addGroupButton;
    }

    public ToolItem getRemoveGroupButton() {
        return removeGroupButton;
    }

    /**
     * Passing null restores the default manager, so undoManager is never null when an operation
     * executes.
     */
    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
        if (this.undoManager == null) {
            this.undoManager = defaultUndoManager;
        }
    }

    public void setEnabledUserTableMenu(boolean enabledUserTableMenu) {
        this.enabledUserTableMenu = enabledUserTableMenu;
    }

    private void addColumnSortSelectionListener(TableViewer viewer, TableColumn column,
        ViewerComparator ascendingComparator, ViewerComparator descendingComparator) {
        // cycles through ascending, descending and unsorted on each header click
        ISelectionListener listener = e -> {
            Table table = viewer.getTable();
            // The cycle's state is the table's sort direction: NONE moves to UP with the ascending
            // comparator, UP moves to DOWN with the descending one, and DOWN clears both. Three
            // clicks therefore return the table to its original state.
            switch (table.getSortDirection()) {
            case SWT.NONE:
                table.setSortColumn(column);
                table.setSortDirection(SWT.UP);
                viewer.setComparator(ascendingComparator);
                break;
            case SWT.UP:
                table.setSortColumn(column);
                table.setSortDirection(SWT.DOWN);
                viewer.setComparator(descendingComparator);
                break;
            case SWT.DOWN:
                // With a null comparator the viewer shows elements in input-list order again.
                table.setSortColumn(null);
                table.setSortDirection(SWT.NONE);
                viewer.setComparator(null);
                break;
            default:
                break;
            }
        };
        column.addSelectionListener(listener);
    }

    /**
     * Fetches a token for the first selected user and refreshes it if it has expired. The
     * clipboard copy itself happens in GetAccessTokenJob.jobCompleted, which skips expired tokens;
     * the refresh flag chooses between reading the current token and generating a new one.
     */
    private void copyAccessTokenToClipboard(IStructuredSelection structuredSelection, boolean refresh) {
        if (structuredSelection.isEmpty()) {
            return;
        }

        String username = structuredSelection.getFirstElement().toString();
        if (StringUtils.isBlank(username)) {
            return;
        }

        AccessToken accessToken = getAccessToken(username, refresh);
        if (accessToken != null) {
            // Example: if the token's expiryDate is before now, the first job copies nothing. A
            // second job with refresh true then generates a new token, and that job's jobCompleted
            // copies it.
            boolean expired = new Date().after(accessToken.expiryDate());
            if (expired) {
                accessToken = getAccessToken(username, true);
            }
        }
    }

    /**
     * Stores the new job in getAccessTokenJob, replacing any earlier one, so dispose cancels this
     * job. Here refresh only changes the progress message; the job uses it to choose which API
     * call to make.
     */
    private AccessToken getAccessToken(String username, boolean refresh) {
        getAccessTokenJob = new GetAccessTokenJob(username, integrateInstance, refresh);
        String message = "Getting Access Token";
        if (refresh) {
            message = "Refreshing Access Token";
        }
        CoderUIJobRunner.getInstance().runUIJob(message, control.getShell(), getAccessTokenJob);

        // Returns null when the job was cancelled or produced no result, including the
        // disabled-user case that handleException answers with null.
        if (!getAccessTokenJob.isCanceled() && getAccessTokenJob.getResult() != null) {
            return getAccessTokenJob.getResult();
        }

        return null;
    }

    /**
     * Nothing runs if the dialog returns an empty Optional; otherwise AddOperation appends only
     * the names not already in the table.
     */
    private void addUser() {
        UserPermissionDialog.getSelectedUsersAsString(control.getShell(), integrateInstance, true)
            .ifPresent(selectedUsers -> {
                undoManager
                    .execute(AddOperation.addUsers(selectedUsers, (WritableList) usersTableViewer.getInput()));
            });
    }

    /**
     * Runs even with nothing selected; RemoveOperation then returns CANCEL_STATUS without changing
     * the list.
     */
    private void removeUser() {
        undoManager.execute(RemoveOperation
            .removeUsers(usersTableViewer.getStructuredSelection().toList(), (WritableList) usersTableViewer.getInput()));
    }

    /**
     * Fetches the full User for the name in a future job, then opens the manager dialog on its
     * users tab. If the job yields no User, no dialog opens.
     */
    private void editUser(String username) {
        fetchingUserJob = AbstractCoderJob.createFutureJob(monitor -> {
            // Throws IllegalStateException inside the job when the manager has no API factory for
            // the instance; the two job classes below do the same.
            IntegrateApiFactory integrateApiFactory =
                instanceManager.getApiFactory(integrateInstance).orElseThrow(() -> new IllegalStateException(
                    String.format("Could not create API factory from the Integrate instance '%s'",
                        integrateInstance.getName())));

            AccessControlApi accessControlApi = integrateApiFactory.getAccessControlApi();
            return accessControlApi.getUserByUsernameAsync(username);
        });

        CoderUIJobRunner.getInstance().runUIJob(String.format("Fetching user '%s'", username), control.getShell(),
            fetchingUserJob);
        User result = fetchingUserJob.getResult();
        if (result == null) {
            return;
        }

        UserWrapper user = new UserWrapper(result);
        UserGroupManagerDialog dialog = new UserGroupManagerDialog(control.getShell(), integrateInstance, user);
        dialog.setDefaultTabIndex(UserGroupMasterDetailsBlock.USERS_TAB_INDEX);
        dialog.open();
    }

    /**
     * An undoable append of names to a shared list. The list is the table's input, so each change
     * appears in the viewer.
     */
    private static class AddOperation extends AbstractOperation {

        private List<String> elements;
        private List<String> list;

        private AddOperation(String name, List<String> elements, List<String> usernames) {
            super(name);
            this.elements = elements;
            list = usernames;
        }

        public static AddOperation addUsers(List<String> newUsers, List<String> users) {
            // The label is plural only for more than one name, so both zero and one name give "Add
            // User".
            return new AddOperation(new StringBuilder("Add ").append(newUsers.size() > 1 ? "Users" : "User").toString(),
                newUsers, users);
        }

        public static AddOperation addGroups(List<String> newGroups, List<String> groups) {
            return new AddOperation(
                new StringBuilder("Add ").append(newGroups.size() > 1 ? "Groups" : "Group").toString(), newGroups,
                groups);
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // do not add existing element
            elements = elements.stream().filter(e -> !list.contains(e)).collect(Collectors.toList());
            return redo(monitor, info);
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            list.addAll(elements);
            return Status.OK_STATUS;
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            list.removeAll(elements);
            return Status.OK_STATUS;
        }
    }

    /**
     * An undoable removal of the selected names from a shared list.
     */
    private static class RemoveOperation extends AbstractOperation {

        private List<String> elements;
        private List<String> list;

        private RemoveOperation(String name, List<String> elements, List<String> usernames) {
            super(name);
            this.elements = elements;
            list = usernames;
        }

        public static RemoveOperation removeUsers(List<String> removedUsers, List<String> users) {
            return new RemoveOperation(
                new StringBuilder("Remove ").append(removedUsers.size() > 1 ? "Users" : "User").toString(), removedUsers, users);
        }

        public static RemoveOperation removeGroups(List<String> removedGroups, List<String> groups) {
            return new RemoveOperation(
                new StringBuilder("Remove ").append(removedGroups.size() > 1 ? "Groups" : "Group").toString(), removedGroups,
                groups);
        }

        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // An empty selection yields CANCEL_STATUS and leaves the list as it is.
            if (elements.isEmpty()) {
                return Status.CANCEL_STATUS;
            }
            list.removeAll(elements);
            return Status.OK_STATUS;
        }

        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // Redo repeats execute, removing the same names again.
            return execute(monitor, info);
        }

        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // Restored names are appended at the end rather than put back in place: removing b
            // from [a, b, c] gives [a, c], and undo gives [a, c, b]. A sorted view hides this, but
            // an unsorted one shows it.
            list.addAll(elements);
            return Status.OK_STATUS;
        }
    }

    /**
     * Sorts rows by toString using String.compareTo, which is case-sensitive: ascending puts "Zoe"
     * before "adam" because uppercase letters have lower code points.
     */
    private class NameComparator extends ViewerComparator {

        private int order;

        public NameComparator(boolean ascending) {
            // order flips the sign of the comparison: for "a" against "b", compareTo is negative;
            // ascending keeps it negative and descending makes it positive.
            order = ascending ? 1 : -1;
        }

        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            String name1 = e1.toString();
            String name2 = e2.toString();
            return order * name1.compareTo(name2);
        }
    }

    /**
     * Enables a disabled user. GetAccessTokenJob.handleException starts it after the user agrees,
     * and on completion it requests a freshly generated token, which the token job then copies to
     * the clipboard.
     */
    public class EnableUserJob extends FutureCoderJob<Boolean> {

        private String username;
        private IntegrateInstance integrateInstance;

        public EnableUserJob(String username, IntegrateInstance integrateInstance) {
            this.username = username;
            this.integrateInstance = integrateInstance;
        }

        @Override
        public Boolean executeJob(IProgressMonitor monitor) throws Exception {
            IntegrateApiFactory integrateApiFactory =
                instanceManager.getApiFactory(integrateInstance).orElseThrow(() -> new IllegalStateException(
                    String.format("Could not create API factory from the Integrate instance '%s'",
                        integrateInstance.getName())));

            AccessControlApi accessControlApi = integrateApiFactory.getAccessControlApi();
            CompletableFuture<Void> future = accessControlApi.enableUserAsync(username);
            // setFuture hands the enable request to the FutureCoderJob base; this method returns
            // true without waiting on it.
            setFuture(future);
            return true;
        }

        @Override
        public void jobCompleted(IProgressMonitor monitor, Boolean jobResult) {
            // Runs on the UI thread because copyAccessTokenToClipboard starts another UI job on
            // control's shell. refresh true generates a new token rather than reading the old one.
            Display.getDefault().asyncExec( () -> {
                copyAccessTokenToClipboard(new StructuredSelection(username), true);
            });
        }
    }

    /**
     * Loads a user's access token, or generates a new one when refresh is set, and on completion
     * copies a result that has not expired to the clipboard.
     */
    private class GetAccessTokenJob extends FutureCoderJob<AccessToken> {

        private String username;
        private IntegrateInstance integrateInstance;
        private boolean refresh;

        public GetAccessTokenJob(String username, IntegrateInstance integrateInstance, boolean refresh) {
            this.username = username;
            this.integrateInstance = integrateInstance;
            this.refresh = refresh;
        }

        @Override
        public AccessToken executeJob(IProgressMonitor monitor) throws Exception {
            IntegrateApiFactory integrateApiFactory =
                instanceManager.getApiFactory(integrateInstance).orElseThrow(() -> new IllegalStateException(
                    String.format("Could not create API factory from the Integrate instance '%s'",
                        integrateInstance.getName())));

            AccessControlApi accessControlApi = integrateApiFactory.getAccessControlApi();
            CompletableFuture<AccessToken> future = null;
            if (refresh) {
                future = accessControlApi.generateAccessTokenAsync(username);
            } else {
                future = accessControlApi.getUserTokenAsync(username);
            }
            setFuture(future);

            // get() blocks the job until the token arrives. A failed future throws an
            // ExecutionException that wraps the API error, which is why handleException checks
            // getCause().
            return future.get();
        }

        @Override
        public AccessToken handleException(IProgressMonitor monitor, Throwable jobException) {
            // A disabled user becomes a question instead of an error: the " (500)" suffix is
            // removed from the server message, and on yes an EnableUserJob runs. Other failures go
            // to the base handler. Either way the result is null, so getAccessToken returns null.
            if (jobException.getCause() instanceof UserDisabledException) {
                UserDisabledException userDisabledException = (UserDisabledException) jobException.getCause();
                String message = userDisabledException.getLocalizedMessage().replaceAll(" \\(500\\)", ""); //$NON-NLS-1$ //$NON-NLS-2$

                // asyncExec queues the question on the UI thread, where SWT dialogs have to be
                // opened.
                Display.getDefault().asyncExec(() -> {
                    boolean enable = MessageDialog.openQuestion(control.getShell(), "Disabled", String.format("%s Do you want to enable '%s' and generate its Access Token?", message, username));
                    if (enable) {
                        CoderUIJobRunner.getInstance().runUIJob(String.format("Enabling user '%s'", username), control.getShell(), new EnableUserJob(username, integrateInstance));
                    }
                });
            } else {
                super.handleException(monitor, jobException);
            }
            return null;
        }

        @Override
        public void jobCompleted(IProgressMonitor monitor, AccessToken jobResult) {
            super.jobCompleted(monitor, jobResult);
            // An expired token is not copied; copyAccessTokenToClipboard then requests a refreshed
            // one. A null result also copies nothing.
            boolean expired = jobResult != null && new Date().after(jobResult.expiryDate());
            if (!expired) {
                Display.getDefault().asyncExec( () -> {
                    if (jobResult != null) {
                        ClipboardUtil.copyText(jobResult.accessToken());
                        MessageDialog.openInformation(control.getShell(), "Success", "Access Token successfully copied to clipboard");
                    }
                });
            }
        }
    };

}
