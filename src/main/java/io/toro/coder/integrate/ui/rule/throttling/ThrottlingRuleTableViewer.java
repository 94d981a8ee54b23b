/*
 * Provides the throttling-specific operations behind the rule table: making a default rule,
 * setting a rule's enabled state, and deleting or saving rules on one Integrate instance. New and
 * changed rules are assembled through ThrottlingRuleMetadata.Builder. Both server calls look up
 * the ThrottlingApi by the instance's name each time they run.
 */
package io.toro.coder.integrate.ui.rule.throttling;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.rule.AbstractRuleTableViewer;
import io.toro.martini.monitor.HttpFilterRuleMetadata;
import io.toro.martini.throttling.ChronoPeriodDuration;
import io.toro.martini.throttling.RollingInvocationRule;
import io.toro.martini.throttling.ThrottlingApi;
import io.toro.martini.throttling.ThrottlingRuleMetadata;

import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.Pair;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class ThrottlingRuleTableViewer extends AbstractRuleTableViewer<ThrottlingRuleMetadata> {
  public ThrottlingRuleTableViewer(final Composite parent, final IntegrateInstanceManager integrateInstanceManager, final IntegrateInstance integrateInstance, final int style) {
    super(parent, integrateInstanceManager, integrateInstance, style);
  }
  
  /**
   * Constructs the viewer and applies the builder to it before returning it, so input and
   * callbacks are set before the caller gets the viewer.
   */
  public static ThrottlingRuleTableViewer newThrottlingRuleTableViewer(final Composite parent, final IntegrateInstanceManager integrateInstanceManager, final IntegrateInstance integrateInstance, final int style, final Procedures.Procedure1<? super ThrottlingRuleTableViewer> builder) {
    ThrottlingRuleTableViewer _xblockexpression = null;
    {
      final ThrottlingRuleTableViewer viewer = new ThrottlingRuleTableViewer(parent, integrateInstanceManager, integrateInstance, style);
      builder.apply(viewer);
      _xblockexpression = viewer;
    }
    return _xblockexpression;
  }
  
  /**
   * The name is generated by StringUtil.generateUnique from the base "name" and the list of
   * current rule names. When there are no rules, that list is empty.
   */
  @Override
  public ThrottlingRuleMetadata makeNewRule() {
    ThrottlingRuleMetadata _xblockexpression = null;
    {
      final Functions.Function1<ThrottlingRuleMetadata, String> _function = (ThrottlingRuleMetadata it) -> {
        return it.getName();
      };
      final String uniqueName = StringUtil.generateUnique(IterableExtensions.<String>toList(ListExtensions.<ThrottlingRuleMetadata, String>map(this.rules, _function)), "name");
      // New rules default to one invocation per second
      final ChronoPeriodDuration duration = ChronoPeriodDuration.of(Long.valueOf(1), ChronoUnit.SECONDS);
      final Pair<ChronoPeriodDuration, Long> entry = Pair.<ChronoPeriodDuration, Long>of(duration, Long.valueOf(1));
      // The limits map holds a single entry, a one-second period mapped to a count of 1. The map
      // is wrapped as unmodifiable, so it cannot be changed through the rule afterwards.
      final RollingInvocationRule rollingRule = new RollingInvocationRule(Collections.<ChronoPeriodDuration, Long>unmodifiableMap(CollectionLiterals.<ChronoPeriodDuration, Long>newHashMap(entry)));
      // New rules start enabled, with an empty description and the HTTP filter, the only one the rule viewer offers.
      _xblockexpression = new ThrottlingRuleMetadata.Builder(uniqueName, rollingRule).enable().description("").filterRuleMetadata(new HttpFilterRuleMetadata.Builder().build()).build();
    }
    return _xblockexpression;
  }
  
  /**
   * Builds the result from a Builder seeded with the given rule, then sets the enabled state
   * through enable or disable according to the flag.
   */
  @Override
  public ThrottlingRuleMetadata makeEnableRule(final ThrottlingRuleMetadata rule, final boolean enable) {
    ThrottlingRuleMetadata _xblockexpression = null;
    {
      final ThrottlingRuleMetadata.Builder ruleBuilder = new ThrottlingRuleMetadata.Builder(rule);
      if (enable) {
        ruleBuilder.enable();
      } else {
        ruleBuilder.disable();
      }
      _xblockexpression = ruleBuilder.build();
    }
    return _xblockexpression;
  }
  
  /**
   * Converts the names to a String array and deletes them all in one ThrottlingApi call. An empty
   * list still makes the call, with an empty array.
   */
  @Override
  public void deleteRulesByName(final List<String> names) {
    final ThrottlingApi api = this.integrateInstanceManager.<ThrottlingApi>getApi(this.integrateInstance.getName(), ThrottlingApi.class);
    api.deleteRules(((String[])Conversions.unwrapArray(names, String.class)));
  }
  
  /**
   * Returns the rule that the API's saveRule gives back, not the argument, so callers should use
   * the return value.
   */
  @Override
  public ThrottlingRuleMetadata save(final ThrottlingRuleMetadata rule) {
    ThrottlingApi _api = this.integrateInstanceManager.<ThrottlingApi>getApi(this.integrateInstance.getName(), ThrottlingApi.class);
    return _api.saveRule(rule);
  }
}
