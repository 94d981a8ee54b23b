// Stand-in for the IDE's io.toro.coder.ui quick outline content: its elements, their labels, and what
// choosing one does.
package io.toro.coder.ui.outline;

public interface QuickContentOutlineAdapter {
	Object[] getElements();

	String getText(Object element);

	void select(Object element);
}
