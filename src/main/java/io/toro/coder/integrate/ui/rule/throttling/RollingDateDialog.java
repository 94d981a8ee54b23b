/*
 * Modal dialog that lets the user pick a unit, a unit amount and a limit for a rolling date and
 * returns them as a RollingDate. The two static entry points open it for a new or an existing row
 * and wrap the outcome in an Optional that is empty on cancel. The three inputs live in observable
 * values seeded in the constructor, bound to a combo and two spinners in createDialogArea, and
 * read back by getRollingDate once the dialog closes with OK. Validators on the combo and the
 * unit-amount spinner feed one shared binding context whose status decides whether OK is enabled.
 */
package io.toro.coder.integrate.ui.rule.throttling;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.IntegrateUIPlugin;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.control.Forms;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.xtend.common.ui.control.ConfigurableLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.throttling.ChronoPeriodDuration;

import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.eclipse.core.databinding.ValidationStatusProvider;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Pair;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

@SuppressWarnings("all")
public class RollingDateDialog extends PersistedDialog {
  /**
   * Leaves eight units in the combo: MILLIS, SECONDS, MINUTES, HOURS, DAYS, WEEKS, MONTHS and
   * YEARS; EnumSet iterates in declaration order, so they are listed from shortest to longest.
   */
  private final EnumSet<ChronoUnit> availableUnits = EnumSet.<ChronoUnit>complementOf(EnumSet.<ChronoUnit>of(ChronoUnit.FOREVER, ChronoUnit.CENTURIES, ChronoUnit.ERAS, ChronoUnit.DECADES, ChronoUnit.MILLENNIA, ChronoUnit.NANOS, ChronoUnit.MICROS, ChronoUnit.HALF_DAYS));
  
  /**
   * Upper bound of the amount for each capped unit, e.g. 59 for MINUTES and 23 for HOURS. WEEKS
   * and YEARS have no entry, so getMaxUnitAmount gives them Integer.MAX_VALUE.
   */
  private final Map<ChronoUnit, Integer> maxUnitAmount = Collections.<ChronoUnit, Integer>unmodifiableMap(CollectionLiterals.<ChronoUnit, Integer>newHashMap(Pair.<ChronoUnit, Integer>of(ChronoUnit.DAYS, Integer.valueOf(29)), Pair.<ChronoUnit, Integer>of(ChronoUnit.HOURS, Integer.valueOf(23)), Pair.<ChronoUnit, Integer>of(ChronoUnit.MILLIS, Integer.valueOf(999)), Pair.<ChronoUnit, Integer>of(ChronoUnit.MINUTES, Integer.valueOf(59)), Pair.<ChronoUnit, Integer>of(ChronoUnit.MONTHS, Integer.valueOf(11)), Pair.<ChronoUnit, Integer>of(ChronoUnit.SECONDS, Integer.valueOf(59))));
  
  /**
   * These initial values are overwritten in the constructor from the selected or default rolling
   * date.
   */
  private final IObservableValue<ChronoUnit> unit = new WritableValue<ChronoUnit>(ChronoUnit.MILLIS, ChronoUnit.class);
  
  private final IObservableValue<Integer> unitAmount = new WritableValue<Integer>(Integer.valueOf(1), Integer.class);
  
  private final IObservableValue<Integer> limits = new WritableValue<Integer>(Integer.valueOf(1), Integer.class);
  
  @Extension
  private final DataBindingContext _dataBindingContext = new DataBindingContext();
  
  private final List<ChronoPeriodDuration> existingChronoPeriods;
  
  private final boolean edit;
  
  private final RollingDate defaultRollingDate;
  
  private RollingDateDialog(final Shell parentShell, final List<ChronoPeriodDuration> existingChronoPeriods, final RollingDate selectedRollingDate, final boolean edit) {
    super(parentShell);
    // Periods of the rows already in the table, copied into an immutable list so later changes to
    // the caller's list do not affect the duplicate check.
    this.existingChronoPeriods = ImmutableList.<ChronoPeriodDuration>copyOf(existingChronoPeriods);
    // Row being edited, or null when creating; the duplicate check exempts its period so that
    // saving an edit without changing the period is not reported as a clash.
    this.defaultRollingDate = selectedRollingDate;
    RollingDate _switchResult = null;
    boolean _matched = false;
    if (!_matched) {
      // With no row to edit, the dialog starts at 1 second with limit 1.
      if (Objects.equal(this.defaultRollingDate, null)) {
        _matched=true;
        RollingDate _rollingDate = new RollingDate(ChronoUnit.SECONDS, 1, 1);
        _switchResult = _rollingDate;
      }
    }
    if (!_matched) {
      _switchResult = this.defaultRollingDate;
    }
    final RollingDate defaultValue = _switchResult;
    this.unit.setValue(defaultValue.getUnit());
    this.unitAmount.setValue(defaultValue.getUnitAmount().intValue());
    // Limits is a long in RollingDate but an int here, so it is narrowed to fit the spinner's
    // observable.
    this.limits.setValue(Long.valueOf(defaultValue.getLimits()).intValue());
    this.edit = edit;
  }
  
