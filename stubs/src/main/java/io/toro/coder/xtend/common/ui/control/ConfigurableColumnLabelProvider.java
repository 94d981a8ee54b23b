// Stand-in for the IDE's io.toro.coder.xtend column label provider whose text and image are functions
// of the row's element.
package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.xtext.xbase.lib.Functions.Function1;

public class ConfigurableColumnLabelProvider<T> extends ColumnLabelProvider {
	private Function1<? super T, ? extends String> text;
	private Function1<? super T, ? extends Image> image;

	public void setText(Function1<? super T, ? extends String> text) {
		this.text = text;
	}

	public void setImage(Function1<? super T, ? extends Image> image) {
		this.image = image;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getText(Object element) {
		return text != null ? text.apply((T) element) : super.getText(element);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Image getImage(Object element) {
		return image != null ? image.apply((T) element) : null;
	}
}
