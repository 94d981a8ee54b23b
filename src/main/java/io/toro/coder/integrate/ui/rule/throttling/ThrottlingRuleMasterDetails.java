/*
 * Builds the throttling rule master-details panel for one Integrate instance from a rule table and
 * a rule editor viewer, both given the rules field. The table passes edited rules to fireEdit, and
 * the viewer adds a listener to editListeners that may offer to save unsaved changes before it
 * loads the chosen rule. The viewer's save handler runs a UI job that sends the new rule through
 * the instance's ThrottlingApi, then stores the result in rules, reloads the viewer and sets
 * lastEditedRule.
 */
package io.toro.coder.integrate.ui.rule.throttling;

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
import io.toro.martini.throttling.ThrottlingApi;
import io.toro.martini.throttling.ThrottlingRuleMetadata;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class ThrottlingRuleMasterDetails extends AbstractRuleMasterDetails<ThrottlingRuleMetadata> {
  public ThrottlingRuleMasterDetails(final Composite parent, final IntegrateInstanceManager instanceManager, final IntegrateInstance integrateInstance, final IntegratePackageManager packageManager) {
    super(parent, instanceManager, integrateInstance, packageManager);
  }
  
  /**
   * Constructs the panel and runs the builder on it before returning it, so a caller can create
   * and configure it in one expression.
   */
  public static ThrottlingRuleMasterDetails newThrottlingRuleMasterDetails(final Composite parent, final IntegrateInstanceManager instanceManager, final IntegrateInstance integrateInstance, final IntegratePackageManager packageManager, final Procedures.Procedure1<? super ThrottlingRuleMasterDetails> builder) {
    ThrottlingRuleMasterDetails _xblockexpression = null;
    {
      final ThrottlingRuleMasterDetails masterDetails = new ThrottlingRuleMasterDetails(parent, instanceManager, integrateInstance, packageManager);
      builder.apply(masterDetails);
      _xblockexpression = masterDetails;
    }
    return _xblockexpression;
  }
  
  /**
   * Creates the table so that it fills its grid cell in both directions, and passes each rule the
   * table reports as edited to fireEdit.
   */
  @Override
  public AbstractRuleTableViewer<ThrottlingRuleMetadata> createRuleTable(final Composite parent, final int style) {
    final Procedures.Procedure1<ThrottlingRuleTableViewer> _function = (ThrottlingRuleTableViewer it) -> {
      Controls.grabBoth(Controls.fillGridData(it.getControl()));
      final Procedures.Procedure1<ThrottlingRuleMetadata> _function_1 = (ThrottlingRuleMetadata edited) -> {
        this.fireEdit(edited);
      };
      it.setOnEdit(_function_1);
      it.setInput(this.rules);
    };
    return ThrottlingRuleTableViewer.newThrottlingRuleTableViewer(parent, this.instanceManager, this.integrateInstance, style, _function);
  }
  
  /**
   * Creates the editor viewer and gives it two callbacks: an edit listener that decides whether to
   * switch to the requested rule, and a save handler that persists a rule through a UI job.
   */
  @Override
  public AbstractRuleViewer<ThrottlingRuleMetadata> createViewer(final Composite parent) {
    final Procedures.Procedure1<ThrottlingRuleViewer> _function = (ThrottlingRuleViewer it) -> {
      Controls.grabBoth(Controls.fillGridData(it.getControl()));
      it.setRules(this.rules);
      final ThrottlingRuleViewer viewer = it;
      final Procedures.Procedure1<ThrottlingRuleMetadata> _function_1 = (ThrottlingRuleMetadata rule) -> {
        // Null rules are ignored. The prompt appears only when there are unsaved changes, a rule
        // is loaded, the requested rule differs from it, and the loaded rule has a non-empty name.
        // If the user confirms, the loaded rule is saved; in every other case, including a
        // declined prompt, the requested rule is loaded.
        if ((rule != null)) {
          final ThrottlingRuleMetadata existingInput = viewer.getInput();
          // Offer to save unsaved changes of the current rule before switching to another one
          if ((((((this.dirty.getValue()).booleanValue() && (existingInput != null)) && 
            (!Objects.equal(existingInput, rule))) && 
            (!existingInput.getName().isEmpty())) && MessageDialog.openQuestion(viewer.getControl().getShell(), Messages.saveChangesTitle(), Messages.saveChanges(existingInput.getName())))) {
            viewer.save();
          } else {
            viewer.setInput(rule);
          }
        }
      };
      this.editListeners.add(_function_1);
      final Procedures.Procedure2<ThrottlingRuleMetadata, ThrottlingRuleMetadata> _function_2 = (ThrottlingRuleMetadata oldRule, final ThrottlingRuleMetadata newRule) -> {
        // The old rule's position is taken when the save is requested, before the job runs. For
        // example, an old rule that is not in a list of three gives -1, so the saved rule is
        // appended as the fourth.
        final int index = this.rules.indexOf(oldRule);
        final Procedures.Procedure1<CoderUIJobBuilder<ThrottlingRuleMetadata>> _function_3 = (CoderUIJobBuilder<ThrottlingRuleMetadata> it_1) -> {
          it_1.setControl(viewer.getControl());
          // Each save job's scheduling rule is a MutexSchedulingRule built on this panel.
          MutexSchedulingRule _mutexSchedulingRule = new MutexSchedulingRule(this);
          it_1.setRule(_mutexSchedulingRule);
          final Procedures.Procedure2<IProgressMonitor, ThrottlingRuleMetadata> _function_4 = (IProgressMonitor monitor, ThrottlingRuleMetadata rule) -> {
            // The job's result replaces the old rule at its captured index, or is appended when
            // the index is -1, and then becomes the viewer's input and the last edited rule.
            if ((index == (-1))) {
              this.rules.add(rule);
            } else {
              this.rules.set(index, rule);
            }
            viewer.setInput(rule);
            this.lastEditedRule.setValue(rule);
          };
          it_1.onComplete(_function_4);
          // Looks up the ThrottlingApi by this instance's name and returns whatever saveRule gives
          // back for newRule.
          final Functions.Function1<IProgressMonitor, ThrottlingRuleMetadata> _function_5 = (IProgressMonitor monitor) -> {
            ThrottlingApi _api = this.instanceManager.<ThrottlingApi>getApi(this.integrateInstance.getName(), ThrottlingApi.class);
            return _api.saveRule(newRule);
          };
          it_1.runSync(_function_5);
        };
        CoderUIJobBuilder.createJob(IntegrateMessages.ruleSavingThrottling(), _function_3);
      };
      it.setOnSave(_function_2);
    };
    return ThrottlingRuleViewer.makeThrottlingRuleViewer(parent, this.instanceManager, this.integrateInstance, this.packageManager, _function);
  }
}
