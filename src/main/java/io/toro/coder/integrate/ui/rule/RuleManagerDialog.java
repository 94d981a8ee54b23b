/*
 * Shows a resizable dialog with two tabs, throttling rules and monitor rules, for one Integrate
 * instance. Each tab is a master-details editor whose rules are fetched by a job from the
 * instance's ThrottlingApi or MonitorApi. Each editor reports its dirty state into dirtyThrottling
 * or dirtyMonitor, which puts an asterisk in the tab title and makes close ask for confirmation.
 * selectedTab names the editor that the save shortcut acts on; folder selection listeners set it,
 * and so does a synthetic Selection event sent when defaultRuleMetadata opens its tab. The
 * display-wide key filter is added in configureShell and removed in close just before the dialog
 * actually closes.
 */
package io.toro.coder.integrate.ui.rule;

import io.toro.coder.help.HelpUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.IntegrateUIPlugin;
import io.toro.coder.integrate.ui.rule.monitor.MonitorRuleMasterDetails;
import io.toro.coder.integrate.ui.rule.throttling.ThrottlingRuleMasterDetails;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.job.ui.CoderUIJobBuilder;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.xtend.common.extensions.CollectionExtensions2;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.common.data.Pageable;
import io.toro.martini.monitor.AbstractApiRuleMetadata;
import io.toro.martini.monitor.MonitorApi;
import io.toro.martini.monitor.MonitorRuleMetadata;
import io.toro.martini.throttling.ThrottlingApi;
import io.toro.martini.throttling.ThrottlingRuleMetadata;

import java.util.List;
import java.util.Objects;

