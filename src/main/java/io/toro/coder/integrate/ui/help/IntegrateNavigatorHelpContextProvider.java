/*
 * Maps a navigator target to a help context id, giving the navigator instance id only to projects
 * that CoderResourceUtil recognises as integrate instance projects.
 */
package io.toro.coder.integrate.ui.help;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.help.provider.StructuredSelectionContextProvider;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;

public class IntegrateNavigatorHelpContextProvider
  implements StructuredSelectionContextProvider
{
  @Override
  public String getContextId(final Object target, final IStructuredSelection selection)
  {
    if (((target instanceof IProject) && CoderResourceUtil.isIntegrateInstanceProject(((IProject) target))))
    {
      return IntegrateHelpContexts.NAVIGATOR_MARTINI_INSTANCE;
    }
    // Null for any other target, whether a non-project or an ordinary project, means this provider
    // supplies no context.
    return null;
  }
}
