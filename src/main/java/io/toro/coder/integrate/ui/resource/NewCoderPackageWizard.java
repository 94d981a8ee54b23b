package io.toro.coder.integrate.ui.resource;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.wizard.AbstractCoderWizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * A wizard for creating a new Coder package.
 */
public class NewCoderPackageWizard extends AbstractCoderWizard {
    private NewCoderPackageWizardPage packageWizardPage;
    private boolean allowChangeLocation;
    private IFolder createdPackageFolder;

    /**
     * Constructor which allows specifying whether the package browser should be shown or not.
     * @param allowChangeLocation Flag specifying if the package browser can be shown or not
     */
    public NewCoderPackageWizard(boolean allowChangeLocation) {
        super("Create Code Package",
                CoderUIPlugin.getImageDescriptor(Images.INTEGRATE_PACKAGE_WIZARD));
        this.allowChangeLocation = allowChangeLocation;
    }

    /**
     * Constructor which shows the package browser.
     */
    public NewCoderPackageWizard() {
        this(true);
    }

    @Override
    public boolean performFinish() {
        // Returning false keeps the wizard open.
        if (packageWizardPage.isPageComplete()) {
            IFolder folder = packageWizardPage.getSelectedFolder();
            IPath packagePath = packageWizardPage.getPackagePath();

            if (folder != null && packagePath != null) {
                try {
                    // Runs in the UI thread and can be cancelled; CoreException is wrapped because
                    // the runnable may only throw InvocationTargetException or
                    // InterruptedException.
                    getContainer().run(false, true, monitor -> {
                        try {
                            IFolder parent = folder;

                            // Each segment becomes a nested folder, e.g. "a/b/c" creates a, then
                            // a/b, then a/b/c, each unless it already exists.
                            for (String segment : packagePath.segments()) {
                                // Set before create, so after a failure this holds the folder
                                // whose creation failed rather than the last one created.
                                parent = createdPackageFolder = parent.getFolder(segment);
                                if (!parent.exists()) {
                                    parent.create(true, true, monitor);
                                }
                            }

                            BasicNewResourceWizard.selectAndReveal(parent,
                                    workbench.getActiveWorkbenchWindow());
                        } catch (CoreException e) {
                            throw new InvocationTargetException(e);
                        }
                    });

                    return true;
                } catch (InvocationTargetException | InterruptedException e) {
                    ErrorDialog.openError(getShell(), "Error", "Failed to create package",
                            ExceptionUtil.createMultiStatus(null, e));

                    return false;
                }
            }

            return false;
        }

        return false;
    }

    @Override
    public void addPages() {
        packageWizardPage = new NewCoderPackageWizardPage();
        // Must be set before the page's controls are built, because createPage reads the flag.
        packageWizardPage.setShowWorkspaceViewer(allowChangeLocation);
        addPage(packageWizardPage);
    }

    /**
     * Retrieve the created Coder package. This will only be set once the performFinish method has created
     * the package folders.
     * @return Optional created package
     */
    public Optional<IFolder> getCreatedPackage() {
        return Optional.ofNullable(createdPackageFolder);
    }
}
