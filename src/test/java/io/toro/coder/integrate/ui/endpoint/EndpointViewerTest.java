/*
 * One test in a display realm covers three endpoint table helpers. The type viewer proposes a type
 * for a new row. The name editing support offers a row only names no other row uses and replaces
 * the edited row in place. The type editing support leaves a row unchanged when no value is
 * chosen.
 */
package io.toro.coder.integrate.ui.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import io.toro.martini.endpoint.Endpoint;

/** The endpoint tables of a rule's endpoint filter: new rows and edited rows take only choices no other row has; an edit with no choice keeps the row. */
class EndpointViewerTest {
	@Test
	void offersOnlyTypesAndNamesNoOtherRowHas() {
		Display display = Display.getDefault();
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
			Shell shell = new Shell(display);
			EndpointTypeViewer types = EndpointTypeViewer.newEndpointTypeViewer(shell, SWT.BORDER, v -> {
			});
			// The rows already hold scheduler and jms-listener, so the proposed new element must
			// be some other type.
			types.setInput(new WritableList<>(new ArrayList<>(List.of("scheduler", "jms-listener")), String.class));
			assertEquals(Endpoint.Type.FILE_WATCHER.getKey(), types.makeNewElement(), "the first type after ANY that no row has");

			TableViewer table = new TableViewer(shell);
			table.setContentProvider(ArrayContentProvider.getInstance());
			table.setInput(new ArrayList<>(List.of("inbox-watcher", "orders-listener")));
			EndpointNameEditingSupport names = new EndpointNameEditingSupport(table,
					List.of("greet-every-minute", "inbox-watcher", "orders-listener"));
			ComboBoxViewerCellEditor editor = (ComboBoxViewerCellEditor) names.getCellEditor("inbox-watcher");
			// For the row inbox-watcher the combo offers every name except orders-listener, which
			// the other row holds; the row's own name stays available.
			assertEquals(List.of("greet-every-minute", "inbox-watcher"), editor.getViewer().getInput());
			names.setValue("inbox-watcher", "greet-every-minute");
			// The edited row is replaced at its own index, so the row order is kept.
			assertEquals(List.of("greet-every-minute", "orders-listener"), table.getInput());

			table.setInput(new ArrayList<>(List.of("scheduler")));
			// A null value stands for the combo closing with nothing chosen, which must leave the
			// row as it was.
			new EndpointTypeEditingSupport(table, List.of(Endpoint.Type.values())).setValue("scheduler", null); // combo closed, nothing chosen
			assertEquals(List.of("scheduler"), table.getInput());
			shell.dispose();
		});
	}
}
