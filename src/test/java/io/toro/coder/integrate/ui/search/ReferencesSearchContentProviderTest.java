/*
 * Tests ReferencesSearchContentProvider on a hand-built result: its children are the matched files
 * in order. A file's children are its places, leaving out any entry on line -1, and a file with
 * only such entries has no children.
 */
package io.toro.coder.integrate.ui.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import io.toro.integrate.core.search.code.Position;
import io.toro.integrate.core.search.code.ReferenceSearchResult;
import io.toro.integrate.core.search.code.ReferenceSearchResult.Match;

/** The tree of a references search: a result's files, and in each the places, but not those without a line. */
class ReferencesSearchContentProviderTest {
	/**
	 * An entry spanning columns 0 to 5 of the line; line -1 stands for a place without a line.
	 */
	private static Match.Entry at(int line) {
		return new Match.Entry(Position.create(line, 0), Position.create(line, 5));
	}

	@Test
	void filesThenPlacesWithALine() {
		Match.Entry onLine3 = at(3);
		Match welcome = new Match("examples/code/examples/Welcome.groovy", "groovy", List.of(onLine3, at(-1)));
		Match nowhere = new Match("examples/code/examples/Other.groovy", "groovy", List.of(at(-1)));
		ReferenceSearchResult result = new ReferenceSearchResult(List.of(welcome, nowhere));
		ReferencesSearchContentProvider provider = new ReferencesSearchContentProvider();

		// Both files are listed, even the one whose only place has no line.
		assertArrayEquals(new Object[] { welcome, nowhere }, provider.getChildren(result));
		// The line -1 entry of Welcome.groovy is dropped.
		assertArrayEquals(new Object[] { onLine3 }, provider.getChildren(welcome));
		// Listed under the result, yet with nothing to expand.
		assertFalse(provider.hasChildren(nowhere));
	}
}
