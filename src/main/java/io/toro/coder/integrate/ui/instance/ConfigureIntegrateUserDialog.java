/*
 * Add/edit dialog for one TORO user's credentials. Edits schedule validate, which checks that the
 * username is non-blank and not taken by another user. Save runs a verification job with the typed
 * credentials and, only on HTTP 200, copies them into the user object that getIntegrateUser
 * returns.
 */
package io.toro.coder.integrate.ui.instance;

import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.http.CoderHttpResponse;
import io.toro.coder.integrate.api.http.CoderHttpService;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;

import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ConfigureIntegrateUserDialog extends TitleAreaDialog {
	private List<IntegrateUser> users;
	private IntegrateUser user;
	
	private Text usernameText;
	private Text passwordText;
	
	private CoderHttpService httpService;
		
	public ConfigureIntegrateUserDialog(Shell parentShell, CoderHttpService httpService, IntegrateUser user, List<IntegrateUser> users) {
		super(parentShell);
		
		this.httpService = httpService;
		
		this.user = user;
		this.users = users;
	}

	protected Control createDialogArea(Composite parent) {
		final Composite container = (Composite) super.createDialogArea(parent);
		final Composite component = new Composite(container, SWT.NONE);
		
		GridDataFactory.swtDefaults().align(GridData.FILL, SWT.TOP).grab(true, true).applyTo(component);
		GridLayoutFactory.fillDefaults()
			.margins(convertVerticalDLUsToPixels(7), convertVerticalDLUsToPixels(7))
			.spacing(convertVerticalDLUsToPixels(4), convertVerticalDLUsToPixels(4))
			.numColumns(2).applyTo(component);
		
		// A null user means add mode; a fresh IntegrateUser is created so the text fields and
		// okPressed have an object to read and fill.
		boolean isEdit = user != null;
		
		if (!isEdit) {
			setTitle("Add TORO User");
			user = new IntegrateUser();
		} else {
			setTitle("Edit TORO User");
		}
		
		// Username
		LabelBuilder.newLabel(component, SWT.NONE, "Username:")
			.layoutData(GridDataFactory.swtDefaults().create())
			.build();
		
		usernameText = TextBuilder.newText(component, SWT.BORDER, user.getName())
			.layoutData(GridDataFactory.fillDefaults()
					.grab(true, true).create())
			.build();
		// Read-only when editing, so for an existing user only the password can change.
		usernameText.setEditable(!isEdit);
		usernameText.addModifyListener(e -> validate());
			
		// Password
		LabelBuilder.newLabel(component, SWT.NONE, "Password:")
			.layoutData(GridDataFactory.swtDefaults().create())
			.build();
		
		passwordText = TextBuilder.newText(component, SWT.BORDER | SWT.PASSWORD, user.getPassword())
			.layoutData(GridDataFactory.fillDefaults()
					.align(SWT.FILL, SWT.CENTER).grab(true, true).create())
			.build();
		passwordText.addModifyListener(e -> validate());
		
		return component;
		
	}
	
	protected boolean isResizable() {
		return true;
	}
		
	protected Point getInitialSize() {
		return new Point(400, 250);
	}
	
	/**
	 * Keeps the default OK and Cancel buttons; OK is not disabled up front, so it stays enabled
	 * until the first edit runs validate.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
	}
	
	@Override
	protected void okPressed() {
		// Verification uses a temporary user, so the dialog's user object is left untouched when
		// the check fails.
		IntegrateUser testUser = new IntegrateUser(usernameText.getText(), passwordText.getText());
		
		VerifyIntegrateUserJob verifyJob = new VerifyIntegrateUserJob(testUser, httpService);
		CoderUIJobRunner.getInstance().runUIJob("Verify TORO User Credentials", getShell(), verifyJob, true);
		
		if (verifyJob.getResult() == null) {
			showError(verifyJob.getErrorMessage());
		} else {
			CoderHttpResponse<VerifyIntegrateUserJob.ValidateUserResponse> response = verifyJob.getResult();
			// Non-200 is a failure: the body's content text is shown if present, otherwise the
			// HTTP status message, and the dialog stays open.
			if (response.getStatus() != 200) {
				if (response.getContent() == null) {
					showError(response.getStatusMessage());
				} else {
					showError(response.getContent().content);
				}
			} else {
				user.setName(usernameText.getText());
				user.setPassword(passwordText.getText());
				super.okPressed();
			}
		}
	}
	
	private void validate() {
		// Runs the checks later on the UI thread
		Display.getDefault().asyncExec(() -> {
				if (usernameText.getText().trim().isEmpty()) {
					showError("Username cannot be blank");
					return;
				}
				
				// Another user with the typed name blocks saving, except an entry whose name
				// equals this user's stored name, e.g. editing alice among alice and bob, only bob
				// would clash.
				if (users.stream().anyMatch(u -> !u.getName().equals(user.getName()) 
						&& u.getName().equals(usernameText.getText()))) {
					showError("A TORO User with that username is already registered");
					return;
				}
				
				showError(null);
		});
	}
	
	private void showError(String errorMessage) {
		if (errorMessage == null) {
			setErrorMessage(null);
			getButton(OK).setEnabled(true);
		} else {
			setErrorMessage(errorMessage);
			getButton(OK).setEnabled(false);
		}
	}
	
	public IntegrateUser getIntegrateUser() {
		return user;
	}
}
