// Stand-in for the IDE's io.toro.coder.ui Markdown viewer: shows Markdown read-only, its __bold__ and
// **bold** parts bold, `code` in the text font, its markers dropped.
package io.toro.coder.ui.markdown;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class MarkdownViewer extends Composite {
	public enum Layout {
		PREVIEW_ONLY
	}

	private static final Pattern MARKUP = Pattern.compile("__(.+?)__|\\*\\*(.+?)\\*\\*|`([^`]+)`");
	private final StyledText text;
	private String markdown = "";

	public MarkdownViewer(Composite parent, Layout layout, boolean readOnly, int style) {
		super(parent, SWT.NONE);
		GridLayoutFactory.fillDefaults().applyTo(this);
		text = new StyledText(this, style | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | (readOnly ? SWT.READ_ONLY : 0));
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
	}

	public String getMarkdown() {
		return markdown;
	}

	public void setMarkdown(String markdown) {
		this.markdown = markdown == null ? "" : markdown;
		StringBuilder plain = new StringBuilder();
		List<StyleRange> styles = new ArrayList<>();
		Matcher m = MARKUP.matcher(this.markdown);
		int last = 0;
		while (m.find()) {
			plain.append(this.markdown, last, m.start());
			String part = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
			StyleRange range = new StyleRange();
			range.start = plain.length();
			range.length = part.length();
			if (m.group(3) != null) {
				range.font = JFaceResources.getTextFont();
			} else {
				range.fontStyle = SWT.BOLD;
			}
			styles.add(range);
			plain.append(part);
			last = m.end();
		}
		plain.append(this.markdown.substring(last));
		text.setText(plain.toString());
		text.setStyleRanges(styles.toArray(new StyleRange[0]));
	}
}
