/*
 * Edits a throttling rule in a form that offers two limit modes, rolling periods or calendar
 * units, and moves data between rule objects and observable UI state. init creates the observables
 * and makes each of the five per-unit counters mirror into the calendarDates map.
 * createAddedFilters builds the mode radio buttons, a rolling-date table and the unit spinners,
 * with a stack layout showing the panel for the current mode. setInput loads a rule into this
 * state through setDateType, and getConfiguredBuilder reads it back through getInvocationRule. The
 * fields init creates must exist before createAddedFilters or setInput run, as both dereference
 * them.
 */
package io.toro.coder.integrate.ui.rule.throttling;

import com.google.common.collect.ImmutableMap;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.integrate.ui.rule.AbstractRuleViewer;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.control.Forms;
import io.toro.coder.ui.control.layout.StackLayout;
import io.toro.coder.xtend.common.extensions.CollectionExtensions2;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.monitor.AbstractApiRuleMetadata;
import io.toro.martini.throttling.CalendarInvocationRule;
import io.toro.martini.throttling.ChronoPeriodDuration;
import io.toro.martini.throttling.InvocationRule;
import io.toro.martini.throttling.RollingInvocationRule;
import io.toro.martini.throttling.ThrottlingRuleMetadata;

import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.map.IObservableMap;
import org.eclipse.core.databinding.observable.map.WritableMap;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pair;
import org.eclipse.xtext.xbase.lib.Procedures;

public class ThrottlingRuleViewer extends AbstractRuleViewer<ThrottlingRuleMetadata> {

	/**
	 * Bound to the two radio buttons; setDateType always sets them to opposite values, and
	 * rollingDateType alone decides the visible panel and which rule type getInvocationRule
	 * builds.
	 */
	private IObservableValue<Boolean> rollingDateType;
	private IObservableValue<Boolean> calendarDateType;
	/**
	 * Spinner values for the calendar mode; the listeners added in init copy each change into
	 * calendarDates.
	 */
	private IObservableValue<Integer> minute;
	private IObservableValue<Integer> hour;
	private IObservableValue<Integer> day;
	private IObservableValue<Integer> week;
	private IObservableValue<Integer> month;
	/**
	 * Rows of the rolling table, turned into a RollingInvocationRule keyed by each row's period.
	 */
	private IObservableList<RollingDate> rollingDates;
	/**
	 * Holds only units whose spinner is above zero, so an empty map means no calendar limit is
	 * set, which the calendar validator rejects.
	 */
	private IObservableMap<ChronoUnit, Long> calendarDates;

	public ThrottlingRuleViewer(final Composite parent, final IntegrateInstance integrateInstance,
			final IntegrateInstanceManager instanceManager, final IntegratePackageManager packageManager) {
		super(parent, IntegrateMessages.throttlingRuleTitle(), integrateInstance, instanceManager, packageManager);
	}

	/**
	 * The builder runs on the fully constructed viewer before it is returned, so callers can
	 * configure it in one expression.
	 */
	public static ThrottlingRuleViewer makeThrottlingRuleViewer(final Composite parent,
			final IntegrateInstanceManager instanceManager, final IntegrateInstance integrateInstance,
			final IntegratePackageManager packageManager,
			final Procedures.Procedure1<? super ThrottlingRuleViewer> builder) {
		ThrottlingRuleViewer _xblockexpression = null;
		{
			final ThrottlingRuleViewer viewer = new ThrottlingRuleViewer(parent, integrateInstance, instanceManager,
					packageManager);
			builder.apply(viewer);
			_xblockexpression = viewer;
		}
		return _xblockexpression;
	}

	@Override
	public void setInput(final ThrottlingRuleMetadata it) {
		// The superclass handles the shared input first; the mode and limits are then replaced,
		// and validation is refreshed last so the validators judge the loaded values rather than
		// the previous ones.
		super.setInput(it);
		final InvocationRule invocationRule = it.getInvocationRule();
		this.setDateType(invocationRule);
		dataBinding.refreshValidationStatus();
	}

	@Override
	public AbstractApiRuleMetadata.Builder<?> getConfiguredBuilder() {
		// Combines the rule name with a rule built from whichever mode is selected at call time.
		final String name = this.name.getValue();
		final InvocationRule invocationRule = this.getInvocationRule();
		return new ThrottlingRuleMetadata.Builder(name, invocationRule);
	}

