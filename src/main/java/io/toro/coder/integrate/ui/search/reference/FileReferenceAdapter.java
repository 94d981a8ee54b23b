/*
 * Treats a workspace IFile, given directly or as the first element of a structured selection, as a
 * Reference built from its namespace and file extension. Opening looks the reference up in the
 * active resource's project, with the project name used as the instance name, and shows the found
 * file in an editor.
 */
package io.toro.coder.integrate.ui.search.reference;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.ui.search.declaration.DeclarationUtil;
import io.toro.coder.ui.util.WorkbenchUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.part.FileEditorInput;

public class FileReferenceAdapter implements ReferenceAdapter {

    @Override
    public Reference getReference(Object element) {
        // Unwrapping lets callers pass either a whole selection, as FindReferencesHandler does, or
        // a single element, as OpenDeclarationHandler does.
        if (element instanceof IStructuredSelection) {
            element = ((IStructuredSelection)element).getFirstElement();
        }
        if (element instanceof IFile) {
            IFile file = (IFile) element;
            // The type is the file extension, which is null for a file that has none.
            return new Reference(CoderResourceUtil.getNamespace(file.getFullPath()), file.getFileExtension());
        }
        return null;
    }

    @Override
    public boolean isReference(Object element) {
        if (element instanceof IStructuredSelection) {
            element = ((IStructuredSelection)element).getFirstElement();
        }
        return element instanceof IFile;
    }

    @Override
    public void openReference(Reference reference) {
        // Nothing opens when there is no active resource or when no matching file is found.
        WorkbenchUtil.getActiveResource().map(IResource::getProject).ifPresent(project -> {
            DeclarationUtil.findFile(project.getName(), reference)
                    .ifPresent(file -> WorkbenchUtil.openEditor(new FileEditorInput(file)));
        });
    }
}
