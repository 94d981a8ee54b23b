// Stand-in for the IDE's io.toro.coder.help provider type: gives a help context id for a selection.
// Contributed through the extension point io.toro.coder.help.contextProviders (stubs/plugin.xml).
package io.toro.coder.help.provider;

import org.eclipse.jface.viewers.IStructuredSelection;

public interface StructuredSelectionContextProvider {
	String getContextId(Object target, IStructuredSelection selection);
}
