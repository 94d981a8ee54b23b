/*
 * Collects a target folder and a dotted package name for a new code package and reports the first
 * problem with them as the page's error message. The tree, which can be hidden, shows workspace
 * resources with the Coder navigator's labels, filtered to Integrate instance projects, Integrate
 * packages and code folders; its initial input comes from the wizard's selected folder or
 * Integrate instance. Every tree selection change and name edit reruns validate, and each edit
 * also rebuilds packagePath by turning dots into slashes. The wizard reads getSelectedFolder and
 * getPackagePath once the page is complete.
 */
package io.toro.coder.integrate.ui.resource;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.ui.control.UpDownFocusKeyListener;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.util.ValidationUtil;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;

import java.util.Optional;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.navigator.NavigatorContentService;
import org.eclipse.ui.internal.navigator.NavigatorDecoratingLabelProvider;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.ui.part.DrillDownComposite;

/**
 * Wizard page for creating a new Coder package.
 */
public class NewCoderPackageWizardPage extends AbstractCoderWizardPage {
    private Text packageNameText;
    private TreeViewer projectTreeViewer;
    /**
     * Null until the name text is first edited; "com.acme.util" becomes the relative path
     * com/acme/util.
     */
    private IPath packagePath;
    /**
     * Read only in createPage, so it must be set before the page's controls are created.
     */
    private boolean showWorkspaceViewer = true;

    /**
     * Hidden constructor.
     */
    protected NewCoderPackageWizardPage() {
        super("location", "Code Package", "Create a package");
    }

    @Override
    protected Composite createPage(Composite composite) {
        Composite parent = new Composite(composite, SWT.NONE);
        parent.setLayout(new GridLayout(2, false));

        DrillDownComposite drillDownComposite = new DrillDownComposite(parent, SWT.NONE);

        // Spans both columns of the two-column layout with a 300 x 300 size hint.
        GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, true).hint(300, 300)
                .span(2, 1).applyTo(drillDownComposite);

        if (!showWorkspaceViewer) {
            // Excluded from the layout only; the tree still exists, its selection is still
            // validated and it still supplies the target folder.
            GridUtil.exclude(drillDownComposite);
        }

        projectTreeViewer = new TreeViewer(drillDownComposite);
        projectTreeViewer.setContentProvider(new WorkbenchContentProvider());

        NavigatorContentService contentService =
                new NavigatorContentService("io.toro.coder.ui.navigator.CoderNavigator");

        // Labels and icons come from the Coder navigator's content service, so nodes look as they
        // do in that navigator.
        ILabelProvider labelProvider = contentService.createCommonLabelProvider();
        NavigatorDecoratingLabelProvider navigatorDecoratingLabelProvider =
                new NavigatorDecoratingLabelProvider(labelProvider);

        projectTreeViewer.setLabelProvider(navigatorDecoratingLabelProvider);
        // The viewer disposes its label provider; the content service goes with the tree.
        projectTreeViewer.getTree().addDisposeListener(e -> contentService.dispose());

