/*
 * Opens the licence details dialog without blocking, reads every Text in layout order and closes
 * it again. The key, edition and organisation must appear as given, the licence type in readable
 * words, and the two millisecond timestamps as day/month/year.
 */
package io.toro.coder.integrate.ui.embedded.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.toro.licensing.License;

import io.toro.coder.integrate.ui.embedded.DialogAnswers;

/** The details of a licence (the test's own). */
class LicenseDetailsDialogTest {
	@Test
	void showsTheLicencesDetails() {
		// 1 March 2026 and 1 March 2027, noon UTC
		License license = new License("ABCD-1234", "Developer", "PURCHASED_LICENSE", "Acme", 1772366400000L, 1803902400000L);
		LicenseDetailsDialog dialog = new LicenseDetailsDialog(new Shell(Display.getDefault()), license);
		// Without this, open would run the event loop until the dialog closed, and the test would
		// hang.
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<String> values = DialogAnswers.controls(dialog.getShell()).filter(Text.class::isInstance)
				.map(t -> ((Text) t).getText()).collect(Collectors.toList());
		dialog.close();
		// PURCHASED_LICENSE is shown as separate title-case words, and the timestamps are
		// formatted with two-digit day and month.
		assertEquals(List.of("ABCD-1234", "Developer", "Purchased License", "Acme", "01/03/2026", "01/03/2027"), values);
	}
}
