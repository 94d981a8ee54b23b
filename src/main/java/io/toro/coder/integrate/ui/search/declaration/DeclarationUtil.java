/*
 * Finds the workspace file for a Reference within a named integrate instance through
 * CoderResourceUtil, giving an empty result unless the found resource is an IFile.
 */
package io.toro.coder.integrate.ui.search.declaration;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.ui.search.reference.Reference;

import java.util.Optional;

import org.eclipse.core.resources.IFile;

public abstract class DeclarationUtil {
    private DeclarationUtil() {}

    public static Optional<IFile> findFile(String integrateInstanceName, Reference reference) {
        String type = reference.getType();
        // A reference of type "code" is looked up as "groovy"; any other type, null included, is
        // passed unchanged.
        if (type != null && "code".equals(type)) {
            type = "groovy";
        }

        return CoderResourceUtil
                .findResource(reference.getNamespace(),
                        type, integrateInstanceName, null)
                .filter(IFile.class::isInstance).map(IFile.class::cast);
    }
}