	@Override
	protected AbstractRuleViewer.RuleFilter[] getAllowedFilters() {
		// Only the HTTP filter is offered, matching the value init assigns to ruleFilter.
		return new AbstractRuleViewer.RuleFilter[] { AbstractRuleViewer.RuleFilter.HTTP };
	}

	@Override
	public ServiceGroupDescriptor makeServiceGroupDescriptor() {
		return ServiceGroupDescriptor.forThrottlingRule(this.integrateInstance);
	}

	@Override
	public void init() {
		// Defaults: rolling mode selected, every calendar count zero and both collections empty.
		this.rollingDateType = new WritableValue<Boolean>(Boolean.valueOf(true), Boolean.class);
		this.calendarDateType = new WritableValue<Boolean>(Boolean.valueOf(false), Boolean.class);
		this.minute = new WritableValue<Integer>(Integer.valueOf(0), Integer.class);
		this.hour = new WritableValue<Integer>(Integer.valueOf(0), Integer.class);
		this.day = new WritableValue<Integer>(Integer.valueOf(0), Integer.class);
		this.week = new WritableValue<Integer>(Integer.valueOf(0), Integer.class);
		this.month = new WritableValue<Integer>(Integer.valueOf(0), Integer.class);
		this.rollingDates = new WritableList<RollingDate>();
		this.calendarDates = new WritableMap<ChronoUnit, Long>();

		ruleFilter.setValue(RuleFilter.HTTP);
		// A spinner value of 5 on minute puts MINUTES=5 into calendarDates; setting it back to 0
		// removes MINUTES again.
		this.minute.addValueChangeListener(
				change -> updateCalendarDates(ChronoUnit.MINUTES, change.diff.getNewValue()));
		this.hour.addValueChangeListener(
				change -> updateCalendarDates(ChronoUnit.HOURS, change.diff.getNewValue()));
		this.day.addValueChangeListener(
				change -> updateCalendarDates(ChronoUnit.DAYS, change.diff.getNewValue()));
		this.week.addValueChangeListener(
				change -> updateCalendarDates(ChronoUnit.WEEKS, change.diff.getNewValue()));
		this.month.addValueChangeListener(
				change -> updateCalendarDates(ChronoUnit.MONTHS, change.diff.getNewValue()));
	}