  /**
   * Opens the dialog in create mode and blocks until it closes; returns the entered values on OK
   * and an empty Optional on any other return code.
   */
  public static Optional<RollingDate> createRollingDate(final Shell parentShell, final List<ChronoPeriodDuration> existingChronoPeriods) {
    Optional<RollingDate> _xblockexpression = null;
    {
      final RollingDateDialog dialog = new RollingDateDialog(parentShell, existingChronoPeriods, null, false);
      final int opened = dialog.open();
      final boolean isOk = opened == Dialog.OK;
      Optional<RollingDate> _xifexpression = null;
      if (isOk) {
        _xifexpression = Optional.<RollingDate>of(dialog.getRollingDate());
      } else {
        _xifexpression = Optional.<RollingDate>empty();
      }
      _xblockexpression = _xifexpression;
    }
    return _xblockexpression;
  }
  
  /**
   * Same flow as createRollingDate, but seeded from the selected row and titled for editing; the
   * returned RollingDate is a new instance, not the one passed in.
   */
  public static Optional<RollingDate> editRollingDate(final Shell parentShell, final List<ChronoPeriodDuration> existingChronoPeriods, final RollingDate selectedRollingDate) {
    Optional<RollingDate> _xblockexpression = null;
    {
      final RollingDateDialog dialog = new RollingDateDialog(parentShell, existingChronoPeriods, selectedRollingDate, true);
      final int opened = dialog.open();
      final boolean isOk = opened == Dialog.OK;
      Optional<RollingDate> _xifexpression = null;
      if (isOk) {
        _xifexpression = Optional.<RollingDate>of(dialog.getRollingDate());
      } else {
        _xifexpression = Optional.<RollingDate>empty();
      }
      _xblockexpression = _xifexpression;
    }
    return _xblockexpression;
  }
  