import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.DialogTray;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class RuleManagerDialog extends PersistedDialog {
  /**
   * Looks up the ThrottlingApi and MonitorApi for this instance when rules are fetched, and is
   * handed on to both master-details editors.
   */
  @Extension
  private final IntegrateInstanceManager instanceManager;
  
  /**
   * Its name selects which instance's APIs are queried; it is also passed to both editors.
   */
  private final IntegrateInstance integrateInstance;
  
  private final IntegratePackageManager packageManager;
  
  /**
   * Mirrors the throttling editor's dirty observable; close reads it together with dirtyMonitor to
   * decide whether to ask before discarding edits.
   */
  private boolean dirtyThrottling = false;
  
  private boolean dirtyMonitor = false;
  
  /**
   * Registered on the whole Display for KeyUp, so it receives key events from every shell, not
   * only this dialog.
   */
  private final Listener displayKeyListener;
  
  /**
   * Target of saveCurrentTab; the throttling editor sets it when it is built and selection
   * listeners change it, so it is null only before that.
   */
  private AbstractRuleMasterDetails<?> selectedTab;
  
  /**
   * Optional rule to open once rules are loaded; its runtime type picks the tab, and null leaves
   * the tabs untouched.
   */
  private final AbstractApiRuleMetadata defaultRuleMetadata;
  
  public RuleManagerDialog(final Shell parentShell, final IntegrateInstanceManager instanceManager, final IntegrateInstance integrateInstance, final IntegratePackageManager packageManager, final AbstractApiRuleMetadata defaultRuleMetadata) {
    super(parentShell);
    this.setHelpAvailable(true);
    IntegrateInstanceManager _requireNonNull = Objects.<IntegrateInstanceManager>requireNonNull(instanceManager, "null instanceManager");
    this.instanceManager = _requireNonNull;
    IntegrateInstance _requireNonNull_1 = Objects.<IntegrateInstance>requireNonNull(integrateInstance, "null integrateInstance");
    this.integrateInstance = _requireNonNull_1;
    IntegratePackageManager _requireNonNull_2 = Objects.<IntegratePackageManager>requireNonNull(packageManager, "null packageManager");
    this.packageManager = _requireNonNull_2;
    // Unlike the three collaborators checked above, defaultRuleMetadata may be null.
    this.defaultRuleMetadata = defaultRuleMetadata;
    // Ctrl/Cmd+S while this dialog is active saves the current tab
    final Listener _function = (Event it) -> {
      // Because display filters see keys from any shell, such as a confirm dialog opened on top,
      // the shortcut acts only while this dialog's shell is active.
      boolean _equal = com.google.common.base.Objects.equal(Display.getCurrent().getActiveShell(), this.getShell());
      if (_equal) {
        // MOD1 is Ctrl on most platforms and Command on macOS; for letter keys keyCode holds the
        // lowercase character, hence the comparison with 's'.
        if (((it.stateMask & SWT.MOD1) != 0)) {
          char _charAt = "s".charAt(0);
          boolean _equals = (it.keyCode == _charAt);
          if (_equals) {
            this.saveCurrentTab();
          }
        }
      }
    };
    this.displayKeyListener = _function;
  }
  
  /**
   * Opens the dialog with no rule preselected.
   */
  public static void openRuleDialog(final Shell parentShell, final IntegrateInstanceManager instanceManager, final IntegrateInstance integrateInstance, final IntegratePackageManager packageManager) {
    new RuleManagerDialog(parentShell, instanceManager, integrateInstance, packageManager, null).open();
  }
  
  /**
   * Opens the dialog and, once the matching tab's rules have loaded, selects that tab and edits
   * defaultRuleMetadata.
   */
  public static void openRuleDialog(final Shell parentShell, final IntegrateInstanceManager instanceManager, final IntegrateInstance integrateInstance, final IntegratePackageManager packageManager, final AbstractApiRuleMetadata defaultRuleMetadata) {
    new RuleManagerDialog(parentShell, instanceManager, integrateInstance, packageManager, defaultRuleMetadata).open();
  }
  
  @Override
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(io.toro.coder.integrate.ui.IntegrateMessages.integrateThrottlingMonitoringManagerTitle());
    // Added here because the Display is reached through the new shell; close removes it again
    // before disposing the shell.
    newShell.getDisplay().addFilter(SWT.KeyUp, this.displayKeyListener);
    // The throttling help page is the starting context; the folder selection listener in
    // createDialogArea switches it per tab.
    HelpUtil.setHelp(newShell, "io.toro.coder.integrate.ui.rule_manager_dialog_throttling");
  }
  
  @Override
  public Point getDefaultDialogSizeSetting() {
    return new Point(900, 600);
  }
  
  @Override
  public AbstractUIPlugin getPlugin() {
    return IntegrateUIPlugin.getInstance();
  }
  
  @Override
  public String getSettingsId() {
    // Uses the class name as the settings id, so every RuleManagerDialog returns the same id.
    return this.getClass().getName();
  }
  
  @Override
  public boolean isResizable() {
    return true;
  }
  
  @Override
  public boolean close() {
    // When either tab has unsaved edits the user must confirm; declining returns false and keeps
    // both the dialog and its key filter. Otherwise the filter is removed before super.close,
    // while getShell can still reach the Display.
    boolean _switchResult = false;
    boolean _elvis = false;
    // Same as dirtyThrottling || dirtyMonitor; for example a clean throttling tab with a dirty
    // monitor tab still gives true.
    if (this.dirtyThrottling) {
      _elvis = true;
    } else {
      _elvis = this.dirtyMonitor;
    }
    final boolean dirty = _elvis;
    if (dirty) {
      boolean _switchResult_1 = false;
      final boolean confirmed = MessageDialog.openConfirm(this.getShell(), Messages.unsavedChangesTitle(), Messages.closeWithoutSaving());
      if (confirmed) {
        this.getShell().getDisplay().removeFilter(SWT.KeyUp, this.displayKeyListener);
        _switchResult_1 = super.close();
      } else {
        _switchResult_1 = false;
      }
      _switchResult = _switchResult_1;
    } else {
      boolean _switchResult_2 = false;
      this.getShell().getDisplay().removeFilter(SWT.KeyUp, this.displayKeyListener);
      _switchResult_2 = super.close();
      _switchResult = _switchResult_2;
    }
    return _switchResult;
  }
  
  @Override
  public void buttonPressed(final int buttonId) {
    // Routes the Close button through close so that the unsaved-changes check runs.
    if ((buttonId == IDialogConstants.CLOSE_ID)) {
      this.close();
    } else {
      super.buttonPressed(buttonId);
    }
  }
  
  @Override
  public void createButtonsForButtonBar(final Composite parent) {
    // The only button is Close; saving is done per tab through its editor or Ctrl/Cmd+S.
    super.createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
  }
  
  @Override
  public Control createDialogArea(final Composite parent) {
    Control _dialogArea = super.createDialogArea(parent);
    final Procedures.Procedure1<Composite> _function = (Composite it) -> {
      Controls.fillGridLayout(it);
      final Procedures.Procedure1<CTabFolder> _function_1 = (CTabFolder folder) -> {
        Controls.grabBoth(Controls.fillGridData(folder));
        // Creation order fixes the indices: throttling is tab 0 and monitor is tab 1, the numbers
        // the selection listeners here and in each tab compare against.
        this.createThrottlingRulesTab(folder);
        this.createMonitorRulesTab(folder);
        final Procedures.Procedure1<SelectionEvent> _function_2 = (SelectionEvent event) -> {
          final Shell shell = this.getShell();
          String _xifexpression = null;
          // Index 0 maps to the throttling help page and 1 to the monitoring page; any other index
          // leaves the id null.
          int _selectionIndex = ((CTabFolder) event.widget).getSelectionIndex();
          boolean _equals = (_selectionIndex == 0);
          if (_equals) {
            _xifexpression = "io.toro.coder.integrate.ui.rule_manager_dialog_throttling";
          } else {
            String _xifexpression_1 = null;
            int _selectionIndex_1 = ((CTabFolder) event.widget).getSelectionIndex();
            boolean _equals_1 = (_selectionIndex_1 == 1);
            if (_equals_1) {
              _xifexpression_1 = "io.toro.coder.integrate.ui.rule_manager_dialog_monitoring";
            }
            _xifexpression = _xifexpression_1;
          }
          HelpUtil.setHelp(shell, _xifexpression);
          // The help view is refreshed right away only while the help tray is open.
          final DialogTray tray = this.getTray();
          boolean _notEquals = (tray != null);
          if (_notEquals) {
            HelpUtil.notifyHelpChanged(this.getShell());
          }
        };
        Controls.onSelection(folder, _function_2);
      };
      Controls.newCTabFolder(it, _function_1);
    };
    return ObjectExtensions.<Composite>operator_doubleArrow(((Composite) _dialogArea), _function);
  }
  
  private void createThrottlingRulesTab(final CTabFolder tabFolder) {
    // The tab's control is the editor from ThrottlingRuleMasterDetails; its init callback wires
    // save targeting, rule loading and dirty tracking before the control is returned.
    final Functions.Function1<CTabItem, Control> _function = (CTabItem tabItem) -> {
      final Procedures.Procedure1<ThrottlingRuleMasterDetails> _function_1 = (ThrottlingRuleMasterDetails masterDetails) -> {
        // Set without a check so the save shortcut has a target before any tab change event.
        this.selectedTab = masterDetails;
        SelectionListener _widgetSelectedAdapter = SelectionListener.widgetSelectedAdapter((SelectionEvent event) -> {
          int _selectionIndex = tabFolder.getSelectionIndex();
          boolean _equals = (_selectionIndex == 0);
          if (_equals) {
            this.selectedTab = masterDetails;
          }
        });
        tabFolder.addSelectionListener(_widgetSelectedAdapter);
        final Procedures.Procedure1<CoderUIJobBuilder<List<ThrottlingRuleMetadata>>> _function_2 = (CoderUIJobBuilder<List<ThrottlingRuleMetadata>> builder) -> {
          builder.setControl(tabFolder);
          final Procedures.Procedure2<IProgressMonitor, List<ThrottlingRuleMetadata>> _function_3 = (IProgressMonitor monitor, List<ThrottlingRuleMetadata> rules) -> {
            // Runs when the job completes, putting the fetched rules into the editor's rules
            // collection.
            CollectionExtensions2.<ThrottlingRuleMetadata>replace(masterDetails.rules, rules);
            // A throttling rule passed to the dialog selects this tab and opens that rule, done
            // only after the rules are in place.
            if ((this.defaultRuleMetadata instanceof ThrottlingRuleMetadata)) {
              tabFolder.setSelection(tabItem);
              // setSelection sends no Selection event, so one is sent to move the save target and
              // the help context to this tab.
              final Event _event = new Event();
              _event.item = tabItem;
              tabFolder.notifyListeners(SWT.Selection, _event);
              masterDetails.selectAndEdit(((ThrottlingRuleMetadata)this.defaultRuleMetadata));
            }
          };
          builder.onComplete(_function_3);
          final Functions.Function1<IProgressMonitor, List<ThrottlingRuleMetadata>> _function_4 = (IProgressMonitor monitor) -> {
            // Pageable.create(0, Integer.MAX_VALUE) asks for page 0 with an unbounded size so
            // every rule arrives in one page; getContent unwraps the page to a list.
            return this.instanceManager.<ThrottlingApi>getApi(this.integrateInstance.getName(), ThrottlingApi.class).getRules(io.toro.common.data.Pageable.create(0, Integer.MAX_VALUE)).getContent();
          };
          builder.run(_function_4);
        };
        CoderUIJobBuilder.<List<ThrottlingRuleMetadata>>createJob(io.toro.coder.integrate.ui.IntegrateMessages.fetchingThrottlingRules(), _function_2);
        final IValueChangeListener<Boolean> _function_3 = (ValueChangeEvent<? extends Boolean> event) -> {
          // Besides updating the flag read by close, the new value sets the title prefix: true
          // gives "*" before the throttling title and false gives the plain title.
          this.dirtyThrottling = (event.diff.getNewValue()).booleanValue();
          String _xifexpression = null;
          if ((event.diff.getNewValue()).booleanValue()) {
            _xifexpression = "*";
          } else {
            _xifexpression = "";
          }
          String _integrateThrottlingRulesTitle = io.toro.coder.integrate.ui.IntegrateMessages.integrateThrottlingRulesTitle();
          String _plus = (_xifexpression + _integrateThrottlingRulesTitle);
          tabItem.setText(_plus);
        };
        masterDetails.dirty.addValueChangeListener(_function_3);
      };
      return ThrottlingRuleMasterDetails.newThrottlingRuleMasterDetails(tabFolder, this.instanceManager, this.integrateInstance, this.packageManager, _function_1).control;
    };
    Controls.newCTabItem(tabFolder, io.toro.coder.integrate.ui.IntegrateMessages.integrateThrottlingRulesTitle(), _function);
  }
  
  /**
   * Same wiring as the throttling tab but for index 1, except that selectedTab changes to this
   * editor only through a selection event.
   */
  private void createMonitorRulesTab(final CTabFolder tabFolder) {
    final Functions.Function1<CTabItem, Control> _function = (CTabItem tabItem) -> {
      final Procedures.Procedure1<MonitorRuleMasterDetails> _function_1 = (MonitorRuleMasterDetails masterDetails) -> {
        SelectionListener _widgetSelectedAdapter = SelectionListener.widgetSelectedAdapter((SelectionEvent event) -> {
          int _selectionIndex = tabFolder.getSelectionIndex();
          boolean _equals = (_selectionIndex == 1);
          if (_equals) {
            this.selectedTab = masterDetails;
          }
        });
        tabFolder.addSelectionListener(_widgetSelectedAdapter);
        final Procedures.Procedure1<CoderUIJobBuilder<List<MonitorRuleMetadata>>> _function_2 = (CoderUIJobBuilder<List<MonitorRuleMetadata>> builder) -> {
          builder.setControl(tabFolder);
          final Procedures.Procedure2<IProgressMonitor, List<MonitorRuleMetadata>> _function_3 = (IProgressMonitor monitor, List<MonitorRuleMetadata> rules) -> {
            CollectionExtensions2.<MonitorRuleMetadata>replace(masterDetails.rules, rules);
            // A monitor rule passed to the dialog selects this tab and opens that rule after
            // loading, using the same synthetic Selection event as the throttling tab.
            if ((this.defaultRuleMetadata instanceof MonitorRuleMetadata)) {
              tabFolder.setSelection(tabItem);
              final Event _event = new Event();
              _event.item = tabItem;
              tabFolder.notifyListeners(SWT.Selection, _event);
              masterDetails.selectAndEdit(((MonitorRuleMetadata)this.defaultRuleMetadata));
            }
          };
          builder.onComplete(_function_3);
          final Functions.Function1<IProgressMonitor, List<MonitorRuleMetadata>> _function_4 = (IProgressMonitor monitor) -> {
            // Same unbounded single-page request as the throttling tab, sent to the MonitorApi.
            return this.instanceManager.<MonitorApi>getApi(this.integrateInstance.getName(), MonitorApi.class).getRules(io.toro.common.data.Pageable.create(0, Integer.MAX_VALUE)).getContent();
          };
          builder.run(_function_4);
        };
        CoderUIJobBuilder.<List<MonitorRuleMetadata>>createJob(io.toro.coder.integrate.ui.IntegrateMessages.fetchingMonitoringRules(), _function_2);
        final IValueChangeListener<Boolean> _function_3 = (ValueChangeEvent<? extends Boolean> event) -> {
          // Updates the flag read by close and prefixes the monitoring title with "*" while the
          // editor is dirty.
          this.dirtyMonitor = (event.diff.getNewValue()).booleanValue();
          String _xifexpression = null;
          if ((event.diff.getNewValue()).booleanValue()) {
            _xifexpression = "*";
          } else {
            _xifexpression = "";
          }
          String _integrateMonitoringRulesTitle = io.toro.coder.integrate.ui.IntegrateMessages.integrateMonitoringRulesTitle();
          String _plus = (_xifexpression + _integrateMonitoringRulesTitle);
          tabItem.setText(_plus);
        };
        masterDetails.dirty.addValueChangeListener(_function_3);
      };
      return MonitorRuleMasterDetails.newMonitorRuleMasterDetails(tabFolder, this.instanceManager, this.integrateInstance, this.packageManager, _function_1).control;
    };
    Controls.newCTabItem(tabFolder, io.toro.coder.integrate.ui.IntegrateMessages.integrateMonitoringRulesTitle(), _function);
  }
  
  private void saveCurrentTab() {
    // While no editor has been built yet, the shortcut does nothing.
    if ((this.selectedTab != null)) {
      this.selectedTab.save();
    }
  }
}
