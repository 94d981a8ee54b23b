/*
 * Add/edit dialog for an Integrate instance that also binds a TORO user to it, either picked from
 * the users known to the user manager or typed in as new credentials. A flag switches between
 * those two modes, and showNewUser/showSelectUser swap which rows are laid out before re-running
 * validation. Each edit schedules validate, which enables Save only when the inputs pass. Save
 * then runs a verification job with the typed address and user. Only on HTTP 200 does the dialog
 * write the fields into the instance and record the active user, which the caller reads through
 * the two getters.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.IntegrateUserManager;
import io.toro.coder.integrate.api.http.APIResponse;
import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.util.ISelectionListener;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ConfigureIntegrateInstanceDialog extends TitleAreaDialog {
	/**
	 * Existing instances, used only for the duplicate-name check, and the active user per instance
	 * name, used to preselect the combo.
	 */
	private List<IntegrateInstance> instances;
	private Map<String, IntegrateUser> activeUsers;
	
	/**
	 * Null in add mode until createDialogArea creates a fresh instance; in edit mode the caller's
	 * object is changed in place on a successful save.
	 */
	private IntegrateInstance instance;
	private IntegrateUser activeUser;
	
	/**
	 * True while the username/password rows are shown instead of the user combo; decides both what
	 * validate checks and where okPressed takes the user from.
	 */
	private boolean addNewUser = true;
	
	private IntegrateUserManager userManager;
	private CoderHttpService httpService;
	
	private Text nameText;
	private Text addressText;
	private Button securedBtn;
		
	private ComboViewer usersViewer;
	private Text usernameText;
	private Text passwordText;
	private Label usernameLbl;
	private Label passwordLbl;
	private Label selectUserLbl;
	private ToolBar addUserBtn;
	private Button backButton;
		
	public ConfigureIntegrateInstanceDialog(Shell parentShell, IntegrateUserManager userManager, CoderHttpService httpService, IntegrateInstance instance, List<IntegrateInstance> instances, Map<String, IntegrateUser> activeUsers) {
		super(parentShell);
		this.instance = instance;
		this.instances = instances;
		this.activeUsers = activeUsers;
		
		this.userManager = userManager;
		this.httpService = httpService;
	}

	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		final Composite component = new Composite(container, SWT.NONE);
		
		GridDataFactory.swtDefaults().align(GridData.FILL, GridData.FILL).grab(true, true).applyTo(component);
		// Three columns: a label, then a field spanning two; in select mode the row is label,
		// combo and add toolbar.
		GridLayoutFactory.fillDefaults()
			.margins(convertVerticalDLUsToPixels(7), convertVerticalDLUsToPixels(7))
			.spacing(convertVerticalDLUsToPixels(4), convertVerticalDLUsToPixels(4))
			.numColumns(3).applyTo(component);
		
		if (instance == null) {
			setTitle("Add Integrate instance");
			instance = new IntegrateInstance();
		} else {
			setTitle("Edit Integrate instance");
		}
		
		// Name
		LabelBuilder.newLabel(component, SWT.NONE, "Name:")
			.layoutData(GridDataFactory.swtDefaults().create())
			.build();
		
		nameText = TextBuilder.newText(component, SWT.BORDER, instance.getName())
			.layoutData(GridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).create())
			.build();
		nameText.addModifyListener(e -> validate());
			
		// Address
		LabelBuilder.newLabel(component, SWT.NONE, "Address:")
			.layoutData(GridDataFactory.swtDefaults().create())
			.build();
		
		addressText = TextBuilder.newText(component, SWT.BORDER, instance.getAddress())
			.layoutData(GridDataFactory.swtDefaults()
				.align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).create())
			.build();
		addressText.addModifyListener(e -> validate());
		addressText.setMessage("<host>:<port>");
		
		// Enable SSL
		LabelBuilder.newLabel(component, SWT.NONE, "Secure:")
			.layoutData(GridDataFactory.swtDefaults().create())
			.build();
		
		securedBtn = ButtonBuilder.newButton(component, SWT.CHECK)
			.layoutData(GridDataFactory.swtDefaults().span(2, 1).create())
			.build();
		securedBtn.setSelection(instance.isSecured());
		securedBtn.addSelectionListener((ISelectionListener) e -> validate());
		
		// Active user
		
		// Username for new active user
		usernameLbl = LabelBuilder.newLabel(component, SWT.NONE, "Username:")
			.layoutData(GridDataFactory.swtDefaults().create())
			.build();
		
		usernameText = TextBuilder.newText(component, SWT.BORDER, "")
			.layoutData(GridDataFactory.fillDefaults()
				.grab(true, false).span(2, 1).create())
			.build();
		usernameText.addModifyListener(e -> validate());
		
		// Password for new active user
		passwordLbl = LabelBuilder.newLabel(component, SWT.NONE, "Password:")
			.layoutData(GridDataFactory.swtDefaults().create())
			.build();
		
		passwordText = TextBuilder.newText(component, SWT.BORDER | SWT.PASSWORD, "")
			.layoutData(GridDataFactory.fillDefaults()
				.align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).create())
			.build();
		passwordText.addModifyListener(e -> validate());
		
		backButton = new Button(component, SWT.PUSH);
		GridDataFactory.swtDefaults().span(3, 1).applyTo(backButton);
		backButton.setImage(CoderUIPlugin.getImage(Images.BACK));
		backButton.setToolTipText("Select a TORO User");
		backButton.addSelectionListener((ISelectionListener)e -> showSelectUser());
		
		// Users viewer
		selectUserLbl = LabelBuilder.newLabel(component, SWT.NONE, "TORO User:")
			.layoutData(GridDataFactory.swtDefaults().create())
			.build();
		
		usersViewer = new ComboViewer(component, SWT.READ_ONLY);
		GridDataFactory.swtDefaults()
			.align(SWT.FILL, SWT.CENTER).grab(true, false)
			.applyTo(usersViewer.getCombo());
	
		usersViewer.setContentProvider(new ArrayContentProvider());
		usersViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((IntegrateUser) element).getName();
			}
		});
		
		usersViewer.addSelectionChangedListener(e -> validate());
		
		// Add new user
		addUserBtn = new ToolBar(component, SWT.NONE);
		final ToolItem addUserBtnItem = new ToolItem(addUserBtn, SWT.PUSH);
		addUserBtnItem.setImage(CoderUIPlugin.getImage(Images.ADD));
		GridDataFactory.swtDefaults().applyTo(addUserBtn);
		addUserBtnItem.addSelectionListener((ISelectionListener)e -> showNewUser());
			
		// With no known users the combo never gets input and the dialog starts in new-user mode;
		// otherwise it starts in select mode with the user mapped to the instance's current name
		// preselected.
		if (userManager.getUsers().isEmpty()) {
			showNewUser();
		} else {
			usersViewer.setInput(userManager.getUsers());
			// Select active user
			if (activeUsers.containsKey(instance.getName())) {
				usersViewer.setSelection(new StructuredSelection(activeUsers.get(instance.getName())));
			}
			showSelectUser();
		}
		
		return component;
		
	}
	
	/**
	 * Hides the combo row and shows the credential rows plus the back button; layout() on the
	 * shared parent makes the excluded rows collapse.
	 */
	private void showNewUser() {
		GridUtil.exclude(selectUserLbl);
		GridUtil.exclude(usersViewer.getControl());
		GridUtil.exclude(addUserBtn);
		GridUtil.include(usernameLbl);
		GridUtil.include(usernameText);
		GridUtil.include(passwordLbl);
		GridUtil.include(passwordText);
		GridUtil.include(backButton);					
		
		selectUserLbl.getParent().layout();
		addNewUser = true;
		validate();
	}
	
	private void showSelectUser() {
		GridUtil.include(selectUserLbl);
		GridUtil.include(usersViewer.getControl());
		GridUtil.include(addUserBtn);
		GridUtil.exclude(usernameLbl);
		GridUtil.exclude(usernameText);
		GridUtil.exclude(passwordLbl);
		GridUtil.exclude(passwordText);
		GridUtil.exclude(backButton);
		
		selectUserLbl.getParent().layout();
		addNewUser = false;
		validate();
	}
	
	protected boolean isResizable() {
		return true;
	}
		
	protected Point getInitialSize() {
		return new Point(400, 400);
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, "Save", true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
		
		// Save starts disabled and is enabled only by a validate pass that finds no error.
		getButton(OK).setEnabled(false);
	}
	
	@Override
	protected void okPressed() {
		// Builds throwaway copies from the field values, so the real instance is not written
		// unless verification succeeds.
		IntegrateInstance testInstance = new IntegrateInstance(nameText.getText(), addressText.getText(), securedBtn.getSelection());
		IntegrateUser testUser = null;
		if (addNewUser) {
			testUser = new IntegrateUser(usernameText.getText(), (passwordText.getText()));
		} else {
			testUser = (IntegrateUser) usersViewer.getStructuredSelection().getFirstElement();
		}
		
		VerifyIntegrateInstanceJob verifyJob = new VerifyIntegrateInstanceJob(testInstance, testUser, httpService);
		CoderUIJobRunner.getInstance().runUIJob("Verify Integrate instance and TORO User", getShell(), verifyJob, true);
		
		// A null result means the job produced no response, so its own error message is shown.
		if (verifyJob.getResult() == null) {
			showError(verifyJob.getErrorMessage());
		} else {
			CoderHttpResponse<APIResponse> response = verifyJob.getResult();
			// Any status other than 200 is a failure: the API message from the body is preferred,
			// falling back to the HTTP status message when there is no body.
			if (response.getStatus() != 200) {
				if (response.getContent() == null) {
					showError(response.getStatusMessage());
				} else {
					showError(response.getContent().getMessage());
				}
			} else {
				// activeUser is taken again from the widgets rather than from testUser;
				// setConnected(true) marks the instance before the dialog closes with OK.
				if (addNewUser) {
					activeUser = new IntegrateUser(usernameText.getText(), passwordText.getText());
				} else {
					activeUser = (IntegrateUser) usersViewer.getStructuredSelection().getFirstElement();
				}
				instance.setName(nameText.getText());
				instance.setAddress(addressText.getText());
				instance.setSecured(securedBtn.getSelection());
				instance.setConnected(true);
				super.okPressed();
			}
		}
			
		// After a failed verification this turns Save back on, overriding the disable from
		// showError, so the user can retry without editing; the null check covers a button that is
		// no longer available.
		Button saveBtn = getButton(OK);
		if (saveBtn != null) {
			saveBtn.setEnabled(true);
		}
	}
	
	/**
	 * asyncExec defers the checks to the UI thread after the current event; checks stop at the
	 * first failure, and a full pass calls showError(null) to clear the message and enable Save.
	 */
	private void validate() {
		// Runs the checks later on the UI thread
		Display.getDefault().asyncExec(() -> {
				// Name is not blank
				if (nameText.getText().trim().isEmpty()) {
					showError("Name cannot be blank");
					return;
				}
				
				// Name hasn't been registered for another Integrate instance
				if (instances.stream()
					.anyMatch(i -> !i.getName().equals(instance.getName()) 
						&& nameText.getText().equals(i.getName()))) {
					showError("An Integrate instance with that name already exist");
					return;
				}
				
				if (addressText.getText().trim().isEmpty()) {
					showError("Address cannot be blank");
					return;
				}
				
				if (addNewUser) {
					if (usernameText.getText().trim().isEmpty()) {
						showError("Username cannot be blank");
						return;
					}
					
					if (passwordText.getText().trim().isEmpty()) {
						showError("Password cannot be blank");
						return;
					}
					
					// In new-user mode the typed username must not match any user the manager
					// already holds.
					if (userManager.getUsers().stream().anyMatch(u -> u.getName().equals(usernameText.getText()))) {
						showError("A TORO User with that username is already registered");
						return;
					}
				} else {
					if (usersViewer.getSelection().isEmpty()) {
						showError("A TORO User must be selected");
						return;
					}
				}
				
				showError(null);
		});
	}
	
	/**
	 * Null clears the title-area error and enables Save; a message is shown and disables Save.
	 */
	private void showError(String errorMessage) {
		if (errorMessage == null) {
			setErrorMessage(null);
			getButton(OK).setEnabled(true);
		} else {
			setErrorMessage(errorMessage);
			getButton(OK).setEnabled(false);
		}
	}
	
	/**
	 * In add mode this is the instance created by createDialogArea; its fields reflect the form
	 * only after a successful save.
	 */
	public IntegrateInstance getIntegrateInstance() {
		return  instance;
	}
	
	/**
	 * Stays null unless a save succeeded.
	 */
	public IntegrateUser getIntegrateUser() {
		return activeUser;
	}
}
