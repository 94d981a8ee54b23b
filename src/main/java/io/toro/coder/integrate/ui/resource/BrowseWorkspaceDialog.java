/*
 * A dialog for picking a workspace location from a navigator-style tree, limited to integrate
 * instance projects, integrate packages and code folders. It also has a status line and an
 * optional Create Package button. Setters and addFilter must be called before the dialog opens,
 * because createDialogArea reads codeFolderOnly, packageCreationEnabled and the filter set while
 * it builds the tree and the button. The tree's selection listener stores the selection in a field
 * and runs validateSelection, which sets the status label, the Create Package button and the OK
 * button. getSelectedResource reads that field after the dialog closes.
 */
package io.toro.coder.integrate.ui.resource;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.ui.IntegrateUIPlugin;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.ui.util.GridUtil;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.navigator.NavigatorContentService;
import org.eclipse.ui.internal.navigator.NavigatorDecoratingLabelProvider;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class BrowseWorkspaceDialog extends PersistedDialog {

	/**
	 * When true, the tree's built-in filter also demands an instance project, integrate package,
	 * code folder or code package folder. validateSelection then also requires a code folder or
	 * code package folder.
	 */
	private boolean codeFolderOnly;
	/**
	 * Defaults to true. When false, the button is passed to GridUtil.exclude and createPackage
	 * returns at once.
	 */
	private boolean packageCreationEnabled = true;
	/**
	 * The last structured selection from the tree. It is null until the user selects something,
	 * and it stays set after close so callers can read it.
	 */
	private IStructuredSelection selection;
	/**
	 * Extra filters added to the tree after the built-in one. A HashSet, so adding the same filter
	 * twice has no effect and insertion order is not kept.
	 */
	private Set<ViewerFilter> filters = new HashSet<>();
	private Button createPackageBtn;
	private CLabel statusLbl;
	private TreeViewer workspaceViewer;
	
	public BrowseWorkspaceDialog(Shell parentShell) {
		super(parentShell);
	}
	
	protected Control createDialogArea(Composite parent) {
		getShell().setText("Select Location");
		Composite area = (Composite)super.createDialogArea(parent);
		GridLayoutFactory.swtDefaults().applyTo(area);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(area);
		
		LabelBuilder.newLabel(area, "Select a location:");
		createWorkspaceViewer(area);
		
		Composite statusComposite = new Composite(area, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(statusComposite);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(statusComposite);
		
		statusLbl = new CLabel(statusComposite, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(statusLbl);
		statusLbl.setText("");
		statusLbl.setImage(null);
		
		// The button starts disabled; validateSelection enables it only for a code folder or code
		// package folder. Its label shows the platform's MOD1+P keystroke, which matches the
		// tree's key listener.
		createPackageBtn = (Button)ButtonBuilder.newButton(statusComposite, "Create Package (" + KeyStroke.getInstance(SWT.MOD1, 'P').format() + ")")
			.selectionListener(SelectionListener.widgetSelectedAdapter(e -> createPackage()))
			.enabled(false)
			.build();
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).applyTo(createPackageBtn);
		
		// The button still exists when package creation is off. createPackage checks the same
		// flag, so the keyboard shortcut does nothing either.
		if (!packageCreationEnabled) {
			GridUtil.exclude(createPackageBtn);
		}
		
		return area;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		// The OK button exists only after the super call, so relabelling it and the first
		// validation must come after it. With no selection yet, validation shows "A folder must be
		// selected" and disables OK.
		super.createButtonsForButtonBar(parent);
		getButton(OK).setText("Select");
		validateSelection();
	}
	
	protected boolean isResizable() {
		return true;
	}
	
	protected String getSettingsId() {
		return getClass().getName();
	}
	
	protected AbstractUIPlugin getPlugin() {
		return IntegrateUIPlugin.getInstance();
	}

	protected Point getDefaultDialogSizeSetting() {
		return new Point(460, 460);
	}
	
	public void setCodeFolderOnly(boolean codeFolderOnly) {
		this.codeFolderOnly = codeFolderOnly;
	}
	
	public void setPackageCreationEnabled(boolean packageCreationEnabled) {
		this.packageCreationEnabled = packageCreationEnabled;
	}
	
	public void addFilter(ViewerFilter filter) {
		filters.add(filter);
	}
	
	public void removeFilter(ViewerFilter filter) {
		filters.remove(filter);
	}
	
	public Optional<IResource> getSelectedResource() {
		if (selection != null && !selection.isEmpty() && selection.getFirstElement() instanceof IResource) {
			return Optional.of((IResource)selection.getFirstElement());
		} 
		return Optional.empty();
	}
	
	public Optional<String> getSelectedResourcePath() {
		return getSelectedResource().map(res -> res.getFullPath().toString());
	}
	
	private void createWorkspaceViewer(Composite area) {
		workspaceViewer = new TreeViewer(area, SWT.H_SCROLL | SWT.V_SCROLL);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(workspaceViewer.getTree());
		// The label provider comes from a navigator content service built for the given viewer id,
		// so tree items are labelled by that navigator's label providers. The content service is
		// disposed when the tree is.
		NavigatorContentService contentService = new NavigatorContentService("io.toro.coder.ui.navigator.CoderNavigator");
		NavigatorDecoratingLabelProvider provider = new NavigatorDecoratingLabelProvider(
				contentService.createCommonLabelProvider());
		// The viewer disposes its label provider; the content service goes with the tree.
		workspaceViewer.getTree().addDisposeListener(e -> contentService.dispose());
		workspaceViewer.setLabelProvider(provider);
		workspaceViewer.setContentProvider(new WorkbenchContentProvider());
		workspaceViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		workspaceViewer.addFilter(new ViewerFilter() {
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof IResource) {
					IResource resource = (IResource)element;
					// A path with two segments, such as "/Proj/child", is a direct child of a
					// project. It is kept only if it is an integrate package.
					if (resource.getFullPath().segmentCount() == 2) {
						if (!CoderResourceUtil.isIntegratePackage(resource)) {
							return false;
						}
					}
					// Closed projects are hidden.
					if (resource instanceof IProject) {
						if (!((IProject)resource).isOpen()) {
							return false;
						}
					}
					if (codeFolderOnly) {
						if (!CoderResourceUtil.isIntegrateInstanceProject(resource) && 
							!CoderResourceUtil.isIntegratePackage(resource) && 
							!CoderResourceUtil.isCodePackageFolder(resource) &&
							!CoderResourceUtil.isCodeFolder(resource)) {
							return false;	
						}
					}
					// Whatever the flags, an element is kept only if it is a coder resource of one
					// of these four kinds and not the integrate core package. Anything else,
					// including non-resource elements, is hidden.
					if (CoderResourceUtil.isCoderResource(resource)) {
						if (CoderResourceUtil.isIntegrateInstanceProject(resource) || 
							CoderResourceUtil.isIntegratePackage(resource) || 
							CoderResourceUtil.isCodeFolder(resource) || 
							CoderResourceUtil.isCodePackageFolder(resource)) {
							if (!CoderResourceUtil.isIntegrateCorePackage(resource)) {
								return true;
							}
						}
					}
					return false;
				}
				return false;
			}
		});
		// The viewer shows an element only if every filter selects it, so caller filters can
		// narrow the tree but never widen it.
		filters.forEach(workspaceViewer::addFilter);
		workspaceViewer.addSelectionChangedListener(e -> {
			selection = workspaceViewer.getStructuredSelection();
			validateSelection();
		});
		workspaceViewer.addDoubleClickListener(e -> {
			// asyncExec defers the check until the current event has been handled. OK is pressed
			// only if the last validation enabled it.
			area.getDisplay().asyncExec(() -> {
				if (getButton(OK).isEnabled()) {
					okPressed();
				}
			});
		});
		workspaceViewer.getTree().addKeyListener(KeyListener.keyPressedAdapter(e -> {
			// MOD1 is Ctrl, or Command on macOS. SWT reports letter keys in lowercase, so the code
			// is compared with 'p'.
			if (e.keyCode == 'p' && (e.stateMask & SWT.MOD1) != 0) {
				createPackage();
			}
		}));
		// Expands three levels below the workspace root so the user starts with projects and their
		// children already open.
		workspaceViewer.expandToLevel(ResourcesPlugin.getWorkspace().getRoot(), 3);
		workspaceViewer.getTree().setFocus();
	}
	
	private void createPackage() {
		// The shortcut is ignored when package creation is off, or when the button is disabled
		// because the selection is not a code folder.
		if (!packageCreationEnabled) {
			return;
		}
		if (!createPackageBtn.isEnabled()) {
			return;
		}
		NewCoderPackageWizard wizard = new NewCoderPackageWizard(false);
		WizardDialog dlg = new WizardDialog(getShell(), wizard);
		// The current tree selection becomes the wizard's initial selection. open blocks until the
		// wizard closes, and any created package is then selected and revealed. setSelection
		// notifies the selection listener, which stores the new selection and validates it again.
		wizard.init(PlatformUI.getWorkbench(), selection);
		dlg.open();
		wizard.getCreatedPackage().ifPresent(folder -> {
			workspaceViewer.setSelection(new StructuredSelection(folder));
			workspaceViewer.reveal(folder);
		});
	}
	
	private void validateSelection() {
		String message = null;
		// Example: with codeFolderOnly set, selecting an integrate package gives "Location must be
		// inside the code folder" and disables OK. An empty selection gives "A folder must be
		// selected".
		if (selection != null && !selection.isEmpty()) {
			if (selection.getFirstElement() instanceof IResource) {
				IResource resource = (IResource)selection.getFirstElement();
				if (CoderResourceUtil.isCodeFolder(resource) || CoderResourceUtil.isCodePackageFolder(resource)) {
					createPackageBtn.setEnabled(true);
				} else {
					createPackageBtn.setEnabled(false);
				}
				if (codeFolderOnly) {
					if (!CoderResourceUtil.isCodeFolder(resource) && !CoderResourceUtil.isCodePackageFolder(resource)) {
						message = "Location must be inside the code folder";
					} 
				}
			}
		} else {
			message = "A folder must be selected";
		}
		// The error image shows only when there is a message. Laying out the status row again
		// resizes the label to its new text. OK is enabled only when there is no message.
		statusLbl.setText(message);
		statusLbl.setImage(message == null ? null : CoderUIPlugin.getImage(Images.ERROR));
		statusLbl.getParent().layout();
		getButton(OK).setEnabled(message == null);
	}
}
