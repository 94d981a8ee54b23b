package io.toro.coder.integrate.ui.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.IntegrateUserManager;
import io.toro.integrate.core.IntegrateApiFactory;
import standin.ApiFactory;
import standin.StandInServer;
import standin.StandInServers;

/** Searching the marketplace of an instance: Return in the search field runs the search. */
class BrowseMarketplaceDialogTest {
	private static Stream<Control> controls(Composite parent) {
		return Stream.of(parent.getChildren())
				.flatMap(c -> c instanceof Composite ? Stream.concat(Stream.of(c), controls((Composite) c)) : Stream.of(c));
	}

	private static void waitFor(Display display, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			while (display.readAndDispatch()) {
			}
			Thread.sleep(10);
		}
	}

	private static void press(Display display, int key) {
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event event = new Event();
			event.type = type;
			event.keyCode = key;
			display.post(event);
		}
	}

	@Test
	void returnInTheSearchFieldShowsTheItemsFound() throws Exception {
		StandInServer server = StandInServers.started();
		try {
			IntegrateInstance dev = new IntegrateInstance("dev", "localhost:" + server.getPort(), false);
			IntegrateInstanceManager instances = new IntegrateInstanceManager(new IntegrateInstanceStore(new IntegrateUserManager()) {
				@Override
				public synchronized List<IntegrateInstance> getInstances() {
					return List.of(dev);
				}
			}) {
				@Override
				public Optional<IntegrateApiFactory> getApiFactory(IntegrateInstance instance) {
					return Optional.of(new ApiFactory(server, new IntegrateUser("admin", "admin")));
				}
			};
			Display display = Display.getDefault();
			BrowseMarketplaceDialog dialog = new BrowseMarketplaceDialog(new Shell(display), instances, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			Table table = controls(dialog.getShell()).filter(Table.class::isInstance).map(Table.class::cast).findFirst().orElseThrow();
			waitFor(display, () -> table.getItemCount() == 4);

			Text search = controls(dialog.getShell()).filter(c -> c instanceof Text && (c.getStyle() & SWT.SEARCH) != 0)
					.map(Text.class::cast).findFirst().orElseThrow();
			search.setText("http");
			dialog.getShell().forceActive();
			search.forceFocus();
			waitFor(display, search::isFocusControl);
			press(display, SWT.CR);
			waitFor(display, () -> table.getItemCount() == 1 && "http-utils".equals(table.getItem(0).getText(0)));

			assertEquals(1, table.getItemCount());
			assertEquals("http-utils", table.getItem(0).getText(0));
			dialog.close();
		} finally {
			server.stop();
		}
	}
}
