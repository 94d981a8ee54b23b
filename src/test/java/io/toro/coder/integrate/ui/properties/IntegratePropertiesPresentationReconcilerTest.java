/*
 * Builds the repairer that IntegratePropertiesPresentationReconciler gives for the default content
 * type, runs it over the whole of TEXT and reads the foreground color at the offset of chosen
 * substrings. Each color is compared with the plug-in's string and comment colors, while a key
 * must have no color at all.
 */
package io.toro.coder.integrate.ui.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.junit.jupiter.api.Test;

import io.toro.coder.ui.CoderUIPlugin;

/** The highlighting of an instance's properties file. */
class IntegratePropertiesPresentationReconcilerTest {
	/**
	 * Five lines: a '#' comment, a value followed by text with '#', a value ended by a backslash
	 * and continued on the next line, and a '//' line.
	 */
	private static final String TEXT = "# comment\nkey=value # not a comment\nlong=a \\\n  b\n// note\n";

	/**
	 * Returns the color of the first range that covers the offset, counting start in and start
	 * plus length out, e.g. start 10 and length 5 cover 10 to 14. Returns null when no range
	 * covers it.
	 */
	private static Color colorAt(TextPresentation presentation, int offset) {
		// The cast turns the method reference into an Iterable, so for-each can walk the iterator.
		for (StyleRange range : (Iterable<StyleRange>) presentation::getAllStyleRangeIterator) {
			if (range.start <= offset && offset < range.start + range.length) {
				return range.foreground;
			}
		}
		return null;
	}

	@Test
	void colorsValuesAndCommentsButNotKeys() {
		IDocument document = new Document(TEXT);
		IPresentationRepairer repairer = new IntegratePropertiesPresentationReconciler().getRepairer(IDocument.DEFAULT_CONTENT_TYPE);
		repairer.setDocument(document);
		TextPresentation presentation = new TextPresentation();
		repairer.createPresentation(presentation, new TypedRegion(0, TEXT.length(), IDocument.DEFAULT_CONTENT_TYPE));

		Color string = CoderUIPlugin.getColor("CODER_COLOR_STRING");
		Color comment = CoderUIPlugin.getColor("CODER_COLOR_COMMENT");
		// indexOf finds the first "comment", inside "# comment".
		assertEquals(comment, colorAt(presentation, TEXT.indexOf("comment")));
		assertNull(colorAt(presentation, TEXT.indexOf("key")));
		assertEquals(string, colorAt(presentation, TEXT.indexOf("value")));
		// A '#' after a value stays part of the value.
		assertEquals(string, colorAt(presentation, TEXT.indexOf("not a comment")));
		assertEquals(string, colorAt(presentation, TEXT.indexOf("  b")), "a trailing backslash continues the value");
		assertEquals(comment, colorAt(presentation, TEXT.indexOf("// note")));
	}
}
