/*
 * Supplies the monitor-specific operations of the rule table: creating a default rule, switching a
 * rule's enabled state, and deleting or saving rules through the MonitorApi of the table's
 * instance. Every API call looks the API up from the instance manager by instance name when it
 * runs.
 */
package io.toro.coder.integrate.ui.rule.monitor;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.rule.AbstractRuleTableViewer;
import io.toro.martini.monitor.GenericFilterMetadata;
import io.toro.martini.monitor.MonitorApi;
import io.toro.martini.monitor.MonitorRuleMetadata;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class MonitorRuleTableViewer extends AbstractRuleTableViewer<MonitorRuleMetadata> {
  public MonitorRuleTableViewer(final Composite parent, final IntegrateInstanceManager integrateInstanceManager, final IntegrateInstance integrateInstance, final int style) {
    super(parent, integrateInstanceManager, integrateInstance, style);
  }
  
  /**
   * Constructs the table, passes it to the builder callback for configuration and returns it.
   */
  public static MonitorRuleTableViewer newMonitorRuleTableViewer(final Composite parent, final IntegrateInstanceManager integrateInstanceManager, final IntegrateInstance integrateInstance, final int style, final Procedures.Procedure1<? super MonitorRuleTableViewer> builder) {
    MonitorRuleTableViewer _xblockexpression = null;
    {
      final MonitorRuleTableViewer viewer = new MonitorRuleTableViewer(parent, integrateInstanceManager, integrateInstance, style);
      builder.apply(viewer);
      _xblockexpression = viewer;
    }
    return _xblockexpression;
  }
  
  @Override
  public MonitorRuleMetadata makeNewRule() {
    MonitorRuleMetadata _xblockexpression = null;
    {
      final Functions.Function1<MonitorRuleMetadata, String> _function = (MonitorRuleMetadata rule) -> {
        return rule.getName();
      };
      // The names of all current rules, together with the base "name", go to
      // StringUtil.generateUnique, and its result becomes the new rule's name.
      final String uniqueName = StringUtil.generateUnique(IterableExtensions.<String>toList(ListExtensions.<MonitorRuleMetadata, String>map(this.rules, _function)), "name");
      // A new rule starts with a cost of zero, is enabled, and gets a filter built by a default
      // GenericFilterMetadata builder.
      MonitorRuleMetadata.Builder _builder = new MonitorRuleMetadata.Builder(uniqueName, BigDecimal.ZERO);
      MonitorRuleMetadata.Builder _enable = _builder.enable();
      _xblockexpression = _enable.filterRuleMetadata(new GenericFilterMetadata.Builder().build()).build();
    }
    return _xblockexpression;
  }
  
  @Override
  public MonitorRuleMetadata makeEnableRule(final MonitorRuleMetadata rule, final boolean enable) {
    MonitorRuleMetadata _xblockexpression = null;
    {
      // The builder is seeded from the given rule, and only the enabled state is set here before
      // the result is built.
      final MonitorRuleMetadata.Builder ruleBuilder = new MonitorRuleMetadata.Builder(rule);
      if (enable) {
        ruleBuilder.enable();
      } else {
        ruleBuilder.disable();
      }
      _xblockexpression = ruleBuilder.build();
    }
    return _xblockexpression;
  }
  
  @Override
  public void deleteRulesByName(final List<String> names) {
    MonitorApi _api = this.integrateInstanceManager.<MonitorApi>getApi(this.integrateInstance.getName(), MonitorApi.class);
    // The names list becomes a String array for a single deleteRules call, so rules are removed by
    // name rather than by object.
    _api.deleteRules(((String[])Conversions.unwrapArray(names, String.class)));
  }
  
  @Override
  public MonitorRuleMetadata save(final MonitorRuleMetadata rule) {
    MonitorRuleMetadata _xblockexpression = null;
    {
      final MonitorApi api = this.integrateInstanceManager.<MonitorApi>getApi(this.integrateInstance.getName(), MonitorApi.class);
      // Returns the rule that saveRule gives back, not the argument.
      _xblockexpression = api.saveRule(rule);
    }
    return _xblockexpression;
  }
}
