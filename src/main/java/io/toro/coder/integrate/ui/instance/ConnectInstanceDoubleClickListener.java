/*
 * Handles double-clicks in the Coder navigator: when the target is an Integrate instance project
 * that is still closed, it fetches the instance manager from the navigator's site. It then asks
 * ConnectIntegrateInstanceHandler to connect the instance named after the project, using the
 * tree's shell as parent. Any other target, or an open project, is ignored.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.ui.navigator.CoderNavigator;
import io.toro.coder.ui.navigator.CoderNavigatorDoubleClickListener;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ITreeSelection;

public class ConnectInstanceDoubleClickListener implements CoderNavigatorDoubleClickListener {

	@Override
	public void doubleClick(CoderNavigator navigator, ITreeSelection selection, Object target) {
		if (target instanceof IProject) {
			IProject project = (IProject) target;
			if (CoderResourceUtil.isIntegrateInstanceProject(project) &&
					!project.isOpen()) {
				IntegrateInstanceManager instanceManager = navigator.getSite().getService(IntegrateInstanceManager.class);
				ConnectIntegrateInstanceHandler.connectIntegrateInstance(instanceManager, project.getName(), navigator.getCommonViewer().getTree().getShell());
			}
		}
		
	}
	
	

}