	@Override
	public void createAddedFilters(final Composite parent) {
		/**
		 * DateType
		 */
		Controls.newLabel(parent, "Date Type:", label -> {
			Controls.topLeft(Controls.defaultGridData(label));
			label.setToolTipText(IntegrateMessages.ruleDateType());
			// The two procedures given to Forms.resetMenu restore the mode and limits from the
			// current input's rule and from getDefaultInvocationRule respectively.
			Procedures.Procedure0 _function = () -> {
				this.setDateType(this.input.getValue().getInvocationRule());
			};
			Procedures.Procedure0 _function_1 = () -> {
				this.setDateType(getDefaultInvocationRule());
			};
			Forms.resetMenu(label, _function, _function_1);
		});
		/**
		 * DateType Radio Selection
		 */
		Controls.newComposite(parent, composite -> {
			Controls.fillGridLayout(composite);
			Controls.hSpan(Controls.hGrab(Controls.fillHGridData(composite)), 4);

			dataBinding.bind(Controls.newRadioButton(composite, "Rolling"), this.rollingDateType);

			Controls.newRadioButton(composite, "Calendar", button -> {
				dataBinding.bind(button, calendarDateType);
				// Reports an error only when calendar mode is selected and no unit has a positive
				// count; otherwise it returns null.
				final Function<Object, IStatus> _function_2 = dates -> {
					IStatus _xifexpression = null;
					if (((this.calendarDateType.getValue()).booleanValue()
							&& ((Map<ChronoUnit, Long>) dates).isEmpty())) {
						_xifexpression = ValidationStatus.error(IntegrateMessages.integrateCalendarRequiredOne());
					}
					return _xifexpression;
				};
				dataBinding.validate(button, this.calendarDates, _function_2);
			});
		});
		Controls.newLabel(parent, "");
		Controls.newComposite(parent, composite -> {
			// Panels are keyed by the rolling flag: true shows the rolling table, false the
			// calendar spinners.
			final StackLayout<Boolean> stackLayout = new StackLayout<>(composite);
			composite.setLayout(stackLayout);
			Controls.hSpan(Controls.hGrab(Controls.fillHGridData(composite)), 4);

			RollingDateViewer.newRollingDateViewer(composite,
					SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI, viewer -> {
				final GridData hGrab = Controls.hGrab(Controls.fillHGridData(viewer.getControl()));
				hGrab.heightHint = 100;
				viewer.setInput(this.rollingDates);
				stackLayout.put(true, viewer.getControl());

				// Mirrors the calendar check: an empty table is an error only while rolling mode
				// is selected, so the hidden panel never blocks saving.
				Function<Object, IStatus> rollingValidator = dates -> {
					IStatus result = null;
					if (((this.rollingDateType.getValue()).booleanValue()
							&& ((List<RollingDate>) dates).isEmpty())) {
						result = ValidationStatus.error(Messages.cannotBeEmpty("Rolling Dates"));
					}
					return result;
				};

				dataBinding.validate(viewer.getControl(), this.rollingDates, rollingValidator);
			});
			Controls.newComposite(composite, inner -> {
				Controls.fillGridLayout(inner, 2);
				Controls.hSpan(Controls.hGrab(Controls.fillHGridData(inner)), 4);
				stackLayout.put(false, inner);

				Label perMinute = Controls.newLabel(inner, "Per Minute:");
				perMinute.setToolTipText(IntegrateMessages.ruleInvokesPerMinute());

				Controls.newSpinner(inner, SWT.BORDER, spinner -> {
					Controls.hGrab(Controls.fillHGridData(spinner));
					// Counts range from 0 up to Integer.MAX_VALUE; 0 means the unit has no limit
					// and is dropped from calendarDates.
					Controls.max(Controls.min(spinner, 0), Integer.MAX_VALUE);
					dataBinding.bind(spinner, this.minute);
				});

				Label perHour = Controls.newLabel(inner, "Per Hour:");
				perHour.setToolTipText(IntegrateMessages.ruleInvokesPerHour());

				Controls.newSpinner(inner, SWT.BORDER, spinner -> {
					Controls.hGrab(Controls.fillHGridData(spinner));
					Controls.max(Controls.min(spinner, 0), Integer.MAX_VALUE);
					dataBinding.bind(spinner, this.hour);
				});

				Label perDay = Controls.newLabel(inner, "Per Day:");
				perDay.setToolTipText(IntegrateMessages.ruleInvokesPerDay());

				Controls.newSpinner(inner, SWT.BORDER, spinner -> {
					Controls.hGrab(Controls.fillHGridData(spinner));
					Controls.max(Controls.min(spinner, 0), Integer.MAX_VALUE);
					dataBinding.bind(spinner, this.day);
				});

				Label perWeek = Controls.newLabel(inner, "Per Week:");
				perWeek.setToolTipText(IntegrateMessages.ruleInvokesPerWeek());

				Controls.newSpinner(inner, SWT.BORDER, spinner -> {
					Controls.hGrab(Controls.fillHGridData(spinner));
					Controls.max(Controls.min(spinner, 0), Integer.MAX_VALUE);
					dataBinding.bind(spinner, this.week);
				});

				Label perMonth = Controls.newLabel(inner, "Per Month:");
				perMonth.setToolTipText(IntegrateMessages.ruleInvokesPerMonth());

				Controls.newSpinner(inner, SWT.BORDER, spinner -> {
					Controls.hGrab(Controls.fillHGridData(spinner));
					Controls.max(Controls.min(spinner, 0), Integer.MAX_VALUE);
					dataBinding.bind(spinner, this.month);
				});

			});

			// Reads rollingDateType, so the side effect created below reruns and switches the top
			// panel whenever the mode changes.
			final Runnable updateTop = () -> stackLayout.setTopControl((this.rollingDateType.getValue()).booleanValue());

			ISideEffect.create(Controls.guard(composite, updateTop));
		});
	}

	/**
	 * Returns the map's previous value for the unit, or null if there was none; the listeners in
	 * init ignore it.
	 */
	private Long updateCalendarDates(ChronoUnit unit, long capacity) {
		Long result = null;
		if (capacity > 0) {
			result = this.calendarDates.put(unit, capacity);
		} else {
			result = this.calendarDates.remove(unit);
		}
		return result;
	}

