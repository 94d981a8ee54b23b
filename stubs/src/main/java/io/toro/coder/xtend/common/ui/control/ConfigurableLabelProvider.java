// Stand-in for the IDE's label provider configured with functions of the element type.
package io.toro.coder.xtend.common.ui.control;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.xtext.xbase.lib.Functions.Function1;

public class ConfigurableLabelProvider<T> extends LabelProvider {
	private Function1<? super T, ? extends String> text = String::valueOf;

	public void setText(Function1<? super T, ? extends String> text) {
		this.text = text;
	}

	@Override
	@SuppressWarnings("unchecked")
	public String getText(Object element) {
		return text.apply((T) element);
	}
}