        // Show only Integrate instance projects, Integrate packages and code folders, excluding the core package
        ViewerFilter viewerFilter = new ViewerFilter() {
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                if (element instanceof IResource) {
                    IResource resource = (IResource) element;

                    // The core package checks come first, so the core package and its folder are
                    // hidden whatever the other checks say; non-resource elements are always
                    // hidden, and a hidden folder takes its children with it.
                    return !CoderResourceUtil.isIntegrateCorePackage(resource) &&
                            !CoderResourceUtil.isIntegrateCorePackageFolder(resource) &&
                            (CoderResourceUtil.isCodeFolder(resource) || CoderResourceUtil.isCodePackageFolder(resource) ||
                                    CoderResourceUtil.isIntegrateInstanceProject(resource) || CoderResourceUtil.isIntegratePackage(resource));
                } else {
                    return false;
                }
            }
        };

        projectTreeViewer.addFilter(viewerFilter);

        drillDownComposite.setChildTree(projectTreeViewer);

        projectTreeViewer.addSelectionChangedListener(listener -> {
            validate();
        });

        // Double-click toggles the clicked node open or closed by one level.
        projectTreeViewer.addDoubleClickListener(listener -> {
            ISelection selection = listener.getSelection();

            if (selection instanceof IStructuredSelection) {
                Object item = ((IStructuredSelection) selection).getFirstElement();

                if (item == null) {
                    return;
                }

                if (projectTreeViewer.getExpandedState(item)) {
                    projectTreeViewer.collapseToLevel(item, 1);
                } else {
                    projectTreeViewer.expandToLevel(item, 1);
                }
            }
        });

        LabelBuilder.newLabel(parent, "Package Name: ");

        packageNameText = TextBuilder.newText(parent, SWT.BORDER).build();

        packageNameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        packageNameText.addModifyListener(listener -> {
            // Every dot becomes a slash, e.g. "a.b.c" gives a/b/c; the path is rebuilt before
            // validate so the existence check sees the new name.
            packagePath = new Path(packageNameText.getText().replaceAll("\\.", "/"));

            validate();
        });

        packageNameText.addKeyListener(new UpDownFocusKeyListener(projectTreeViewer.getTree()));

        Optional<IFolder> selectedFolder = getCoderWizard().getSelectedFolder();
        Optional<IntegrateInstance> integrateInstance = getCoderWizard().getIntegrateInstance();

        // Check if a folder was specified (e.g. user executed the handler contextually)
        if (selectedFolder.isPresent() && (CoderResourceUtil.isCodeFolder(selectedFolder.get()) ||
                CoderResourceUtil.isCodePackageFolder(selectedFolder.get()))) {
            // A selected code or code package folder roots the tree at its instance project and
            // preselects it; any other selected folder falls through to the instance check.
            configureProjectTreeViewerInput(selectedFolder.get());
        } else if (integrateInstance.isPresent()) {
            // Without such a folder, the project named after the Integrate instance becomes the
            // input; with neither, the whole workspace is shown.
            projectTreeViewer.setInput(ResourcesPlugin.getWorkspace().getRoot().getProject(
                    integrateInstance.get().getName()));
        } else {
            projectTreeViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
        }

        // Sets the error message for the initial state before the user has typed anything.
        validate();

        return parent;
    }

    @Override
    protected void setFocus() {
        packageNameText.setFocus();
    }

    /**
     * Controls whether the workspace viewer should be hidden or shown. If called with <code>false</code>
     * then the package should be based on the selected folder.
     *
     * @param showWorkspaceViewer The workspace viewer flag
     */
    public void setShowWorkspaceViewer(boolean showWorkspaceViewer) {
        this.showWorkspaceViewer = showWorkspaceViewer;
    }

    /**
     * Roots the tree at the project named by the instance part of the resource's path, so only
     * that instance's contents can be browsed.
     */
    private void configureProjectTreeViewerInput(IResource resource) {
        String instanceName = CoderResourceUtil.getInstanceName(resource.getFullPath());

        projectTreeViewer.setInput(ResourcesPlugin.getWorkspace().getRoot().getProject(instanceName));

        // Expand and select the selected folder after the input refresh
        projectTreeViewer.expandToLevel(resource, 1);
        // Selecting with reveal scrolls the folder into view, and the selection listener then
        // reruns validate.
        projectTreeViewer
                .setSelection(new StructuredSelection(resource), true);
    }

    /**
     * Checks run in a fixed order and only the first failure is shown: name syntax, an existing
     * package at that path, no selection, then a selection outside code folders. An invalid name
     * is reported even when no folder is selected; passing every check clears the message.
     */
    private void validate() {
        String message = ValidationUtil.isValidPackageName(packageNameText.getText());

        if (message != null) {
            updateErrorMessage(message);
            return;
        } else if (isPackageNameExist()) {
            updateErrorMessage("Package '" + packageNameText.getText() + "' already exists.");
            return;
        } else if (projectTreeViewer.getStructuredSelection().getFirstElement() == null) {
            updateErrorMessage("No specified folder.");
            return;
        } else if (projectTreeViewer.getStructuredSelection().getFirstElement() instanceof IResource) {
            IResource resource = (IResource) projectTreeViewer.getStructuredSelection().getFirstElement();

            if (!CoderResourceUtil.isCodeFolder(resource) && !CoderResourceUtil.isCodePackageFolder(resource)) {
                updateErrorMessage("Packages can only be added within the code folder.");
                return;
            }
        }

        updateErrorMessage(null);
    }

    /**
     * Resolves packagePath against the selected folder, e.g. com/acme counts as existing when the
     * selected code folder already holds com/acme; non-folder selections never count.
     */
    private boolean isPackageNameExist() {
        if (projectTreeViewer.getStructuredSelection().getFirstElement() instanceof IFolder) {
            IFolder folder = (IFolder) projectTreeViewer.getStructuredSelection().getFirstElement();

            return folder.exists(packagePath);
        }

        return false;
    }

    /**
     * Retrieve the package path (based on the entered package name).
     * @return Package path
     */
    public IPath getPackagePath() {
        return packagePath;
    }

    /**
     * Retrieve the folder the package should be created under.
     * @return Selected folder
     */
    public IFolder getSelectedFolder() {
        // Null when nothing is selected; the cast expects the filtered tree's selection to be a
        // folder.
        return (IFolder) projectTreeViewer.getStructuredSelection().getFirstElement();
    }
}
