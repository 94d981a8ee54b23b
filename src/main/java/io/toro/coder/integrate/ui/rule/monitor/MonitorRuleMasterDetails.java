/*
 * Builds the monitor-rule master/details editor: a table of rules and a detail viewer that share
 * the inherited rules list, dirty flag and edit listeners. Choosing a rule in the table goes
 * through fireEdit to the edit listener that the viewer registers, and that listener may ask
 * whether to save unsaved changes before switching. Saving runs a job that sends the rule to the
 * instance's MonitorApi. When the job completes, the rule returned by the server is written back
 * into the shared list, the viewer and lastEditedRule.
 */
package io.toro.coder.integrate.ui.rule.monitor;

import com.google.common.base.Objects;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.rule.AbstractRuleMasterDetails;
import io.toro.coder.integrate.ui.rule.AbstractRuleTableViewer;
import io.toro.coder.integrate.ui.rule.AbstractRuleViewer;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.job.MutexSchedulingRule;
import io.toro.coder.job.ui.CoderUIJobBuilder;
import io.toro.coder.messages.Messages;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.monitor.MonitorApi;
import io.toro.martini.monitor.MonitorRuleMetadata;

import org.eclipse.core.databinding.observable.value.IValueChangeListener;
import org.eclipse.core.databinding.observable.value.ValueChangeEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class MonitorRuleMasterDetails extends AbstractRuleMasterDetails<MonitorRuleMetadata> {
  public MonitorRuleMasterDetails(final Composite parent, final IntegrateInstanceManager instanceManager, final IntegrateInstance integrateInstance, final IntegratePackageManager packageManager) {
    super(parent, instanceManager, integrateInstance, packageManager);
  }
  
  /**
   * Constructs the editor, passes it to the builder callback for configuration and returns it. The
   * builder must not be null, because apply is called on it unconditionally.
   */
  public static MonitorRuleMasterDetails newMonitorRuleMasterDetails(final Composite parent, final IntegrateInstanceManager instanceManager, final IntegrateInstance integrateInstance, final IntegratePackageManager packageManager, final Procedures.Procedure1<? super MonitorRuleMasterDetails> builder) {
    MonitorRuleMasterDetails _xblockexpression = null;
    {
      final MonitorRuleMasterDetails editor = new MonitorRuleMasterDetails(parent, instanceManager, integrateInstance, packageManager);
      builder.apply(editor);
      _xblockexpression = editor;
    }
    return _xblockexpression;
  }
  
  @Override
  public AbstractRuleTableViewer<MonitorRuleMetadata> createRuleTable(final Composite parent, final int style) {
    // The table and the detail viewer get the same rules list, so when a save updates an entry in
    // that list, the table input also holds the new entry.
    final Procedures.Procedure1<MonitorRuleTableViewer> _function = (MonitorRuleTableViewer it) -> {
      Controls.grabBoth(Controls.fillGridData(it.getControl()));
      final Procedures.Procedure1<MonitorRuleMetadata> _function_1 = (MonitorRuleMetadata it_1) -> {
        this.fireEdit(it_1);
      };
      // Row edits are forwarded to fireEdit, whose targets include the listener added to
      // editListeners in createViewer.
      it.setOnEdit(_function_1);
      it.setInput(this.rules);
    };
    return MonitorRuleTableViewer.newMonitorRuleTableViewer(parent, this.instanceManager, this.integrateInstance, style, _function);
  }
  
  @Override
  public AbstractRuleViewer<MonitorRuleMetadata> createViewer(final Composite parent) {
    final Procedures.Procedure1<MonitorRuleViewer> _function = (MonitorRuleViewer it) -> {
      Controls.grabBoth(Controls.fillGridData(it.getControl()));
      it.setRules(this.rules);
      final MonitorRuleViewer viewer = it;
      final Procedures.Procedure1<MonitorRuleMetadata> _function_1 = (MonitorRuleMetadata it_1) -> {
        // A null selection is ignored and leaves the current input in place.
        if (it_1 != null) {
          final MonitorRuleMetadata existingInput = viewer.getInput();
          boolean _and = false;
          boolean _and_1 = false;
          boolean _and_2 = false;
          Boolean _value = this.dirty.getValue();
          if (!((_value).booleanValue())) {
            _and_2 = false;
          } else {
            boolean _notEquals = (!Objects.equal(existingInput, null));
            _and_2 = _notEquals;
          }
          if (!_and_2) {
            _and_1 = false;
          } else {
            boolean _equals = Objects.equal(existingInput, it_1);
            boolean _not = (!_equals);
            _and_1 = _not;
          }
          if (!_and_1) {
            _and = false;
          } else {
            boolean _isEmpty = existingInput.getName().isEmpty();
            boolean _not_1 = (!_isEmpty);
            _and = _not_1;
          }
          // The prompt appears only if four things hold: the form is dirty, a rule is already
          // shown, that rule differs from the selected one by equals, and its name is non-empty.
          // For example, switching from a modified rule "a" to rule "b" asks first, while
          // reselecting "a" or leaving an unmodified rule switches at once.
          if (_and) {
            final Control it_2 = viewer.getControl();
            final boolean userAnswer = MessageDialog.openQuestion(it_2.getShell(), Messages.saveChangesTitle(), 
              Messages.saveChanges(existingInput.getName()));
            boolean _matched = false;
            if (!_matched) {
              // Answering yes saves the rule still on screen and does not load the selected one.
              // Answering no drops the edits by loading the selected rule.
              if (Objects.equal(userAnswer, true)) {
                _matched=true;
                it.save();
              }
            }
            if (!_matched) {
              viewer.setInput(it_1);
            }
          } else {
            viewer.setInput(it_1);
          }
        }
      };
      this.editListeners.add(_function_1);
      final Procedures.Procedure2<MonitorRuleMetadata, MonitorRuleMetadata> _function_2 = (MonitorRuleMetadata oldRule, final MonitorRuleMetadata newRule) -> {
        // The position is looked up before the job starts. A result of -1 means the old rule is
        // not in the list, so the saved rule is appended as a new one. Otherwise it replaces the
        // entry at that position, so saving a renamed second rule keeps it at index 1.
        final int index = this.rules.indexOf(oldRule);
        final Procedures.Procedure1<CoderUIJobBuilder<MonitorRuleMetadata>> _function_3 = (CoderUIJobBuilder<MonitorRuleMetadata> it_1) -> {
          it_1.setControl(viewer.getControl());
          // Each save job gets a scheduling rule built on this editor instance, which ties
          // together the save jobs started from the same editor.
          MutexSchedulingRule _mutexSchedulingRule = new MutexSchedulingRule(this);
          it_1.setRule(_mutexSchedulingRule);
          // Receives the rule returned by the server save, so the list, the viewer and
          // lastEditedRule hold that returned object rather than the locally built newRule.
          final Procedures.Procedure2<IProgressMonitor, MonitorRuleMetadata> _function_4 = (IProgressMonitor monitor, MonitorRuleMetadata rule) -> {
            if ((index == (-1))) {
              this.rules.add(rule);
            } else {
              this.rules.set(index, rule);
            }
            viewer.setInput(rule);
            this.lastEditedRule.setValue(rule);
          };
          it_1.onComplete(_function_4);
          final Functions.Function1<IProgressMonitor, MonitorRuleMetadata> _function_5 = (IProgressMonitor monitor) -> {
            // The API is looked up by instance name at save time and is not cached.
            MonitorApi _api = this.instanceManager.<MonitorApi>getApi(this.integrateInstance.getName(), MonitorApi.class);
            return _api.saveRule(newRule);
          };
          it_1.runSync(_function_5);
        };
        CoderUIJobBuilder.<MonitorRuleMetadata>createJob(IntegrateMessages.ruleSavingMonitoring(), _function_3);
      };
      it.setOnSave(_function_2);
      final IValueChangeListener<Boolean> _function_3 = (ValueChangeEvent<? extends Boolean> event) -> {
        Boolean _newValue = event.diff.getNewValue();
        this.dirty.setValue(_newValue);
      };
      final IValueChangeListener<Boolean> dirtyListener = _function_3;
      this.dirty.addValueChangeListener(dirtyListener);
    };
    return MonitorRuleViewer.makeMonitorRuleViewer(parent, this.instanceManager, this.integrateInstance, this.packageManager, _function);
  }
}
