// Stand-in for the IDE's io.toro.coder.xtend label provider whose text, styled text and image are
// functions of the element.
package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.xtext.xbase.lib.Functions.Function1;

public class ConfigurableLabelProvider<T> extends LabelProvider implements IStyledLabelProvider {
	private Function1<? super T, ? extends String> text;
	private Function1<? super T, ? extends StyledString> styledText;
	private Function1<? super T, ? extends Image> image;

	public void setText(Function1<? super T, ? extends String> text) {
		this.text = text;
	}

	public void setStyledText(Function1<? super T, ? extends StyledString> styledText) {
		this.styledText = styledText;
	}

	public void setImage(Function1<? super T, ? extends Image> image) {
		this.image = image;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getText(Object element) {
		if (text != null) {
			return text.apply((T) element);
		}
		return styledText != null ? styledText.apply((T) element).getString() : super.getText(element);
	}

	@SuppressWarnings("unchecked")
	@Override
	public StyledString getStyledText(Object element) {
		return styledText != null ? styledText.apply((T) element) : new StyledString(getText(element));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Image getImage(Object element) {
		return image != null ? image.apply((T) element) : null;
	}
}
