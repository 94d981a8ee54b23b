/*
 * Tests of BrowseMarketplaceDialog, each opening it without blocking on the default display. The
 * dialog gets its marketplace either from a StandInServer's ApiFactory or from an in-memory
 * MarketplaceApi whose search keeps the items whose name contains the keyword. The helpers walk
 * the control tree, pump the event loop until a condition holds or 5 seconds pass, and post real
 * key and mouse events to the OS queue. Each test opens the dialog with an instance manager that
 * holds the one instance "dev", waits for the table to fill, then acts and asserts. Because
 * waiting never fails by itself, every test re-checks its condition with an assertion.
 */
package io.toro.coder.integrate.ui.marketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.IntegrateUserManager;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.marketplace.MarketplaceApi;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.core.market.MarketItem;
import standin.ApiFactory;
import standin.StandInServer;
import standin.StandInServers;

import com.sun.net.httpserver.HttpServer;

/** Searching the marketplace of an instance: Return in the search field runs the search, scrolling keeps to it; an icon is fetched once. */
class BrowseMarketplaceDialogTest {
	/**
	 * Depth-first: each composite comes before its descendants, found by recursion. The first
	 * match a caller takes is therefore the outermost and earliest control of that kind.
	 */
	private static Stream<Control> controls(Composite parent) {
		return Stream.of(parent.getChildren())
				.flatMap(c -> c instanceof Composite ? Stream.concat(Stream.of(c), controls((Composite) c)) : Stream.of(c));
	}

