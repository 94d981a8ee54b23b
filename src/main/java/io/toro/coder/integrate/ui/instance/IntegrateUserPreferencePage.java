/*
 * Runs a preference page that edits a working copy of the user manager's users in a one-column
 * table. init fetches the services, loads the list through initCache and registers a muteable
 * listener whose handleChanges reloads the list on any user change. Add, edit and delete only
 * change the list and enable Apply, and Revert reloads it from the manager. performOk replaces
 * every user in the manager with the list; the page stores no settings of its own.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.core.util.Togglable;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.IntegrateUserChangedEvent;
import io.toro.coder.integrate.api.IntegrateUserListener;
import io.toro.coder.integrate.api.IntegrateUserManager;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ISelectionListener;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class IntegrateUserPreferencePage extends PreferencePage
        implements IWorkbenchPreferencePage, IntegrateUserListener {

  private IntegrateUserManager userManager;
  private CoderHttpService httpService;
  /**
   * Working copy bound to the table; deletions and additions reach the manager only through
   * replaceAll in performOk.
   */
  private IObservableList<IntegrateUser> users;
  private Togglable<IntegrateUserListener> userListener;
  private TableViewer userViewer;

  public void init(IWorkbench workbench) {
    userManager  = workbench.getService(IntegrateUserManager.class);
    httpService  = workbench.getService(CoderHttpService.class);
    users        = new WritableList<>();
    // Loaded before the viewer exists; the observable list lets the viewer show this content and
    // later changes once bound.
    initCache();
    userListener = Togglable.create(IntegrateUserListener.class, this);
    // The wrapper is what gets registered, so dispose has to remove this same object.
    userManager.addIntegrateUserListener(userListener.getListener());
    setDescription("Manage TORO Users");
  }

  @Override
  public void dispose() {
    super.dispose();
    userManager.removeIntegrateUserListener(userListener.getListener());
  }

  protected Control createContents(Composite parent) {
    Composite component = new Composite(parent, SWT.NONE);
    GridLayoutFactory.fillDefaults().numColumns(2).applyTo(component);
    GridDataFactory  .fillDefaults()               .applyTo(component);

    Composite tableComponent = new Composite(component, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(tableComponent);
    TableColumnLayout tableLayout = new TableColumnLayout();
    tableComponent.setLayout(tableLayout);
    userViewer = new TableViewer(tableComponent, SWT.SINGLE | SWT.FULL_SELECTION);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(userViewer.getControl());
    userViewer.getTable().setLinesVisible(false);
    TableViewerColumn col = new TableViewerColumn(userViewer, SWT.NONE);
    // The single column takes all the weight, so it fills the table width.
    tableLayout.setColumnData(col.getColumn(), new ColumnWeightData(100));
    userViewer.setContentProvider(new ObservableListContentProvider());
    userViewer.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element) {
        // Each row shows only the user's name.
        return ((IntegrateUser) element).getName();
      }
    });
    userViewer.setInput(users);

    ToolBar toolBar = new ToolBar(component,  SWT.FLAT | SWT.VERTICAL);
    CoderStyleUtil.styleFlatButton(toolBar);
    GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(toolBar);

    ToolItem addItem = new ToolItem(toolBar, SWT.PUSH);
    addItem.setImage(CoderUIPlugin.getImage("add"));
    addItem.setToolTipText("Add a TORO User");
    addItem.addSelectionListener((ISelectionListener) e -> openConfigureDialog(null));

    ToolItem editItem = new ToolItem(toolBar, SWT.PUSH);
    editItem.setImage(CoderUIPlugin.getImage("edit"));
    editItem.setToolTipText("Edit the selected TORO User");
    editItem.setEnabled(false);
    editItem.addSelectionListener((ISelectionListener) e -> {
      if (!userViewer.getSelection().isEmpty()) {
        openConfigureDialog((IntegrateUser) userViewer.getStructuredSelection().getFirstElement());
      }
    });

    ToolItem deleteItem = new ToolItem(toolBar, SWT.PUSH);
    deleteItem.setImage(CoderUIPlugin.getImage("delete"));
    deleteItem.setToolTipText("Delete the selected TORO User");
    deleteItem.setEnabled(false);
    deleteItem.addSelectionListener((ISelectionListener) e -> {
      if (!userViewer.getSelection().isEmpty()) {
        deleteUser((IntegrateUser) userViewer.getStructuredSelection().getFirstElement());
      }
    });

    // Edit and delete are enabled only while a row is selected.
    userViewer.addSelectionChangedListener(e -> {
      if (e.getSelection().isEmpty()) {
        editItem.setEnabled(false);
        deleteItem.setEnabled(false);
      } else {
        editItem.setEnabled(true);
        deleteItem.setEnabled(true);
      }
    });

    // Opens an external profile page with the system's default program, outside the preference
    // workflow.
    Link link = new Link(component, SWT.NONE);
    link.setText("<A>Modify TORO User profile...</A>");
    link.addSelectionListener((ISelectionListener) e -> Program.launch("https://accounts.example/member/myprofile"));
    // Hides Restore Defaults, since this page has no default values, which leaves Revert and Apply
    // in the button bar.
    noDefaultButton();
    return component;
  }

  @Override
  public void createControl(Composite parent) {
    super.createControl(parent);
    getApplyButton().setEnabled(false);
  }

  protected void contributeButtons(Composite parent) {
    ((GridLayout) parent.getLayout()).numColumns++;
    Button revertBtn = new Button(parent, SWT.PUSH);
    GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    data.widthHint = convertHorizontalDLUsToPixels(61);
    revertBtn.setLayoutData(data);
    revertBtn.setText("Revert");
    revertBtn.addSelectionListener((ISelectionListener) e -> {
      // Reloads from the manager, dropping unapplied adds, edits and deletions.
      initCache();
      getApplyButton().setEnabled(false);
    });
  }

  private void initCache() {
    users.clear();
    // The content provider follows clear and addAll, so no explicit refresh is needed here.
    users.addAll(userManager.getUsers());
  }

  private void deleteUser(IntegrateUser user) {
    boolean confirmed = MessageDialog.openConfirm(
      getShell(), 
      "Delete TORO User", 
      String.format("Are you sure you want to delete TORO User %s ?", user.getName())
    );
    // A false remove means the user is no longer in the list, and Apply stays unchanged.
    if (confirmed && users.remove(user)) {
      preferencesChanged();
    }
  }

  private void openConfigureDialog(IntegrateUser user) {
    // Gets the working list; a null user means add, otherwise the selected user is edited.
    ConfigureIntegrateUserDialog dialog = new ConfigureIntegrateUserDialog(
      getShell(), httpService, user, users
    );
    if (dialog.open() == Window.OK) {
      if (user == null) {
        user = dialog.getIntegrateUser();
        users.add(user);
      }
      // A full refresh is used because an edit can change a shown name without changing list
      // membership.
      userViewer.refresh();
      preferencesChanged();
    }
  }

  private void preferencesChanged() {
    // There is no validation on this page, so any change enables Apply.
    getApplyButton().setEnabled(true);
  }

  public void handleChanges(IntegrateUserChangedEvent event) {
    // Any change reported by the manager rebuilds the list, discarding unapplied edits.
    initCache();
  }

  public boolean performOk() {
    // Replaces the manager's whole set, so users deleted here are removed there as well.
    userManager.replaceAll(users);
    getApplyButton().setEnabled(false);
    return true;
  }
}
