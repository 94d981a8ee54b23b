// Part of the host's stand-in: the navigator shows only instance projects.
package standin;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import io.toro.coder.filesystem.resources.CoderResourceUtil;

public class InstanceProjectFilter extends ViewerFilter {
	@Override
	public boolean select(Viewer viewer, Object parent, Object element) {
		return !(element instanceof IProject) || CoderResourceUtil.isIntegrateInstanceProject((IProject) element);
	}
}
