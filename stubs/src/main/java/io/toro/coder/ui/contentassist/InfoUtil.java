// Stand-in for the IDE's io.toro.coder.ui content-assist helpers: documentation comments as Markdown.
package io.toro.coder.ui.contentassist;

public final class InfoUtil {
	private InfoUtil() {
	}

	/** The text of a doc comment as Markdown: inline code and links as code, paragraphs as blank lines. */
	public static String javadocToHtml(String javadoc) {
		if (javadoc == null) {
			return "";
		}
		return javadoc.replaceAll("\\{@(?:code|link|linkplain)\\s+([^}]*)}", "`$1`").replaceAll("(?i)<p>", "\n\n")
				.replaceAll("(?i)</?(b|strong)>", "__").trim();
	}
}
