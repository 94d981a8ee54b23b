// Stand-in for the IDE's Xtend helpers: a label provider of elements of one type, configured with
// functions for their text, styled text and image.
package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.xtext.xbase.lib.Functions.Function1;

public class ConfigurableLabelProvider<T> extends LabelProvider implements IStyledLabelProvider {
	private Function1<? super T, ? extends String> text = String::valueOf;
	private Function1<? super T, ? extends StyledString> styledText;
	private Function1<? super T, ? extends Image> image = e -> null;

	public void setText(Function1<? super T, ? extends String> text) {
		this.text = text;
	}

	public void setStyledText(Function1<? super T, ? extends StyledString> styledText) {
		this.styledText = styledText;
	}

	public void setImage(Function1<? super T, ? extends Image> image) {
		this.image = image;
	}

	@Override
	@SuppressWarnings("unchecked")
	public String getText(Object element) {
		return styledText != null ? getStyledText(element).getString() : text.apply((T) element);
	}

	@Override
	@SuppressWarnings("unchecked")
	public StyledString getStyledText(Object element) {
		return styledText != null ? styledText.apply((T) element) : new StyledString(text.apply((T) element));
	}

	@Override
	@SuppressWarnings("unchecked")
	public Image getImage(Object element) {
		return image.apply((T) element);
	}
}
