package io.toro.coder.integrate.ui.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.toro.licensing.License;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUserManager;
import io.toro.coder.integrate.embedded.EmbeddedIntegrate;
import io.toro.coder.integrate.embedded.install.IntegrateRuntimeInstaller;
import io.toro.coder.integrate.embedded.license.LicenseManager;
import io.toro.coder.integrate.ui.IntegrateMessages;

/** Starting the embedded runtime past the licence check (the licence is the test's own). */
class StartEmbeddedIntegrateHandlerTest {
	private final IntegrateRuntimeInstaller installer = new IntegrateRuntimeInstaller();
	private final List<Boolean> launches = new ArrayList<>();
	private final StartEmbeddedIntegrateHandler handler = new StartEmbeddedIntegrateHandler();
	private Path home;

	private static void set(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	/** The handler as its component gets its references, with no instance "local" registered. */
	@BeforeEach
	void handler() throws Exception {
		home = Files.createTempDirectory("runtime");
		IntegrateInstanceStore store = new IntegrateInstanceStore(new IntegrateUserManager()) {
			@Override
			public Optional<IntegrateInstance> getInstanceByName(String name) {
				return Optional.empty();
			}
		};
		// holds the test's licence, so there is nothing to sync (status reports need the workbench)
		LicenseManager licenses = new LicenseManager() {
			@Override
			public void syncLicense(String username, String password) {
			}
		};
		licenses.setLicense(new License("KEY", "Developer", "PURCHASED", "Acme", 0, Long.MAX_VALUE));
		set(handler, "installer", installer);
		set(handler, "licenseManager", licenses);
		set(handler, "integrateInstanceStore", store);
		set(handler, "integrate", new EmbeddedIntegrate(home, store) {
			@Override
			public void start(boolean debug) {
				launches.add(debug);
			}
		});
	}

	/** The update options dialogs the start showed, answered with that button. */
	private List<String> start(String button) {
		DialogAnswers answers = new DialogAnswers(Map.of(IntegrateMessages.integrateUpdate(), button));
		try {
			Realm.runWithDefault(DisplayRealm.getRealm(Display.getDefault()), handler::start);
		} catch (LinkageError e) {
			// past installing and updating, the start reads its debug-mode preference, and the preferences
			// service needs the OSGi runtime: the launch itself is not reached on the plain classpath
		}
		return answers.await(0);
	}

	private void installOutdated() throws Exception {
		installer.install(home, null);
		Files.writeString(home.resolve("version.txt"), "0.9.0\n");
	}

	@Test
	void missingRuntimeIsInstalledWithoutAsking() {
		assertEquals(List.of(), start("Update"));
		assertTrue(installer.isInstalled(home));
	}

	@Test
	void cancellingTheUpdateOptionsOfAnOutdatedRuntimeStopsTheStart() throws Exception {
		installOutdated();
		assertEquals(1, start("Cancel").size());
		assertEquals("0.9.0\n", Files.readString(home.resolve("version.txt")));
		assertEquals(List.of(), launches);
	}

	@Test
	void updateKeepsTheFilesItsOptionsProtect() throws Exception {
		installOutdated();
		Path log4j = home.resolve("conf/log4j.properties");
		Path properties = home.resolve("conf/properties/application.properties");
		Files.writeString(log4j, "edited");
		Files.writeString(properties, "edited");

		assertEquals(1, start("Update").size());
		assertEquals("edited", Files.readString(log4j));
		assertTrue(Files.readString(properties).contains("server.name"));
		assertTrue(installer.isInstalled(home) && !installer.checkForUpdates(home));
	}
}
