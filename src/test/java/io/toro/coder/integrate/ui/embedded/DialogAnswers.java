package io.toro.coder.integrate.ui.embedded;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Test helper: while the code under test runs, answers each dialog that opens with one of the given titles by
 * pressing the button of the given label, and keeps what each showed (its title and the texts of its labels).
 */
public final class DialogAnswers {
	private final Display display = Display.getDefault();
	private final Map<String, String> buttons;
	private final List<String> seen = new ArrayList<>();
	private boolean watching = true;

	public DialogAnswers(Map<String, String> buttons) {
		this.buttons = buttons;
		display.timerExec(100, this::answer);
	}

	public static Stream<Control> controls(Composite parent) {
		return Stream.of(parent.getChildren())
				.flatMap(c -> c instanceof Composite ? Stream.concat(Stream.of(c), controls((Composite) c)) : Stream.of(c));
	}

	private void answer() {
		if (!watching) {
			return;
		}
		for (Shell shell : display.getShells()) {
			String label = buttons.get(shell.getText());
			if (label != null && shell.isVisible() && shell.getData("answered") == null) {
				shell.setData("answered", true);
				seen.add(shell.getText() + ": " + controls(shell).filter(Label.class::isInstance)
						.map(l -> ((Label) l).getText()).collect(Collectors.joining(" ")));
				controls(shell).filter(c -> c instanceof Button && label.equals(((Button) c).getText())).findFirst()
						.orElseThrow().notifyListeners(SWT.Selection, new Event());
			}
		}
		display.timerExec(100, this::answer);
	}

	/** What the answered dialogs showed, once that many were answered (or 20 s passed). */
	public List<String> await(int count) {
		long end = System.currentTimeMillis() + 20_000;
		while (seen.size() < count && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		watching = false;
		return seen;
	}
}
