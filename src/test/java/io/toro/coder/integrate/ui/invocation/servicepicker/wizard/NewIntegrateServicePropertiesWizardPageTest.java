/*
 * Tests the New Service wizard's properties page for a monitor rule, and the wizard's finish check
 * for a throttling rule. registerProperties installs PlatformUrls and registers a
 * FileInvocationEventPropertyRegistry with a plain ObjectMapper; both tests call it first. The
 * first test opens the page in a non-blocking WizardDialog and drives its table, Select All button
 * and search field through direct events. The second builds NewIntegrateServiceWizard with one
 * GLOOP creator and checks canFinish before any name is entered.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.InvocationEventProperty;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.InvocationEventPropertyRegistry;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.impl.FileInvocationEventPropertyRegistry;
import io.toro.integrate.core.invocation.ServiceGroup;
import standin.PlatformUrls;

/** The New Service wizard: its page of the properties a new monitor rule service takes, and when it may finish. */
class NewIntegrateServicePropertiesWizardPageTest {
	private static final IntegrateInstance DEV = new IntegrateInstance("dev", "localhost:8080", false);

	private static Stream<Control> controls(Composite parent) {
		return Stream.of(parent.getChildren())
				.flatMap(c -> c instanceof Composite ? Stream.concat(Stream.of(c), controls((Composite) c)) : Stream.of(c));
	}

	/**
	 * Installs PlatformUrls before the registry is made, then registers the registry as the
	 * InvocationEventPropertyRegistry service that the page looks up.
	 */
	private static void registerProperties() {
		PlatformUrls.install();
		FileInvocationEventPropertyRegistry registry = new FileInvocationEventPropertyRegistry();
		registry.setObjectMapper(new ObjectMapper());
		CoderServiceUtil.register(InvocationEventPropertyRegistry.class, registry);
	}

	@Test
	void offersTheRegistrysPropertiesAndGivesTheChosenOnes() {
		registerProperties();
		Display display = Display.getDefault();
		// Data binding needs a default Realm; runWithDefault ties it to the display for the whole
		// body.
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			NewIntegrateServicePropertiesWizardPage page = new NewIntegrateServicePropertiesWizardPage(
					ServiceGroupDescriptor.forMonitorRule(DEV));
			Wizard wizard = new Wizard() {
				@Override
				public void addPages() {
					addPage(page);
				}

				@Override
				public boolean performFinish() {
					return true;
				}
			};
			WizardDialog dialog = new WizardDialog(new Shell(display), wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			Table table = controls(shell).filter(Table.class::isInstance).map(Table.class::cast).findFirst().orElseThrow();
			// A monitor rule offers six properties, the same six names checked after Select All.
			assertEquals(6, table.getItemCount());
			Event space = new Event();
			space.keyCode = SWT.SPACE;
			// A space key with no highlighted row changes no check, so the chosen set stays empty.
			table.notifyListeners(SWT.KeyUp, space); // no row highlighted yet
			assertEquals(Set.of(), page.getServiceProperties());

			controls(shell).filter(c -> c instanceof Button && "Select All".equals(((Button) c).getText())).findFirst().orElseThrow()
					.notifyListeners(SWT.Selection, null);
			// Select All checks every row, and the page then reports all six names; the checked
			// first row shows the table agrees.
			assertEquals(Set.of("ruleName", "username", "service", "invocations", "cost", "limitReached"),
					page.getServiceProperties().stream().map(InvocationEventProperty::getName).collect(Collectors.toSet()));
			assertTrue(table.getItem(0).getChecked());

			// The search field is picked out as the Text carrying the SWT.SEARCH style bit.
			Text search = controls(shell).filter(c -> c instanceof Text && (c.getStyle() & SWT.SEARCH) != 0).map(Text.class::cast)
					.findFirst().orElseThrow();
			search.setText("Long");
			// Filtering on Long leaves one row, whose text is the property name, a dash, then its
			// type.
			assertEquals(1, table.getItemCount());
			assertEquals("invocations - Long", table.getItem(0).getText());
			dialog.close();
		});
	}

	@Test
	void anIncompleteTypePageBlocksFinishingAServiceWithoutProperties() {
		registerProperties();
		// One GLOOP creator is registered, and its create throws, so the test fails if the wizard
		// ever reaches creation.
		IntegrateServiceCreatorManager creators = new IntegrateServiceCreatorManager();
		creators.addIntegrateEndpointServiceCreator(new IntegrateServiceCreator() {
			@Override
			public ServiceGroup.Type getServiceType() {
				return ServiceGroup.Type.GLOOP;
			}

			@Override
			public IntegrateServiceMetadata create(IntegrateServiceCreationContext context) {
				throw new AssertionError("nothing is created");
			}
		});
		ServiceGroupDescriptor throttlingRule = ServiceGroupDescriptor.forThrottlingRule(DEV); // its services take no properties
		// The package is set but no service name is, so canFinish must be false even though this
		// rule type takes no properties.
		throttlingRule.setPackageName("examples");
		Realm.runWithDefault(DisplayRealm.getRealm(Display.getDefault()), () -> {
			NewIntegrateServiceWizard wizard = new NewIntegrateServiceWizard(creators, throttlingRule);
			// addPages is called without a dialog, so no page controls are created before
			// canFinish is asked.
			wizard.addPages(); // no name typed yet
			assertFalse(wizard.canFinish());
		});
	}
}
