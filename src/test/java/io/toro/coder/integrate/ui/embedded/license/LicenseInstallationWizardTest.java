/*
 * Runs the licence wizard's finish against a local account service started on a free port before
 * each test and found through a system property. A proxy workbench hands the wizard only an
 * instance store, a user manager and a licence manager. DialogAnswers presses the expected button
 * on each dialog and records its labels. Each test sets up the organisations the login holds, then
 * checks which dialogs were shown and that no licence was installed.
 */
package io.toro.coder.integrate.ui.embedded.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.IntegrateUserManager;
import io.toro.coder.integrate.embedded.license.LicenseManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.embedded.DialogAnswers;
import io.toro.coder.messages.Messages;
import standin.AccountService;
import standin.StandInServers;

/**
 * Finishing the licence wizard against the account service's stand-in: each branch reaches its dialog, and no
 * licence is ever installed (the licence server refuses every request).
 */
class LicenseInstallationWizardTest {
	private static final String USER = "dev@example.com";
	private final LicenseManager licenses = new LicenseManager();
	private String url;

	@BeforeEach
	void startAccountService() throws Exception {
		// A free port is used so each run gets its own server address without clashing.
		url = "http://localhost:" + StandInServers.freePort();
		AccountService.start(url);
		// Set before the wizard runs so its requests reach this server; it is cleared after each
		// test so it cannot leak into others.
		System.setProperty("io.toro.marketplace.url", url);
	}

	@AfterEach
	void stopAccountService() {
		AccountService.stop();
		System.clearProperty("io.toro.marketplace.url");
	}

	/** The dialogs shown when the wizard finishes with that login (a workbench serving only the wizard's services). */
	private List<String> finish(String user, int dialogs) {
		// Finds no instance by name, and the user manager below ignores putUser, so finishing
		// changes no stored instances or users.
		IntegrateInstanceStore store = new IntegrateInstanceStore(null) {
			@Override
			public Optional<IntegrateInstance> getInstanceByName(String name) {
				return Optional.empty();
			}
		};
		IntegrateUserManager users = new IntegrateUserManager() {
			@Override
			public void putUser(IntegrateUser user) {
			}
		};
		Map<Class<?>, Object> services = Map.of(IntegrateInstanceStore.class, store, IntegrateUserManager.class, users,
				LicenseManager.class, licenses);
		// Every other workbench call returns null; a method with a primitive return type would
		// throw.
		IWorkbench workbench = (IWorkbench) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWorkbench.class },
				(proxy, method, args) -> method.getName().equals("getService") ? services.get(args[0]) : null);
		Display display = Display.getDefault();
		// Maps each dialog title to the button that dismisses it: Select for the organisation
		// chooser and OK for the error dialogs.
		DialogAnswers answers = new DialogAnswers(Map.of("Organizations", "Select", Messages.problemOccurred(), "OK",
				Messages.invalidCredentialsTitle(), "OK", IntegrateMessages.noOrgTitle(), "OK"));
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			LicenseInstallationWizard wizard = new LicenseInstallationWizard();
			wizard.init(workbench, StructuredSelection.EMPTY);
			LicenseInstallationWizardDialog dialog = new LicenseInstallationWizardDialog(new Shell(display), wizard);
			dialog.create();
			// The first editable field in layout order is taken as the login and the second as the
			// password.
			Text[] fields = DialogAnswers.controls(dialog.getShell()).filter(Text.class::isInstance).toArray(Text[]::new);
			fields[0].setText(user);
			fields[1].setText("secret");
			// performFinish returns false in every branch tested here, since no licence ends up
			// installed.
			assertFalse(wizard.performFinish());
			// Waits while the wizard shell still exists, so the dialogs are answered inside the
			// realm. Await stops the watching, and the later call returns the same list once the
			// count has been reached.
			answers.await(dialogs);
			dialog.close();
		});
		// The licence manager's Optional stays empty because the licence server refused.
		assertTrue(licenses.getLicense().isEmpty());
		return answers.await(dialogs);
	}

	@Test
	void aSingleOrganisationIsLicensedWithoutAskingAndTheLicenceServerRefuses() {
		AccountService.giveOrganisation(USER, "acme", "Acme");
		List<String> shown = finish(USER, 1);
		assertEquals(1, shown.size());
		// One organisation needs no chooser, so the only dialog is the failure, and it carries the
		// server's refusal text.
		assertTrue(shown.get(0).contains(IntegrateMessages.failedToInstallLicense()) && shown.get(0).contains("refuses"), shown.toString());
	}

	@Test
	void severalOrganisationsAreOfferedToChooseFrom() {
		AccountService.giveOrganisation(USER, "acme", "Acme");
		AccountService.giveOrganisation(USER, "globex", "Globex");
		// With two organisations the chooser comes first and the failure second.
		List<String> shown = finish(USER, 2);
		assertTrue(shown.get(0).startsWith("Organizations"), shown.toString());
		assertTrue(shown.get(1).contains(IntegrateMessages.failedToInstallLicense()), shown.toString());
	}

	@Test
	void aLoginWithNoOrganisationIsToldSo() {
		// With no organisation given to USER, the no-organisation dialog is the only one shown.
		assertTrue(finish(USER, 1).get(0).startsWith(IntegrateMessages.noOrgTitle()));
	}

	@Test
	void badCredentialsAreToldSo() {
		// The account service rejects the login dev, unlike USER, so the invalid-credentials
		// dialog appears with its message.
		List<String> shown = finish("dev", 1);
		assertTrue(shown.get(0).startsWith(Messages.invalidCredentialsTitle()) && shown.get(0).contains(Messages.invalidUsernamePassword()), shown.toString());
	}

	@Test
	void anUnreachableAccountServiceIsAConnectionError() {
		// Stopped before finishing, so the request cannot connect at all; the stop after the test
		// then runs a second time.
		AccountService.stop();
		assertTrue(finish(USER, 1).get(0).contains(Messages.failedToConnectToServer()));
	}
}
