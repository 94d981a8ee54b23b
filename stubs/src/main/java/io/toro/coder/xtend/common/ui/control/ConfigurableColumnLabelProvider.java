// Stand-in for the IDE's Xtend helpers: a column label provider of elements of one type, configured
// with functions for their text, styled text and image.
package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.xtext.xbase.lib.Functions.Function1;

public class ConfigurableColumnLabelProvider<T> extends ColumnLabelProvider implements IStyledLabelProvider {
	private final ConfigurableLabelProvider<T> labels = new ConfigurableLabelProvider<>();

	public void setText(Function1<? super T, ? extends String> text) {
		labels.setText(text);
	}

	public void setStyledText(Function1<? super T, ? extends StyledString> styledText) {
		labels.setStyledText(styledText);
	}

	public void setImage(Function1<? super T, ? extends Image> image) {
		labels.setImage(image);
	}

	@Override
	public String getText(Object element) {
		return labels.getText(element);
	}

	@Override
	public StyledString getStyledText(Object element) {
		return labels.getStyledText(element);
	}

	@Override
	public Image getImage(Object element) {
		return labels.getImage(element);
	}
}
