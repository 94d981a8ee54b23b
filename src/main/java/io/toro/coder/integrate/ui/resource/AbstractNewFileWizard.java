/*
 * Base for new-file wizards. It writes given text into a new file inside a workspace folder and
 * can open that file in an editor. It also opens a reader on content given either as a URL or as a
 * local file path. Errors are shown in an error dialog rather than thrown, so callers see a false
 * result or a null reader.
 */
package io.toro.coder.integrate.ui.resource;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.ui.util.ValidationUtil;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.coder.ui.wizard.AbstractCoderWizard;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public abstract class AbstractNewFileWizard extends AbstractCoderWizard {

	public AbstractNewFileWizard(String title, ImageDescriptor imageDescriptor) {
		super(title, imageDescriptor);
	}

	/**
	 * Same as the five-argument form, with openEditor set to true.
	 */
	protected boolean createFile(String content, String filename, String extension, String folder) {
		return createFile(content, filename, extension, folder, true);
	}
	
	protected boolean createFile(String content, String filename, String extension, String folder, boolean openEditor) {
		// findMember takes a workspace-relative path. A missing path, or one naming a project or
		// file, is not an IFolder, so the method returns false without showing any dialog.
		IResource targetFolder = ResourcesPlugin.getWorkspace().getRoot().findMember(folder);
		if (targetFolder instanceof IFolder) {
			// The file name is the base name and extension joined by a dot; for example, "Orders"
			// and "txt" give "Orders.txt".
			IFile fileToCreate = ((IFolder)targetFolder).getFile(filename + "." + extension);
			try {
				// If the write throws a CoreException, the error is shown and false is returned
				// before any editor is opened.
				createFile(fileToCreate, content);
			} catch (CoreException e) {
				ErrorDialog.openError(getShell(), "Error", "Error while creating file", ExceptionUtil.createMultiStatus(e.getLocalizedMessage(), e));
				return false;
			}
			if (openEditor) {
				WorkbenchUtil.openEditor(new FileEditorInput(fileToCreate));
				// After the editor opens, the new file is also selected and revealed in the active
				// workbench window.
				BasicNewResourceWizard.selectAndReveal(fileToCreate, workbench.getActiveWorkbenchWindow());
			}
			return true;
		}
		return false;
	}

	protected InputStreamReader getInputStream(String content) {
		InputStreamReader in = null;
		// Content that passes the URL check is opened according to its protocol: a file URL is
		// read as a local file, and any other protocol is read through the URL's stream.
		if (ValidationUtil.isValidURL(content)) {
			try {
				URL url = new URL(content);
				if ("file".equals(url.getProtocol())) {
					in = new FileReader(new File(url.toURI()));
				} else {
					in = new InputStreamReader(url.openStream());
				}
			} catch (URISyntaxException | IOException e) {
				// On failure the dialog is shown and in stays null. Callers must check for null
				// and close any reader they receive.
				ErrorDialog.openError(getShell(), "Error", String.format("Error retrieving content from URL '%s'", content), ExceptionUtil.createMultiStatus(e.getLocalizedMessage(), e));
			}
		} else {
			// Any other content is treated as a local file path. FileReader decodes the file with
			// the platform default charset.
			try {
				in = new FileReader(new File(content));
			} catch (Exception e) {
				ErrorDialog.openError(getShell(), "Error", String.format("Error retrieving content from file '%s'",  content), ExceptionUtil.createMultiStatus(e.getLocalizedMessage(), e));
			}
		}
		return in;
	}

}
