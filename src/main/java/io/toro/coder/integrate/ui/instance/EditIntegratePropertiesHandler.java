/*
 * Opens the toro-integrate.properties file of the selected Integrate instance project in an
 * editor. It builds the file's workspace path under the project, looks it up, and opens it only
 * when it exists.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.ui.util.WorkbenchUtil;

import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Handler for opening toro-integrate.properties file
 *
 */
public class EditIntegratePropertiesHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		Object firstElement = HandlerUtil.getCurrentStructuredSelection(event).getFirstElement();
		if (firstElement instanceof IProject) {
			IProject project = (IProject) firstElement;
			if (CoderResourceUtil.isIntegrateInstanceProject(project)) {
				// The path is relative to the workspace; for a project at "/dev" it becomes
				// "/dev/core/conf/properties/toro-integrate.properties".
				IPath propertyFilePath = project.getFullPath()
						.append("core")
						.append("conf")
						.append("properties")
						.append("toro-integrate.properties");
				Optional<IFile> propertyFile = CoderResourceUtil.findFile(propertyFilePath.toString());
				// If the file is not found, nothing is opened and no error is shown.
				propertyFile.ifPresent(file -> WorkbenchUtil.openEditor(new FileEditorInput(file)));
			}
		}
		return null;
	}

}
