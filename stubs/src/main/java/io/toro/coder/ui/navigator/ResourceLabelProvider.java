// Stand-in for the IDE's io.toro.coder.ui label provider of workspace resources: their names and the
// workbench's images.
package io.toro.coder.ui.navigator;

import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ResourceLabelProvider extends WorkbenchLabelProvider {
}
