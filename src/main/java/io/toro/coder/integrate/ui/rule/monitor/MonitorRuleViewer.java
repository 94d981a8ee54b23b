/*
 * Shows and edits one monitoring rule and adds a cost field to the inherited rule form. The cost
 * is kept in an Integer observable bound to a spinner with five decimal places, so the integer
 * equals the cost times 100000. toDecimal and fromDecimal convert between that integer and the
 * rule's BigDecimal cost. setInput loads the cost from a rule, and getConfiguredBuilder reads the
 * name and cost back to start a MonitorRuleMetadata builder.
 */
package io.toro.coder.integrate.ui.rule.monitor;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.integrate.ui.rule.AbstractRuleViewer;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ui.control.Forms;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.monitor.AbstractApiRuleMetadata;
import io.toro.martini.monitor.MonitorRuleMetadata;

import java.math.BigDecimal;
import java.math.MathContext;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class MonitorRuleViewer extends AbstractRuleViewer<MonitorRuleMetadata> {
  /**
   * Holds the cost in hundred-thousandths, for example 150000 for a cost of 1.5. It is created
   * with 0 in init.
   */
  private IObservableValue<Integer> cost;
  
  public MonitorRuleViewer(final Composite parent, final IntegrateInstance integrateInstance, final IntegrateInstanceManager instanceManager, final IntegratePackageManager packageManager) {
    super(parent, IntegrateMessages.monitoringRuleTitle(), integrateInstance, instanceManager, packageManager);
  }
  
  public static MonitorRuleViewer makeMonitorRuleViewer(final Composite parent, final IntegrateInstanceManager instanceManager, final IntegrateInstance integrateInstance, final IntegratePackageManager packageManager, final Procedures.Procedure1<? super MonitorRuleViewer> builder) {
    MonitorRuleViewer _xblockexpression = null;
    {
      final MonitorRuleViewer viewer = new MonitorRuleViewer(parent, integrateInstance, instanceManager, packageManager);
      builder.apply(viewer);
      _xblockexpression = viewer;
    }
    return _xblockexpression;
  }
  
  @Override
  public void setInput(final MonitorRuleMetadata it) {
    super.setInput(it);
    // The cost is copied after the inherited input is set, and validation is then refreshed so the
    // form's status matches the loaded values. The argument must not be null, because getCost is
    // called on it.
    this.cost.setValue(this.fromDecimal(it.getCost()));
    this.dataBinding.refreshValidationStatus();
  }
  
  @Override
  public AbstractApiRuleMetadata.Builder<?> getConfiguredBuilder() {
    final String ruleName = this.name.getValue();
    // The spinner integer is scaled back to a cost, so 150000 becomes 1.50000.
    final BigDecimal costValue = this.toDecimal((this.cost.getValue()).intValue());
    return new MonitorRuleMetadata.Builder(ruleName, costValue);
  }
  
  @Override
  public void init() {
    WritableValue<Integer> _writableValue = new WritableValue<Integer>(Integer.valueOf(0), Integer.class);
    this.cost = _writableValue;
  }
  
  @Override
  public void createAddedFilters(final Composite it) {
    final Procedures.Procedure1<Label> _function = (Label label) -> {
      label.setToolTipText(IntegrateMessages.ruleCost());
      int _xifexpression = 0;
      // When no rule is loaded, the label reset uses 0 as its value.
      MonitorRuleMetadata _value = this.input.getValue();
      boolean _notEquals = (_value != null);
      if (_notEquals) {
        _xifexpression = this.fromDecimal(this.input.getValue().getCost());
      } else {
        _xifexpression = 0;
      }
      Forms.reset(label, _xifexpression, 0, this.cost);
    };
    Controls.newLabel(it, "Cost:", _function);
    final Procedures.Procedure1<Spinner> _function_1 = (Spinner spinner) -> {
      Controls.hSpan(Controls.hGrab(Controls.fillHGridData(spinner)), 4);
      // The range 0 to Integer.MAX_VALUE keeps the cost non-negative. With five digits, the
      // largest value shown is 21474.83647.
      Controls.max(Controls.min(spinner, 0), Integer.MAX_VALUE);
      // With five digits the spinner shows its integer with five decimal places, which matches the
      // 100000 factor used in toDecimal and fromDecimal.
      spinner.setDigits(5);
      this.dataBinding.bind(spinner, this.cost);
    };
    Controls.newSpinner(it, SWT.BORDER, _function_1);
  }
  
  @Override
  public ServiceGroupDescriptor makeServiceGroupDescriptor() {
    return ServiceGroupDescriptor.forMonitorRule(this.integrateInstance);
  }
  
  // The spinner value carries five implied decimal digits of the cost.
  private BigDecimal toDecimal(final double value) {
    final BigDecimal big = new BigDecimal(value);
    final BigDecimal hundredThousand = new BigDecimal(100000);
    // The int arrives widened to a double, which represents it exactly. Dividing by 100000 leaves
    // at most five fractional digits, so setScale(5) needs no rounding.
    final BigDecimal divided = big.divide(hundredThousand, MathContext.DECIMAL128);
    return divided.setScale(5);
  }
  
  private int fromDecimal(final BigDecimal value) {
    final BigDecimal factor = new BigDecimal(100000);
    // intValue drops any digits past the fifth decimal, so 1.234567 becomes 123456. If the scaled
    // value is outside the int range, the result wraps instead of failing.
    return value.multiply(factor).intValue();
  }
}