	/**
	 * In rolling mode each table row becomes one period-to-limit entry; in calendar mode
	 * ImmutableMap.copyOf snapshots calendarDates so later spinner edits do not alter the built
	 * rule.
	 */
	private InvocationRule getInvocationRule() {
		InvocationRule result = null;
		Boolean rolling = this.rollingDateType.getValue();

		if (rolling) {
			Map<ChronoPeriodDuration, Long> limits = IterableExtensions.toMap(rollingDates,
					(rollingDate) -> rollingDate.getChronoPeriod(),
					(rollingDate) -> rollingDate.getLimits());
			result = new RollingInvocationRule(limits);

		} else {
			Map<ChronoUnit, Long> immutableCopy = ImmutableMap.copyOf(calendarDates);
			result = new CalendarInvocationRule(immutableCopy);
		}
		return result;
	}

	/**
	 * A rule of neither type, including null, fails both instanceof checks and leaves the current
	 * state unchanged.
	 */
	private void setDateType(final InvocationRule invocationRule) {
		if (invocationRule instanceof RollingInvocationRule) {
			this.rollingDateType.setValue(true);
			this.calendarDateType.setValue(false);
			// Table rows are replaced with one RollingDate per limit entry of the rule.
			CollectionExtensions2.replace(this.rollingDates,
					IterableExtensions.toList(IterableExtensions.map(
							((RollingInvocationRule) invocationRule).getInvocationLimits().entrySet(),
							(Map.Entry<ChronoPeriodDuration, Long> entry) -> {
								ChronoPeriodDuration key = entry.getKey();
								Long value = entry.getValue();
								return new RollingDate(key, (value).longValue());
							})));
			final boolean isEmpty = this.rollingDates.isEmpty();
			// A rule without limits still gets one default row so the table is never empty after
			// loading.
			if (isEmpty) {
				final RollingDate rollingDate = new RollingDate(ChronoUnit.SECONDS, 1L, 1L);
				this.rollingDates.add(rollingDate);
			}
			// Zeroing the spinners fires the init listeners, which empties calendarDates.
			this.minute.setValue(0);
			this.hour.setValue(0);
			this.day.setValue(0);
			this.week.setValue(0);
			this.month.setValue(0);
		} else {

			if (invocationRule instanceof CalendarInvocationRule) {
				this.rollingDateType.setValue(false);
				this.calendarDateType.setValue(true);

				Map<ChronoUnit, Long> limits = ((CalendarInvocationRule) invocationRule).getInvocationLimits();
				// A map with no positive value, such as {HOURS=0}, loads as minute 1 with all
				// other units 0, giving calendar mode one valid limit.
				if (limits.isEmpty() || !IterableExtensions.exists(limits.values(), value -> value > 0)) {
					this.minute.setValue(1);
					this.hour.setValue(0);
					this.day.setValue(0);
					this.week.setValue(0);
					this.month.setValue(0);
				} else {
					final Long minuteLimit = limits.get(ChronoUnit.MINUTES);
					// Units missing from the rule show as 0 and so stay out of calendarDates.
					this.minute.setValue(minuteLimit != null ? minuteLimit.intValue() : 0);

					final Long hourLimit = limits.get(ChronoUnit.HOURS);
					this.hour.setValue(hourLimit != null ? hourLimit.intValue() : 0);

					final Long dayLimit = limits.get(ChronoUnit.DAYS);
					this.day.setValue(dayLimit != null ? dayLimit.intValue() : 0);

					final Long weekLimit = limits.get(ChronoUnit.WEEKS);
					this.week.setValue(weekLimit != null ? weekLimit.intValue() : 0);

					final Long monthLimit = limits.get(ChronoUnit.MONTHS);
					this.month.setValue(monthLimit != null ? monthLimit.intValue() : 0);
				}

				// Cleared so rows from a previous rolling rule do not linger.
				this.rollingDates.clear();
			}

		}
	}

	private InvocationRule getDefaultInvocationRule() {

		// The default is a single limit of 1 for a one-second period, stored in an unmodifiable
		// map.
		Pair<ChronoPeriodDuration, Long> mapping = Pair.of(ChronoPeriodDuration.of(1l, ChronoUnit.SECONDS), 1l);

		return new RollingInvocationRule(Collections.unmodifiableMap(CollectionLiterals.newHashMap(mapping)));
	}

}
