/*
 * Runs a workbench preference page that edits a working copy of the registered instances, the
 * active user of each, and three connection settings, and writes them all back on OK or Apply.
 * init fetches the services, registers a muteable user listener and fills the observable instance
 * list and the name-to-user map through initCache; createContents binds the table to that list and
 * loads the settings from the scoped preference store. Add, edit and delete only change the
 * working copy and then call preferencesChanged, which validates the settings and updates Apply.
 * performOk adds unknown users to the user manager, replaces every stored instance and saves the
 * settings, while any outside user change reloads the working copy and drops unapplied edits.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.core.util.Togglable;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.IntegrateUserChangedEvent;
import io.toro.coder.integrate.api.IntegrateUserListener;
import io.toro.coder.integrate.api.IntegrateUserManager;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ISelectionListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class IntegrateInstancePreferencePage extends PreferencePage
        implements IWorkbenchPreferencePage, IntegrateUserListener {

  /**
   * Holds the keys autoReconnect, autoReconnectDelay and requestTimeout; it is created at the end
   * of init, and createContents reads it through resetValues.
   */
  private ScopedPreferenceStore store;
  private IntegrateInstanceStore instanceStore;
  private IntegrateUserManager userManager;
  private CoderHttpService httpService;
  /**
   * Working copy shown by the table; nothing here reaches the instance store until performOk calls
   * replaceAll.
   */
  private IObservableList<IntegrateInstance> instances;
  /**
   * Active user per instance, keyed by instance name; the third column shows a placeholder when a
   * name has no entry.
   */
  private Map<String, IntegrateUser> activeUsers;
  private TableViewer instanceViewer;
  /**
   * Wraps this page so it can be muted; the same wrapped object must be passed both to add and to
   * remove on the user manager.
   */
  private Togglable<IntegrateUserListener> userListener;
  private Button autoReconnectBtn;
  private Spinner reconnectIntervalSp;
  private Spinner requestTimeoutSp;

  public void init(IWorkbench workbench) {
    instanceStore = workbench.getService(IntegrateInstanceStore.class);
    userManager   = workbench.getService(IntegrateUserManager.class);
    httpService   = workbench.getService(CoderHttpService.class);
    userListener  = Togglable.create(IntegrateUserListener.class, this);
    // The wrapper, not the page itself, is registered, which is what lets performOk switch
    // notifications off while it adds users.
    userManager.addIntegrateUserListener(userListener.getListener());
    instances   = new WritableList<>();
    activeUsers = new HashMap<>();
    // Runs before createContents, so instanceViewer is still null here and initCache skips its
    // refresh.
    initCache();
    setDescription("Manage TORO Integrate instances");
    store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "io.toro.coder");
  }

  public void applyData(Object data) {
    // Boolean data asks the page to open the add-instance dialog once shown
    if (data instanceof Boolean) {
      // asyncExec queues the dialog on the UI thread, so applyData returns before the modal dialog
      // blocks.
      getShell().getDisplay().asyncExec(() -> openConfigureDialog(null));
    }
  }

  @Override
  public void dispose() {
    super.dispose();
    // Without this, the manager would keep calling handleChanges, and so initCache, on a disposed
    // page.
    userManager.removeIntegrateUserListener(userListener.getListener());
  }

  protected Control createContents(Composite parent) {
    Composite component = new Composite(parent, SWT.NONE);
    // Two columns: the table on the left and the vertical toolbar on the right, with the settings
    // composite below spanning both.
    GridLayoutFactory.fillDefaults().numColumns(2).applyTo(component);
    GridDataFactory  .fillDefaults()               .applyTo(component);

    Composite tableComponent = new Composite(component, SWT.NONE);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(tableComponent);
    // Column widths follow the weights 20, 40 and 40, so Name gets a fifth of the width and
    // Address and active user two fifths each.
    TableColumnLayout tableLayout = new TableColumnLayout();
    tableComponent.setLayout(tableLayout);

    instanceViewer = new TableViewer(tableComponent, SWT.FULL_SELECTION | SWT.SINGLE | SWT.READ_ONLY);
    instanceViewer.getTable().setHeaderVisible(true);
    instanceViewer.getTable().setLinesVisible(false);

    TableViewerColumn nameCol = new TableViewerColumn(instanceViewer, SWT.NONE);
    nameCol.getColumn().setText("Name");
    tableLayout.setColumnData(nameCol.getColumn(), new ColumnWeightData(20, true));

    TableViewerColumn addressCol = new TableViewerColumn(instanceViewer, SWT.NONE);
    addressCol.getColumn().setText("Address");
    tableLayout.setColumnData(addressCol.getColumn(), new ColumnWeightData(40, true));

    TableViewerColumn activeUserCol = new TableViewerColumn(instanceViewer, SWT.NONE);
    activeUserCol.getColumn().setText("Active TORO User");
    tableLayout.setColumnData(activeUserCol.getColumn(), new ColumnWeightData(40, true));

    instanceViewer.setLabelProvider(new IntegrateInstanceLabelProvider());
    instanceViewer.setContentProvider(new ObservableListContentProvider());
    // The content provider tracks adds and removes on instances, so rows follow list changes; a
    // change only in activeUsers still needs a refresh, since the label provider reads that map.
    instanceViewer.setInput(instances);

    ToolBar toolBar = new ToolBar(component,  SWT.FLAT | SWT.VERTICAL);
    CoderStyleUtil.styleFlatButton(toolBar);
    GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.TOP).applyTo(toolBar);

    ToolItem addItem = new ToolItem(toolBar, SWT.PUSH);
    addItem.setImage(CoderUIPlugin.getImage(Images.ADD));
    addItem.setToolTipText("Add a TORO Integrate instance");
    addItem.addSelectionListener((ISelectionListener) e -> openConfigureDialog(null));

    ToolItem editItem = new ToolItem(toolBar, SWT.PUSH);
    editItem.setImage(CoderUIPlugin.getImage(Images.EDIT));
    editItem.setToolTipText("Edit the selected TORO Integrate instance");
    editItem.setEnabled(false);
    editItem.addSelectionListener((ISelectionListener) e -> {
      if (!instanceViewer.getSelection().isEmpty()) {
        openConfigureDialog((IntegrateInstance) instanceViewer.getStructuredSelection().getFirstElement());
      }
    });

    ToolItem deleteItem = new ToolItem(toolBar, SWT.PUSH);
    deleteItem.setImage(CoderUIPlugin.getImage(Images.DELETE));
    deleteItem.setToolTipText("Delete the selected TORO Integrate instance");
    deleteItem.setEnabled(false);
    deleteItem.addSelectionListener((ISelectionListener) e -> {
      if (!instanceViewer.getSelection().isEmpty()) {
        deleteInstance((IntegrateInstance) instanceViewer.getStructuredSelection().getFirstElement());
      }
    });

    Composite fieldComposite = new Composite(component, SWT.NONE);
    GridDataFactory.swtDefaults().span(2, 1).grab(true, false).applyTo(fieldComposite);
    GridLayoutFactory.swtDefaults().numColumns(2).applyTo(fieldComposite);

    LabelBuilder.newLabel(fieldComposite, SWT.NONE, "Auto Reconnect:")
                .toolTipText("Automatically reconnect registered TORO Integrate instances.")
                .layoutData(GridDataFactory.swtDefaults().create())
                .build();

    autoReconnectBtn = ButtonBuilder.newButton(fieldComposite, SWT.CHECK, "")
                                    .selectionListener((ISelectionListener) e -> preferencesChanged())
                                    .layoutData(GridDataFactory.swtDefaults().create())
                                    .build();

    LabelBuilder.newLabel(fieldComposite, SWT.NONE, "Auto Reconnect Interval (ms):")
                .toolTipText("Interval in milliseconds between each connection attempt.")
                .layoutData(GridDataFactory.swtDefaults().create())
                .build();

    reconnectIntervalSp = new Spinner(fieldComposite, SWT.BORDER);
    GridDataFactory.fillDefaults().applyTo(reconnectIntervalSp);
    // The 1000 minimum matches the lower bound checked in preferencesChanged; the maximum accepts
    // any positive int.
    reconnectIntervalSp.setMinimum(1000);
    reconnectIntervalSp.setMaximum(Integer.MAX_VALUE);
    reconnectIntervalSp.addModifyListener(e -> preferencesChanged());

    LabelBuilder.newLabel(fieldComposite, "Request Timeout (s):")
                .toolTipText("Duration in seconds before a request should timeout");

    requestTimeoutSp = new Spinner(fieldComposite, SWT.BORDER);
    GridDataFactory.fillDefaults().applyTo(requestTimeoutSp);
    requestTimeoutSp.setMinimum(1);
    requestTimeoutSp.setMaximum(60);
    requestTimeoutSp.addModifyListener(e -> preferencesChanged());

    // Edit and delete are enabled only while a row is selected, and their handlers check the
    // selection again before acting.
    instanceViewer.addSelectionChangedListener(e -> {
      if (e.getSelection().isEmpty()) {
        editItem.setEnabled(false);
        deleteItem.setEnabled(false);
      } else {
        editItem.setEnabled(true);
        deleteItem.setEnabled(true);
      }
    });

    // Fills the three controls from the current preference values.
    resetValues();
    return component;
  }
  
  @Override
  public void createControl(Composite parent) {
    super.createControl(parent);
    // Apply starts disabled; preferencesChanged turns it on through updateApplyButton, and
    // performOk turns it off again.
    getApplyButton().setEnabled(false);
  }

  protected void contributeButtons(Composite parent) {
    ((GridLayout) parent.getLayout()).numColumns++;
    Button revertBtn = new Button(parent, SWT.PUSH);
    GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    data.widthHint = convertHorizontalDLUsToPixels(61);
    revertBtn.setLayoutData(data);
    revertBtn.setText("Revert");
    // Reloads the settings and rebuilds the working copy from the stores, dropping every unapplied
    // change.
    revertBtn.addSelectionListener((ISelectionListener) e -> { 
      resetValues(); 
      initCache(); 
      getApplyButton().setEnabled(false);
    });
  }

  private void initCache() {
    // Both caches are emptied first, so entries removed in the stores do not linger; only
    // instances whose store reports an active user get a map entry.
    instances.clear();
    activeUsers.clear();
    instances.addAll(instanceStore.getInstances());
    instances.forEach(instance -> {
      instanceStore.getActiveUser(instance).ifPresent(user -> {
        activeUsers.put(instance.getName(), user);
      });
    });
    // Null while init is still running, because the viewer is built later in createContents.
    if (instanceViewer != null) {
      instanceViewer.refresh();
    }
  }

  private void deleteInstance(IntegrateInstance instance) {
    boolean confirmed = MessageDialog.openConfirm(
      getShell(), 
      "Delete Integrate instance", 
      String.format("Are you sure you want to delete Integrate instance %s ?", instance.getName())
    );
    // remove returns false when the instance is no longer in the list, for example after a reload;
    // then the map and Apply are left alone.
    if (confirmed && instances.remove(instance)) {
      activeUsers.remove(instance.getName());
      preferencesChanged();
    }
  }

  private void openConfigureDialog(IntegrateInstance instance) {
    // The dialog receives the working list and user map; a null instance means add, otherwise the
    // selected instance is edited.
    ConfigureIntegrateInstanceDialog dialog = new ConfigureIntegrateInstanceDialog(
      getShell(), userManager, httpService, instance, instances, activeUsers
    );
    if (dialog.open() == Window.OK) {
      // When adding, the dialog supplies the new object and it is appended; when editing, the same
      // object stays in the list.
      if (instance == null) {
        instance = dialog.getIntegrateInstance();
        instances.add(instance);
      }
      IntegrateUser activeUser = dialog.getIntegrateUser();
      // put replaces any earlier user under this name; a null user leaves get returning null, so
      // the row shows the placeholder.
      activeUsers.put(instance.getName(), activeUser);
      // Refreshes only this row, which rereads its name, address and active user.
      instanceViewer.refresh(instance);
      preferencesChanged();
    }
  }
  
  /**
   * The reconnect interval and the request timeout are checked. The error is cleared first, so a
   * corrected value removes an earlier message.
   */
  private void preferencesChanged() {
    boolean valid = true;
    // Each check can set its own message, and a later one replaces an earlier one; for example,
    // text "500" parses to 500, which is under 1000 and gives the interval message.
    setErrorMessage(null);
    try {
      long value = Long.valueOf(reconnectIntervalSp.getText());
      if (value < 1000) {
        valid = false;
        setErrorMessage("Auto Reconnect Interval cannot be under 1000ms");
      }
    } catch (NumberFormatException e) {
      valid = false;
      setErrorMessage("Auto Reconnect Interval must be a number");
    }
    try {
      Long.valueOf(requestTimeoutSp.getText());
    } catch (NumberFormatException e) {
      valid = false;
      setErrorMessage("Request Timeout must be a number");
    }
    // setValid controls whether the container accepts OK, and updateApplyButton then sets Apply to
    // match isValid.
    setValid(valid);
    
    updateApplyButton();
  }

  public void handleChanges(IntegrateUserChangedEvent event) {
    initCache();
  }

  public boolean performOk() {
    // Keeps only chosen users that the manager does not know by name, so putAll adds just the new
    // ones.
    List<IntegrateUser> userToAdd = activeUsers.values().stream()
      .filter(user -> !userManager.getUserByName(user.getName()).isPresent())
      .collect(Collectors.toList());
    // Mute this page's own listener so adding users doesn't reload the cache mid-save
    userListener.setToggle(false);
    userManager.putAll(userToAdd);
    // Re-enabled right after putAll, so later outside changes reload the cache again.
    userListener.setToggle(true);
    
    // The instance store gets each instance name mapped to a user name rather than the user
    // objects.
    Map<String, String> users = activeUsers.entrySet().stream()
      .collect(Collectors.toMap(
        Map.Entry::getKey, 
        entry -> entry.getValue().getName()
      ));
    // Replaces the whole stored set, so instances deleted on this page disappear from the store.
    instanceStore.replaceAll(instances, users);
    
    store.setValue("autoReconnect", autoReconnectBtn.getSelection());
    // Saved as longs; resetValues and performDefaults read them back and cast them to int for the
    // spinners.
    store.setValue("autoReconnectDelay", Long.valueOf(reconnectIntervalSp.getText()).longValue());
    store.setValue("requestTimeout", Long.valueOf(requestTimeoutSp.getText()).longValue());
    try {
      // On IOException the message is shown and false is returned, so the page stays open and
      // Apply stays as it was.
      store.save();
    } catch (IOException e) {
      setErrorMessage("Failed to save the preferences: " + e.getMessage());
      return false;
    }
    
    getApplyButton().setEnabled(false);
    return true;
  }

  @Override
  protected void performDefaults() {
    autoReconnectBtn  .setSelection(store.getDefaultBoolean("autoReconnect"));
    // Defaults are cast to int, as in resetValues; the instance list and users are not touched.
    reconnectIntervalSp .setSelection((int) store.getDefaultLong("autoReconnectDelay"));
    requestTimeoutSp  .setSelection((int) store.getDefaultLong("requestTimeout"));
    // The superclass call updates the Apply button after the controls change.
    super.performDefaults();
  }

  private void resetValues() {
    autoReconnectBtn  .setSelection(store.getBoolean("autoReconnect"));
    reconnectIntervalSp .setSelection((int) store.getLong("autoReconnectDelay"));
    requestTimeoutSp  .setSelection((int) store.getLong("requestTimeout"));
  }

  /**
   * Registers no listeners, and isLabelProperty is false, so rows change only through viewer
   * refreshes.
   */
  private class IntegrateInstanceLabelProvider implements ITableLabelProvider {

    public void addListener(ILabelProviderListener listener) {
    }

    public void dispose() {
    }

    public boolean isLabelProperty(Object element, String property) {
      return false;
    }

    public void removeListener(ILabelProviderListener listener) {
    }

    public Image getColumnImage(Object element, int columnIndex) {
      return null;
    }

    /**
     * Indices follow column creation order, 0 for name, 1 for address and 2 for active user; any
     * other index gets null.
     */
    public String getColumnText(Object element, int columnIndex) {
      IntegrateInstance instance = (IntegrateInstance) element;
      switch (columnIndex) {
        case 0 :
          return instance.getName();
        case 1 :
          return instance.getAddress();
        case 2 :
          IntegrateUser activeUser = activeUsers.get(instance.getName());
          if (activeUser != null) {
            return activeUser.getName();
          }
          // Shown for instances with no map entry, or with a null user stored under their name.
          return "<no active user>";
      }
      return null;
    }
  }
}