  @Override
  public void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    String _xifexpression = null;
    if (this.edit) {
      _xifexpression = "Edit";
    } else {
      _xifexpression = "New";
    }
    final String prefix = _xifexpression;
    String _plus = (prefix + " Rolling Date");
    newShell.setText(_plus);
  }
  
  @Override
  public Point getDefaultDialogSizeSetting() {
    return new Point(500, 200);
  }
  
  @Override
  public AbstractUIPlugin getPlugin() {
    return IntegrateUIPlugin.getInstance();
  }
  
  @Override
  public String getSettingsId() {
    return this.getClass().getName();
  }
  
  @Override
  public void createButtonsForButtonBar(final Composite parent) {
    super.createButtonsForButtonBar(parent);
    // The side effect reruns whenever the validation status it reads changes; a null status value
    // means no binding reports a problem, so OK is enabled only then.
    ISideEffect.create(Controls.guard(parent, () -> {
      final Button button = this.getButton(OK);
      final ValidationStatusProvider value = this._dataBindingContext.getValidationStatus().getValue();
      final boolean isValid = (value == null);
      button.setEnabled(isValid);
    }));
  }
  
  @Override
  public Control createDialogArea(final Composite parent) {
    final Control dialogArea = super.createDialogArea(parent);
    final Procedure1<Composite> _function = (Composite it) -> {
      Controls.defaultGridLayout(it, 2);
      Forms.reset(Controls.newLabel(it, "Unit:"), this.unit.getValue(), ChronoUnit.MILLIS, this.unit);
      final Procedure1<ComboViewer> _function_1 = (ComboViewer it_1) -> {
        Controls.hGrab(Controls.fillHGridData(it_1.getControl()));
        ArrayContentProvider _instance = ArrayContentProvider.getInstance();
        it_1.setContentProvider(_instance);
        final Procedure1<ConfigurableLabelProvider<ChronoUnit>> _function_2 = (ConfigurableLabelProvider<ChronoUnit> it_2) -> {
          final Function1<ChronoUnit, String> _function_3 = (ChronoUnit it_3) -> {
            return StringUtil.prettifyEnum(it_3);
          };
          it_2.setText(_function_3);
        };
        Controls.<ChronoUnit>labelProvider(it_1, ChronoUnit.class, _function_2);
        it_1.setInput(this.availableUnits);
        // Builds the period from the chosen unit and the current amount and flags it if another
        // row already uses it. Example: existing rows hold 5 minutes; choosing MINUTES with amount
        // 5 in create mode gives an error, while editing the row that is itself 5 minutes does
        // not.
        final Function<ChronoUnit, IStatus> _function_3 = (ChronoUnit chrono) -> {
          final ChronoPeriodDuration currentPeriod = ChronoPeriodDuration.of((this.unitAmount.getValue()).intValue(), chrono);
          IStatus _xifexpression = null;
          Function1<ChronoPeriodDuration, Boolean> _function_4 = (ChronoPeriodDuration i) -> {
            return (Objects.equal(i, currentPeriod) && 
              ((this.defaultRollingDate == null) || (!Objects.equal(currentPeriod, this.defaultRollingDate.getChronoPeriod()))));
          };
          final boolean exists = IterableExtensions.<ChronoPeriodDuration>exists(this.existingChronoPeriods, _function_4);
          boolean _matched_1 = false;
          if (!_matched_1) {
            if (Boolean.valueOf(exists).equals(Boolean.TRUE)) {
              _matched_1=true;
              IStatus _error = ValidationStatus.error(Messages.alreadyExists("Unit and amount"));
              _xifexpression = _error;
            }
          }
          if (!_matched_1) {
            _xifexpression = null;
          }
          return _xifexpression;
        };
        this._dataBindingContext.bind(it_1, this.unit, _function_3);
      };
      Controls.newComboViewer(it, (SWT.READ_ONLY | SWT.BORDER), _function_1);
      Forms.reset(Controls.newLabel(it, "Unit Amount:"), this.unitAmount.getValue(), 1, this.unitAmount);
      final Procedure1<Spinner> _function_2 = (Spinner it_1) -> {
        Controls.hGrab(Controls.fillHGridData(it_1));
        // Starts with no upper bound; the side effect below narrows it to the selected unit's
        // maximum.
        Controls.max(Controls.min(it_1, 1), Integer.MAX_VALUE);
        // Rejects amounts above the cap for the current unit, e.g. 24 with HOURS exceeds 23 and
        // yields an error, while any positive amount passes for WEEKS or YEARS.
        final Function<Integer, IStatus> _function_3 = (Integer i) -> {
          IStatus _switchResult = null;
          final long value = (i).longValue();
          final Integer max = this.getMaxUnitAmount(this.unit.getValue());
          boolean _matched = false;
          if (!_matched) {
            boolean _gt = (value > ((max).intValue()));
            if (_gt) {
              _matched=true;
              IStatus _error = ValidationStatus.error(IntegrateMessages.integrateRollingdateInvalidUnit());
              _switchResult = _error;
            }
          }
          if (!_matched) {
            _switchResult = null;
          }
          return _switchResult;
        };
        this._dataBindingContext.bind(it_1, this.unitAmount, _function_3);
        // Reapplies the spinner maximum whenever the selected unit changes, so switching to
        // SECONDS caps the spinner at 59.
        ISideEffect.create(Controls.guard(it_1, () -> {
          Controls.max(it_1, this.getMaxUnitAmount(this.unit.getValue()));
        }));
      };
      Controls.newSpinner(it, SWT.BORDER, _function_2);
      Forms.reset(Controls.newLabel(it, "Limit:"), this.limits.getValue(), 1, this.limits);
      final Procedure1<Spinner> _function_3 = (Spinner it_1) -> {
        Controls.hGrab(Controls.fillHGridData(it_1));
        Controls.max(Controls.min(it_1, 1), Integer.MAX_VALUE);
        // Limit has no validator; the spinner's minimum of 1 is its only lower bound.
        this._dataBindingContext.bind(it_1, this.limits);
      };
      Controls.newSpinner(it, SWT.BORDER, _function_3);
      // Recomputes the status once all bindings exist, so the seeded values are checked before the
      // user changes anything.
      this._dataBindingContext.refreshValidationStatus();
    };
    return ObjectExtensions.<Composite>operator_doubleArrow(((Composite)dialogArea), _function);
  }
  
  /**
   * Reads the observables after the dialog has closed; they still hold the last input bound from
   * the widgets.
   */
  private RollingDate getRollingDate() {
    final ChronoUnit selectedUnit = this.unit.getValue();
    final Integer amount = this.unitAmount.getValue();
    final Integer limit = this.limits.getValue();
    return new RollingDate(selectedUnit, (amount).intValue(), (limit).intValue());
  }
  
  /**
   * Falls back to Integer.MAX_VALUE for units without a cap, such as WEEKS, so both the validator
   * and the spinner maximum treat them as unbounded.
   */
  private Integer getMaxUnitAmount(final ChronoUnit unit) {
    Integer _xblockexpression = null;
    {
      final Integer found = this.maxUnitAmount.get(unit);
      Integer _xifexpression = null;
      if ((!Objects.equal(found, null))) {
        _xifexpression = found;
      } else {
        _xifexpression = Integer.valueOf(Integer.MAX_VALUE);
      }
      _xblockexpression = _xifexpression;
    }
    return _xblockexpression;
  }
}
