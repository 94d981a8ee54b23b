package io.toro.coder.integrate.ui.search;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.integrate.core.search.CodeSearchParam;
import io.toro.integrate.core.search.code.Marker;
import io.toro.integrate.core.search.code.TextSearchResult;
import standin.ApiFactory;
import standin.StandInServer;
import standin.StandInServers;

/** The text search results page over the server's text search: each place highlights the text searched for. */
class IntegrateTextSearchResultPageTest {
	@Test
	void eachPlaceHighlightsTheTextFound() throws Exception {
		StandInServer server = StandInServers.started();
		try {
			// Only groovy files, with case kept, so "Greeting" matches just that spelling.
			CodeSearchParam param = CodeSearchParam.builder().caseSensitive(true).contentType(List.of("groovy")).build();
			TextSearchResult found = new ApiFactory(server, new IntegrateUser("admin", "admin")).getCodeSearchApi()
					.searchTextAsync("Greeting", param).get();
			// The query, with an empty list, only supplies the result object; setResults fills it
			// directly.
			IntegrateTextSearchResult result = (IntegrateTextSearchResult) new IntegrateTextSearchQuery(List.of(), "Greeting", param)
					.getSearchResult();
			result.setResults(Map.of("dev", found));
			IntegrateTextSearchResultPage page = new IntegrateTextSearchResultPage();
			page.createControl(new Shell(Display.getDefault()));
			page.setInput(result, null);

			// page.viewer is read directly from this package.
			DelegatingStyledCellLabelProvider labels = (DelegatingStyledCellLabelProvider) page.viewer.getLabelProvider();
			int places = 0;
			for (TextSearchResult.Match match : found.matches()) {
				for (TextSearchResult.Match.Entry entry : match.entries()) {
					StyledString label = labels.getStyledStringProvider().getStyledText(entry);
					StyleRange highlight = label.getStyleRanges()[0];
					// The whole label is the failure message, to show where the highlight fell.
					assertEquals("Greeting", label.getString().substring(highlight.start, highlight.start + highlight.length),
							label.getString());
					places++;
				}
			}
			// The server's files hold three places with "Greeting".
			assertEquals(3, places);
			// A place far down a file, its token marked on its line as the line itself is.
			StyledString far = labels.getStyledStringProvider().getStyledText(new TextSearchResult.Match.Entry(
					List.of(new Marker(40, "x = Greeting", 5, 13)), new Marker(40, "Greeting", 5, 13)));
			// The expected start is checked in the label's own text, not in the source line.
			assertEquals(11, far.getStyleRanges()[0].start, far.getString());
		} finally {
			server.stop();
		}
	}
}
