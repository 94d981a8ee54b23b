/*
 * Tests of the rule manager's monitor and throttling tables over a TestInstance, whose instance
 * manager sends every API call to its started server. Each test saves or builds rules through
 * MonitorApi or ThrottlingApi, then, inside this display's realm, creates a viewer on a fresh
 * shell with a WritableList of rules as input. The monitor test checks row labels and the search
 * field's filtering. The throttling tests check that enabling and disabling several rules at once
 * reaches both the server and the input list, and the name and defaults of a new rule.
 */
package io.toro.coder.integrate.ui.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.ui.rule.monitor.MonitorRuleTableViewer;
import io.toro.coder.integrate.ui.rule.throttling.ThrottlingRuleTableViewer;
import io.toro.common.data.Pageable;
import io.toro.martini.monitor.EndpointFilterRuleMetadata;
import io.toro.martini.monitor.HttpFilterRuleMetadata;
import io.toro.martini.monitor.MonitorApi;
import io.toro.martini.monitor.MonitorRuleMetadata;
import io.toro.martini.throttling.ChronoPeriodDuration;
import io.toro.martini.throttling.RollingInvocationRule;
import io.toro.martini.throttling.ThrottlingApi;
import io.toro.martini.throttling.ThrottlingRuleMetadata;

/** The rule tables of the rule manager over the server's stand-in. */
class RuleTableViewerTest {
	/**
	 * A rolling rule allowing 5 invocations per minute, enabled or disabled as asked.
	 */
	private static ThrottlingRuleMetadata throttlingRule(String name, boolean enabled) {
		ThrottlingRuleMetadata.Builder builder = new ThrottlingRuleMetadata.Builder(name,
				new RollingInvocationRule(Map.of(ChronoPeriodDuration.of(1, ChronoUnit.MINUTES), 5L)));
		return (enabled ? builder.enable() : builder.disable()).build();
	}

	@Test
	void listsTheServersMonitoringRulesByNameWithTheirFilter() throws Exception {
		try (TestInstance dev = new TestInstance()) {
			// TestInstance ignores the name, so "dev" only has to match the instance in spirit.
			MonitorApi api = dev.manager.getApi("dev", MonitorApi.class);
			// Filters on the endpoint named "inbox-watcher"; the table label is expected to show
			// the filter's kind after the name.
			api.saveRule(new MonitorRuleMetadata.Builder("watch-inbox", BigDecimal.ONE).enable()
					.filterRuleMetadata(new EndpointFilterRuleMetadata.Builder().watchedEndpointNames(Set.of("inbox-watcher")).build()).build());
			Display display = Display.getDefault();
			Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
				Shell shell = new Shell(display);
				shell.setLayout(new FillLayout());
				MonitorRuleTableViewer viewer = new MonitorRuleTableViewer(shell, dev.manager, dev.instance, SWT.MULTI);
				// A page size of Integer.MAX_VALUE fetches every rule in one page, copied into a
				// mutable ArrayList for the WritableList.
				viewer.setInput(new WritableList<>(new ArrayList<>(api.getRules(Pageable.create(0, Integer.MAX_VALUE)).getContent()), null));
				shell.open();
				Table table = TestInstance.controls(shell, Table.class).get(0);
				// "Audit administrators" is not saved here; it is expected among the server's
				// rules already, listed before the new one.
				assertEquals(List.of("Audit administrators", "watch-inbox (endpoint)"),
						List.of(table.getItems()).stream().map(TableItem::getText).collect(Collectors.toList()));

				Text search = TestInstance.controls(shell, Text.class).get(0);
				// The capital A still matches "Audit administrators", so the search ignores case,
				// and the rows change as soon as the text is set.
				search.setText("Administrators");
				assertEquals(List.of("Audit administrators"), List.of(table.getItems()).stream().map(TableItem::getText).collect(Collectors.toList()));
				// A leading '*' matches any start, so only watch-inbox remains.
				search.setText("*inbox");
				assertEquals(List.of("watch-inbox (endpoint)"), List.of(table.getItems()).stream().map(TableItem::getText).collect(Collectors.toList()));
				shell.dispose();
			});
		}
	}

	@Test
	void disablesAndEnablesSeveralRulesAtOnce() throws Exception {
		try (TestInstance dev = new TestInstance()) {
			ThrottlingApi api = dev.manager.getApi("dev", ThrottlingApi.class);
			// The rules returned by saveRule, as stored by the server, form the table's input.
			ThrottlingRuleMetadata on = api.saveRule(throttlingRule("on", true));
			ThrottlingRuleMetadata off = api.saveRule(throttlingRule("off", false));
			Display display = Display.getDefault();
			Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
				Shell shell = new Shell(display);
				ThrottlingRuleTableViewer viewer = new ThrottlingRuleTableViewer(shell, dev.manager, dev.instance, SWT.MULTI);
				WritableList<ThrottlingRuleMetadata> rules = new WritableList<>(new ArrayList<>(List.of(on, off)), null);
				viewer.setInput(rules);

				// Both rules are disabled in one call, "off" already so; the checks below read the
				// server and the input list, so both must change.
				viewer.disable(List.copyOf(rules));
				assertEquals(Map.of("on", false, "off", false), enabled(api));
				assertEquals(Map.of("on", false, "off", false), rules.stream()
						.collect(Collectors.toMap(ThrottlingRuleMetadata::getName, ThrottlingRuleMetadata::isEnabled)));

				// Enabling again turns both on, including the one saved disabled.
				viewer.enable(List.copyOf(rules));
				assertEquals(Map.of("on", true, "off", true), enabled(api));
				shell.dispose();
			});
		}
	}

	@Test
	void aNewRuleTakesAnUnusedNameAndOneCallASecond() throws Exception {
		try (TestInstance dev = new TestInstance()) {
			Display display = Display.getDefault();
			Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
				Shell shell = new Shell(display);
				ThrottlingRuleTableViewer viewer = new ThrottlingRuleTableViewer(shell, dev.manager, dev.instance, SWT.MULTI);
				viewer.setInput(new WritableList<>(new ArrayList<>(List.of(throttlingRule("name", true), throttlingRule("name1", true))), null));
				// "name" and "name1" are taken, so the first free name is "name2"; the defaults
				// are one call per second and an empty HTTP filter.
				ThrottlingRuleMetadata rule = viewer.makeNewRule();
				assertEquals("name2", rule.getName());
				assertEquals(new RollingInvocationRule(Map.of(ChronoPeriodDuration.of(1, ChronoUnit.SECONDS), 1L)), rule.getInvocationRule());
				assertEquals(new HttpFilterRuleMetadata.Builder().build(), rule.getFilterRuleMetadata());
				shell.dispose();
			});
		}
	}

	/**
	 * Reads the first 10 throttling rules as name to enabled; Collectors.toMap throws if two share
	 * a name.
	 */
	private static Map<String, Boolean> enabled(ThrottlingApi api) {
		return api.getRules(Pageable.create(0, 10)).getContent().stream()
				.collect(Collectors.toMap(ThrottlingRuleMetadata::getName, ThrottlingRuleMetadata::isEnabled));
	}
}
