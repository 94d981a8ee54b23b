/*
 * Command handler that opens the embedded runtime's home directory with the operating system's
 * associated program. It acts only when the first selected element is a project that is an
 * integrate instance and is named "local"; any other selection, including an empty one, does
 * nothing. The result is always null.
 */
package io.toro.coder.integrate.ui.embedded;

import com.google.common.base.Objects;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.embedded.EmbeddedIntegrate;

import java.nio.file.Path;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.handlers.HandlerUtil;

@SuppressWarnings("all")
public class OpenIntegrateInstanceHomeHandler extends AbstractHandler {
  @Override
  public Object execute(final ExecutionEvent event) throws ExecutionException {
    // For an empty selection getFirstElement is null, which fails the instanceof test below.
    IStructuredSelection _currentStructuredSelection = HandlerUtil.getCurrentStructuredSelection(event);
    Object _firstElement = _currentStructuredSelection.getFirstElement();
    if (_firstElement instanceof IProject) {
      boolean _isIntegrateInstanceProject = CoderResourceUtil.isIntegrateInstanceProject(((IProject)_firstElement));
      if (_isIntegrateInstanceProject) {
        String _name = ((IProject)_firstElement).getName();
        boolean _equals = Objects.equal(_name, "local");
        if (_equals) {
          // The service is looked up on each execution, and the home path is made absolute so the
          // launched program receives a full path independent of the working directory.
          EmbeddedIntegrate _bundleService = CoderServiceUtil.<EmbeddedIntegrate>getBundleService(EmbeddedIntegrate.class);
          Path _home = _bundleService.getHome();
          String _absolutePath = _home.toAbsolutePath().toString();
          Program.launch(_absolutePath);
        }
      }
    }
    return null;
  }
}
