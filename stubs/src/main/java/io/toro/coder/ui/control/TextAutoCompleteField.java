// Stand-in for the IDE's io.toro.coder.ui completion of a text field from a list of proposals.
package io.toro.coder.ui.control;

import java.util.List;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

public final class TextAutoCompleteField {
	private final ContentProposalAdapter adapter;

	private TextAutoCompleteField(Text text, List<String> proposals) {
		SimpleContentProposalProvider provider = new SimpleContentProposalProvider(proposals.toArray(new String[0]));
		provider.setFiltering(true);
		adapter = new ContentProposalAdapter(text, new TextContentAdapter(), provider, KeyStroke.getInstance(SWT.CTRL, ' '),
				null);
		adapter.setAutoActivationDelay(0);
		adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
	}

	/** Proposes the matching entries as the user types (and on Ctrl+Space). */
	public static TextAutoCompleteField create(Text text, List<String> proposals) {
		return new TextAutoCompleteField(text, proposals);
	}
}
