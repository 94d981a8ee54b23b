/*
 * Dialog for editing which users and groups may invoke one service group on an instance. Building
 * the dialog area binds a permission viewer to two observable lists. It then runs a job that
 * fetches the group's current access control, keeps it as a baseline, and copies its users and
 * groups into those lists. A side effect enables Save only while isDirty sees the lists differ
 * from the baseline. Save snapshots the lists and writes a new access control in a job, closing
 * only on success; Cancel asks for confirmation when there are unsaved edits.
 */
package io.toro.coder.integrate.ui.invocation;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.IntegrateUIPlugin;
import io.toro.coder.integrate.ui.usermanager.PermissionViewer;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.ui.CoderUIJobBuilder;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.xtend.common.extensions.CollectionExtensions2;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.invocation.AccessControl;
import io.toro.martini.invocation.InvocableServiceApi;
import io.toro.martini.invocation.ServiceGroup;

import java.util.List;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class InvokePermissionDialog extends PersistedDialog {
  private final IntegrateInstance integrateInstance;
  
  /**
   * Used to reach the instance's InvocableServiceApi for both the fetch and the save.
   */
  @Extension
  private final IntegrateInstanceManager instanceManager;
  
  private final ServiceGroup serviceGroup;
  
  /**
   * Edited through the viewer's user table; filled from the fetched access control and snapshotted
   * on save.
   */
  private final IObservableList<String> users = new WritableList<String>();
  
  /**
   * Edited through the viewer's group table, in the same way as users.
   */
  private final IObservableList<String> groups = new WritableList<String>();
  
  /**
   * Baseline from the last fetch; stays null until the fetch job completes, which keeps isDirty
   * false and Save disabled.
   */
  private AccessControl inputAccessControl;
  
  /**
   * Only stores its arguments; nothing is fetched until the dialog area is created.
   */
  public InvokePermissionDialog(final Shell parentShell, final IntegrateInstanceManager instanceManager, final IntegrateInstance integrateInstance, final ServiceGroup serviceGroup) {
    super(parentShell);
    this.instanceManager = instanceManager;
    this.integrateInstance = integrateInstance;
    this.serviceGroup = serviceGroup;
  }
  
  public static void openInvokePermissionDialog(final Shell parentShell, final IntegrateInstanceManager instanceManager, final IntegrateInstance integrateInstance, final ServiceGroup serviceGroup) {
    InvokePermissionDialog _invokePermissionDialog = new InvokePermissionDialog(parentShell, instanceManager, integrateInstance, serviceGroup);
    _invokePermissionDialog.open();
  }
  
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    String _invokePermissionTitle = IntegrateMessages.invokePermissionTitle();
    newShell.setText(_invokePermissionTitle);
  }
  
  protected Point getDefaultDialogSizeSetting() {
    return new Point(600, 500);
  }
  
  protected AbstractUIPlugin getPlugin() {
    return IntegrateUIPlugin.getInstance();
  }
  
  public boolean isResizable() {
    return true;
  }
  
  public String getSettingsId() {
    return this.getClass().getName();
  }
  
  /**
   * Cancel closes at once when nothing changed, and otherwise only after the user confirms. Every
   * other button, which here is only Save, takes the save path.
   */
  public void buttonPressed(final int buttonId) {
    if ((buttonId == IDialogConstants.CANCEL_ID)) {
      if ((!this.isDirty())) {
        this.close();
      } else {
        String _unsavedChangesTitle = Messages.unsavedChangesTitle();
        String _closeWithoutSaving = Messages.closeWithoutSaving();
        Shell _shell = this.getShell();
        boolean _openConfirm = MessageDialog.openConfirm(_shell, _unsavedChangesTitle, _closeWithoutSaving);
        if (_openConfirm) {
          this.close();
        }
      }
    } else {
      // Snapshots the current list contents so the save works on fixed values rather than the live
      // observable lists.
      ImmutableList<String> _copyOf = ImmutableList.<String>copyOf(this.users);
      ImmutableList<String> _copyOf_1 = ImmutableList.<String>copyOf(this.groups);
      final boolean saved = this.saveServicePermissions(_copyOf, _copyOf_1);
      // When the save reports false, for example because the job was cancelled, the dialog stays
      // open and the edits are kept.
      if (saved) {
        this.okPressed();
      }
    }
  }
  
  public Control createDialogArea(final Composite parent) {
    Composite _xblockexpression = null;
    {
      // The content goes into a new composite inside the parent's area, but the method returns the
      // parent's area itself.
      final Control dialogArea = super.createDialogArea(parent);
      _xblockexpression = ((Composite) dialogArea);
      
      final Procedures.Procedure1<Composite> _function = (Composite it) -> {
        Controls.grabBoth(Controls.fillGridData(it));
        Controls.fillGridLayout(it);
        Controls.newLabel(it, IntegrateMessages.invokePermissionsDesc());
        // The viewer shows a user table, a group table and a toolbar; binding them to users and
        // groups makes table edits change those lists.
        PermissionViewer _permissionViewer = new PermissionViewer(it, PermissionViewer.USER_TABLE | PermissionViewer.GROUP_TABLE | PermissionViewer.SHOW_TOOLBAR, this.integrateInstance, this.instanceManager);
        final Procedures.Procedure1<PermissionViewer> _function_2 = (PermissionViewer it_1) -> {
          it_1.setEnabledUserTableMenu(true);
          Control _control = it_1.getControl();
          Controls.grabBoth(Controls.fillGridData(_control));
          it_1.setUsersTableInput(this.users);
          it_1.setGroupsTableInput(this.groups);
        };
        ObjectExtensions.<PermissionViewer>operator_doubleArrow(_permissionViewer, _function_2);
        // Fetching after the tables are bound means replacing the list contents also fills the
        // tables.
        this.fetchServicePermissions();
      };
      Controls.<Composite>newComposite(((Composite) dialogArea), _function);
    }
    return _xblockexpression;
  }
  
  public void createButtonsForButtonBar(final Composite parent) {
    // Save uses OK_ID, so buttonPressed sends it down the save path rather than the cancel path.
    final Button saveButton = this.createButton(parent, IDialogConstants.OK_ID, Messages.save(), true);
    final Procedures.Procedure1<Button> _function = (Button it) -> {
      final Runnable _function_1 = () -> {
        it.setEnabled(this.isDirty());
      };
      // The runnable reads users and groups through isDirty, so it runs again whenever either
      // observable list changes. That keeps the Save button's enabled state in step with the
      // edits.
      ISideEffect.create(Controls.<Button>guard(it, _function_1));
    };
    ObjectExtensions.<Button>operator_doubleArrow(saveButton, _function);
    this.createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
  }
  
  private void fetchServicePermissions() {
    // The job is tied to the dialog's shell. Its body fetches this group's access control through
    // the API, and the completion step stores the result.
    final Procedures.Procedure1<CoderUIJobBuilder<AccessControl>> _function = (CoderUIJobBuilder<AccessControl> it) -> {
      Shell _shell = this.getShell();
      it.setControl(_shell);
      final Procedures.Procedure2<IProgressMonitor, AccessControl> _function_1 = (IProgressMonitor m, AccessControl a) -> {
        // The baseline is set before the lists are replaced, so the side effect triggered by the
        // replacement already sees a non-null baseline.
        this.inputAccessControl = a;
        CollectionExtensions2.<String>replace(this.users, a.users());
        CollectionExtensions2.<String>replace(this.groups, a.groups());
      };
      it.onComplete(_function_1);
      final Functions.Function1<IProgressMonitor, AccessControl> _function_2 = (IProgressMonitor m) -> {
        InvocableServiceApi _api = this.instanceManager.getApi(this.integrateInstance.getName(), InvocableServiceApi.class);
        return _api.getAccessControl(this.serviceGroup);
      };
      it.runSync(_function_2);
    };
    CoderUIJobBuilder.<AccessControl>createJob(IntegrateMessages.fetchingServicePermissions(), _function);
  }
  
  /**
   * Returns true only when the job yields a non-null result and was not cancelled. The job body
   * returns true once saveAccessControl returns.
   */
  private boolean saveServicePermissions(final List<String> users, final List<String> groups) {
    Boolean _xblockexpression = null;
    {
      final Procedures.Procedure1<CoderUIJobBuilder<Boolean>> _function = (CoderUIJobBuilder<Boolean> it) -> {
        Shell _shell = this.getShell();
        it.setControl(_shell);
      };
      final Functions.Function1<IProgressMonitor, Boolean> _function_1 = (IProgressMonitor m) -> {
        boolean _xblockexpression_1 = false;
        {
          // The new access control carries only the snapshot users and groups.
          final AccessControl accessControl = AccessControl.builder().users(users).groups(groups).build();
          InvocableServiceApi _api = this.instanceManager.getApi(this.integrateInstance.getName(), InvocableServiceApi.class);
          _api.saveAccessControl(this.serviceGroup, accessControl);
          _xblockexpression_1 = true;
        }
        return Boolean.valueOf(_xblockexpression_1);
      };
      final CoderJob<Boolean> job = CoderUIJobBuilder.<Boolean>createJob(IntegrateMessages.savingServicePermissions(), _function).<Boolean>runSync(_function_1);
      boolean _xifexpression = false;
      // Both conditions must hold. A null result or a cancelled job makes this method return
      // false.
      if (((job.getResult() != null) && (!job.isCanceled()))) {
        _xifexpression = (job.getResult()).booleanValue();
      }
      _xblockexpression = Boolean.valueOf(_xifexpression);
    }
    return (boolean) _xblockexpression;
  }
  
  /**
   * The lists are compared to the baseline with List equality, which is order-sensitive. With a
   * baseline of [a, b], a list holding [b, a] counts as changed, and so does any added or removed
   * name.
   */
  private boolean isDirty() {
    boolean _xblockexpression = false;
    {
      // Nothing to compare against until the permissions have been fetched
      if (this.inputAccessControl == null) {
        return false;
      }
      boolean dirty = false;
      final List<String> fetchedUsers = this.inputAccessControl.users();
      boolean _equal = Objects.equal(this.users, fetchedUsers);
      final boolean usersChanged = (!_equal);
      final List<String> fetchedGroups = this.inputAccessControl.groups();
      boolean _equal_1 = Objects.equal(this.groups, fetchedGroups);
      final boolean groupsChanged = (!_equal_1);
      boolean _and = false;
      if (!(this.inputAccessControl != null)) {
        _and = false;
      } else {
        _and = (usersChanged || groupsChanged);
      }
      dirty = _and;
      _xblockexpression = dirty;
    }
    return _xblockexpression;
  }
}
