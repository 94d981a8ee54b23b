// Stand-in for the IDE's io.toro.coder.ui tree content of arrays and collections: an array or
// collection element has its elements as children.
package io.toro.coder.ui.control;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class ArrayTreeContentProvider implements ITreeContentProvider {
	@Override
	public Object[] getElements(Object input) {
		return getChildren(input);
	}

	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof Object[]) {
			return (Object[]) element;
		}
		return element instanceof Collection ? ((Collection<?>) element).toArray() : new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}
}
