/*
 * Exercises the service picker's virtual tree over a package of 45 generated Groovy classes, each
 * with one method, served by a StandInServer. Each test registers an IntegrateInstanceManager
 * whose getApiFactory completes asked and then blocks on held before returning an ApiFactory for
 * the server, so a test can pause a fetch mid-request. waitUntil pumps the display until a
 * condition holds, and row forces a virtual item to resolve its element. The tests cover paging of
 * 30 groups plus a loading row, search narrowing, and a cancelled fetch followed by a refresh.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.runtime.jobs.Job;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;
import standin.ApiFactory;
import standin.StandInServer;
import standin.StandInServers;

/** The service picker's tree of a package's service groups, fetched page by page from the server's stand-in. */
class ServiceGroupContentProviderTest {
	private StandInServer server;
	private Shell shell;
	private TreeViewer viewer;
	private ServiceGroupDescriptor descriptor;
	/**
	 * Completes the first time an API factory is requested, telling a test that a fetch has
	 * reached the server call.
	 */
	private final CompletableFuture<Void> asked = new CompletableFuture<>();
	/**
	 * Already complete by default so fetches run straight through; only the cancel test replaces
	 * it with an open future.
	 */
	private CompletableFuture<Void> held = CompletableFuture.completedFuture(null); // the server answers once it completes

	@BeforeEach
	void openTree() throws Exception {
		server = StandInServers.started();
		Path code = Files.createDirectories(server.getHome().resolve("bulk/code/bulk"));
		// Zero-padded names Task01 to Task45, each with a method run01 to run45, sort in numeric
		// order and give more groups than the first page shows.
		for (int i = 1; i <= 45; i++) {
			Files.writeString(code.resolve(String.format("Task%02d.groovy", i)),
					String.format("package bulk\n\nclass Task%02d {\n    String run%02d(String input) {\n        input\n    }\n}\n", i, i));
		}
		// The manager needs a store; the tests depend only on the getApiFactory override.
		IntegrateInstanceStore noInstances = new IntegrateInstanceStore(null) {
			@Override
			public List<IntegrateInstance> getInstances() {
				return List.of();
			}
		};
		CoderServiceUtil.register(IntegrateInstanceManager.class, new IntegrateInstanceManager(noInstances) {
			@Override
			public Optional<IntegrateApiFactory> getApiFactory(IntegrateInstance instance) {
				asked.complete(null);
				// Blocks whichever thread runs the fetch until held completes.
				held.join();
				return Optional.of(new ApiFactory(server, new IntegrateUser("admin", "admin")));
			}
		});
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		// SWT.VIRTUAL makes items ask for their elements lazily, so later rows load only when
		// read; hash lookup speeds the viewer's element-to-item mapping.
		viewer = new TreeViewer(shell, SWT.VIRTUAL | SWT.BORDER);
		viewer.setUseHashlookup(true);
		viewer.setContentProvider(new ServiceGroupContentProvider());
		viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new ServiceGroupLabelProvider()));
		descriptor = ServiceGroupDescriptor.forIntegratePackage(new IntegrateInstance("dev", "localhost:" + server.getPort(), false), "bulk");
		shell.setSize(400, 300);
		shell.open();
	}

	@AfterEach
	void close() {
		shell.dispose();
		server.stop();
	}

	private static void waitUntil(BooleanSupplier condition) {
		Display display = Display.getDefault();
		// Gives up after 30 seconds, and the final assert then fails with the condition still
		// false.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Dispatching applies results posted back to the UI thread; the short sleep keeps the
			// loop from spinning hot.
			while (display.readAndDispatch()) {
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	private Object row(int index) {
		Tree tree = viewer.getTree();
		tree.getItem(index).getText(); // a virtual item asks the viewer for its element when it is read
		// getData is read after getText because before that a virtual item may hold no element
		// yet.
		return tree.getItem(index).getData();
	}

	@Test
	void groupsArriveOnePageAtATime() {
		viewer.setInput(descriptor);
		Tree tree = viewer.getTree();
		// 31 rows are the first page's 30 groups plus the loading row; Task01 comes first because
		// the padded names sort by number.
		waitUntil(() -> tree.getItemCount() == 31 && row(0) instanceof ServiceGroup);
		assertEquals("bulk.Task01", ((ServiceGroup) row(0)).name());

		// Reading row 30, the loading row, starts the next page; the tree then grows to all 45
		// groups, with Task31 taking that row's place.
		row(30);
		waitUntil(() -> tree.getItemCount() == 45 && row(44) instanceof ServiceGroup);
		assertEquals("bulk.Task45", ((ServiceGroup) row(44)).name());
		assertEquals("bulk.Task31", ((ServiceGroup) row(30)).name());
	}

	@Test
	void theSearchNarrowsTheGroupsToTheirMatchingServices() {
		descriptor.setServiceName("run4");
		viewer.setInput(descriptor);
		Tree tree = viewer.getTree();
		// Only run40 to run45 contain run4, giving six groups; run04 does not contain it.
		waitUntil(() -> tree.getItemCount() == 6 && row(0) instanceof ServiceGroup);
		ServiceGroup first = (ServiceGroup) row(0);
		assertEquals("bulk.Task40", first.name());
		// Each group keeps only its matching services, named by return type, qualified method and
		// parameter types.
		assertEquals(List.of("String bulk.Task40.run40(String)"), first.services().stream().map(Service::name).toList());

		long typedAgain = System.currentTimeMillis() + 1000; // the picker searches again only after a pause in typing
		waitUntil(() -> System.currentTimeMillis() > typedAgain);
		descriptor.setServiceName(null);
		// The package holds only Groovy classes, so asking for GLOOP services yields an
		// EmptyServiceGroupResult row instead of groups.
		descriptor.setServiceType(ServiceGroupDescriptor.ServiceType.GLOOP);
		viewer.setInput(descriptor);
		waitUntil(() -> tree.getItemCount() > 0 && row(0) instanceof EmptyServiceGroupResult);
	}

	@Test
	void aFetchTheUserCancelsLetsTheNextOneRun() {
		held = new CompletableFuture<>();
		viewer.setInput(descriptor);
		// The fetch job is found by name among all jobs and is still running, because held has not
		// completed.
		Job fetch = Stream.of(Job.getJobManager().find(null)).filter(job -> job.getName().equals("Fetching Services")).findFirst().orElseThrow();
		waitUntil(asked::isDone);
		fetch.cancel(); // as from the progress view, while the server is asked
		long noticed = System.currentTimeMillis() + 1000;
		// One second lets the cancel take effect before held is released and the blocked call
		// returns.
		waitUntil(() -> System.currentTimeMillis() > noticed);
		held.complete(null);

		// A full first page of 30 groups after the refresh shows that the fetch following the
		// cancelled one ran to the end.
		viewer.refresh();
		waitUntil(() -> row(0) instanceof ServiceGroup && viewer.getTree().getItemCount() == 31); // the loading row shown asks again
	}
}
