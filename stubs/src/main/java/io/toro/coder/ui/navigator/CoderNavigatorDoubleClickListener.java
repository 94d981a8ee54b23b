// Stand-in for the IDE's io.toro.coder.ui navigator hook: told of double-clicks in the navigator.
// Contributed through the extension point io.toro.coder.ui.navigatorDoubleClickListeners (attribute class).
package io.toro.coder.ui.navigator;

import org.eclipse.jface.viewers.ITreeSelection;

public interface CoderNavigatorDoubleClickListener {
	void doubleClick(CoderNavigator navigator, ITreeSelection selection, Object target);
}