	/**
	 * Polls until done holds or 5000 ms pass, dispatching all pending events between 10 ms sleeps.
	 * A timeout just returns, so the caller's assertions report the failure.
	 */
	private static void waitFor(Display display, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			// readAndDispatch answers true while it handled an event, so the empty loop drains the
			// queue before sleeping.
			while (display.readAndDispatch()) {
			}
			Thread.sleep(10);
		}
	}

	/**
	 * KeyDown then KeyUp are posted to the OS queue, so they reach whichever control has focus;
	 * callers must give the target focus first.
	 */
	private static void press(Display display, int key) {
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event event = new Event();
			event.type = type;
			event.keyCode = key;
			display.post(event);
		}
	}

	/**
	 * The store lists only "dev", and the manager answers the given factory for any instance, so
	 * the dialog's instance address is never used to reach a server.
	 */
	private static BrowseMarketplaceDialog open(IntegrateApiFactory api) {
		IntegrateInstance dev = new IntegrateInstance("dev", "localhost:1", false);
		IntegrateInstanceManager instances = new IntegrateInstanceManager(new IntegrateInstanceStore(new IntegrateUserManager()) {
			@Override
			public synchronized List<IntegrateInstance> getInstances() {
				return List.of(dev);
			}
		}) {
			@Override
			public Optional<IntegrateApiFactory> getApiFactory(IntegrateInstance instance) {
				return Optional.of(api);
			}
		};
		BrowseMarketplaceDialog dialog = new BrowseMarketplaceDialog(new Shell(Display.getDefault()), instances, null);
		// Without blocking, open returns at once and the test runs the event loop itself through
		// waitFor.
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	private static Table table(BrowseMarketplaceDialog dialog) {
		// orElseThrow fails the test if the dialog has no table.
		return controls(dialog.getShell()).filter(Table.class::isInstance).map(Table.class::cast).findFirst().orElseThrow();
	}

	private static void click(Display display, Table table, int row) {
		// The point is the centre of the row's first cell, e.g. x 0 and width 100 give 50;
		// toDisplay converts it because posted mouse events use display coordinates.
		Rectangle cell = table.getItem(row).getBounds(0);
		Point at = table.toDisplay(cell.x + cell.width / 2, cell.y + cell.height / 2);
		// MouseMove first puts the pointer over the row before button 1 goes down and up.
		for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
			Event event = new Event();
			event.type = type;
			event.x = at.x;
			event.y = at.y;
			event.button = 1;
			display.post(event);
		}
	}

	private static MarketItem item(String name, URI icon) {
		// Every item is a 1.0.0 script with no dependencies listed, so only the name and the icon
		// differ.
		return new MarketItem(name, MarketItem.Type.SCRIPT, "1.0.0", null, null, null, icon, List.of());
	}

	/** A marketplace of these items, found by a part of their name. */
	private static IntegrateApiFactory market(List<MarketItem> items) {
		// Results come as an already completed future. String.contains matches every name for an
		// empty keyword, so the first listing holds every item; the two install methods do
		// nothing.
		MarketplaceApi market = new MarketplaceApi() {
			@Override
			public CompletableFuture<Page<MarketItem>> searchItemsAsync(String keyword, MarketItem.Type type, Pageable pageable) {
				return CompletableFuture.completedFuture(Page.of(items.stream().filter(i -> i.name().contains(keyword)).collect(Collectors.toList()), pageable));
			}

			@Override
			public void installItem(MarketItem item) {
			}

			@Override
			public void installItem(MarketItem item, InstallConfig config) {
			}
		};
		// Only getMarketplaceApi is overridden; the null server and user are never reached by
		// these tests.
		return new ApiFactory(null, null) {
			@Override
			public MarketplaceApi getMarketplaceApi() {
				return market;
			}
		};
	}

	@Test
	void returnInTheSearchFieldShowsTheItemsFound() throws Exception {
		StandInServer server = StandInServers.started();
		try {
			Display display = Display.getDefault();
			BrowseMarketplaceDialog dialog = open(new ApiFactory(server, new IntegrateUser("admin", "admin")));
			Table table = table(dialog);
			// Four rows is the StandInServer marketplace's first listing, awaited before searching
			// so the later count comes from the search.
			waitFor(display, () -> table.getItemCount() == 4);

			// The search field is the Text with the SWT.SEARCH style bit.
			Text search = controls(dialog.getShell()).filter(c -> c instanceof Text && (c.getStyle() & SWT.SEARCH) != 0)
					.map(Text.class::cast).findFirst().orElseThrow();
			search.setText("http");
			// The shell must be active and the field focused, or the posted Return goes elsewhere.
			dialog.getShell().forceActive();
			search.forceFocus();
			waitFor(display, search::isFocusControl);
			press(display, SWT.CR);
			// "http" is expected to leave just http-utils of the four.
			waitFor(display, () -> table.getItemCount() == 1 && "http-utils".equals(table.getItem(0).getText(0)));

			assertEquals(1, table.getItemCount());
			assertEquals("http-utils", table.getItem(0).getText(0));
			dialog.close();
		} finally {
			server.stop();
		}
	}

	@Test
	void scrollingShowsTheRowsOfTheSearchShownAndNotOfTextNotSubmitted() throws Exception {
		Display display = Display.getDefault();
		// Sixty items named item00 to item59, since %02d pads to two digits.
		BrowseMarketplaceDialog dialog = open(market(IntStream.range(0, 60).mapToObj(i -> item(String.format("item%02d", i), null)).collect(Collectors.toList())));
		Table table = table(dialog);
		waitFor(display, () -> table.getItemCount() == 60);

		controls(dialog.getShell()).filter(c -> c instanceof Text && (c.getStyle() & SWT.SEARCH) != 0).map(Text.class::cast).findFirst().orElseThrow()
				.setText("item1");
		// Had "item1" been searched, only item1 and item10 to item19 would match, 11 rows, and row
		// 55 would not exist.
		table.setTopIndex(55);
		// Rows are filled after scrolling, so the test waits for row 55 to have text.
		waitFor(display, () -> !table.getItem(55).getText(0).isEmpty());
		assertEquals("item55", table.getItem(55).getText(0));
		dialog.close();
	}

	@Test
	void anIconSharedByItemsIsDownloadedOnce() throws Exception {
		ImageLoader png = new ImageLoader();
		// A 40 by 40, 24-bit image with direct red, green and blue masks, saved below as PNG
		// bytes.
		png.data = new ImageData[] { new ImageData(40, 40, 24, new PaletteData(0xff0000, 0xff00, 0xff)) };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		png.save(bytes, SWT.IMAGE_PNG);
		AtomicInteger downloads = new AtomicInteger();
		// Port 0 lets the OS choose a free port, read back below to build the icon's URI.
		HttpServer icons = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		icons.createContext("/icon.png", exchange -> {
			// Every request for the icon is counted, so the test can tell a repeat download.
			downloads.incrementAndGet();
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		icons.start();
		try {
			URI icon = URI.create("http://localhost:" + icons.getAddress().getPort() + "/icon.png");
			Display display = Display.getDefault();
			// Both items share one icon URI.
			BrowseMarketplaceDialog dialog = open(market(List.of(item("one", icon), item("two", icon))));
			Table table = table(dialog);
			waitFor(display, () -> table.getItemCount() == 2 && !table.getItem(1).getText(0).isEmpty());
			click(display, table, 0);
			// the icon shows, resized
			waitFor(display, () -> controls(dialog.getShell())
					.anyMatch(c -> c instanceof Label && ((Label) c).getImage() != null && ((Label) c).getImage().getBounds().width == 30));
			click(display, table, 1);
			// This waits the full 5 seconds when no second download happens, giving a second
			// request time to show before the count is checked.
			waitFor(display, () -> downloads.get() > 1);
			assertEquals(1, downloads.get());
			dialog.close();
		} finally {
			// A delay of 0 stops the server at once.
			icons.stop(0);
		}
	}
}
