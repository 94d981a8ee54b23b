/*
 * Collects an Integrate username and a credential type, either OAuth 2.0 or Basic Authentication
 * with a password, and checks that the user exists before the dialog closes with OK. The text
 * fields and the combo write into observable values. One side effect shows the password row only
 * for Basic, and a second, paused side effect drives the error decorations and the OK button; it
 * is resumed in createContents once the button bar exists. okPressed looks up the user through the
 * instance's access control API in a job, and callers read the getters after OK.
 */
package io.toro.coder.integrate.ui.apiexplorer;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.apiexplorer.ApiExplorerEditorInput.UserType;
import io.toro.coder.integrate.ui.usermanager.UserGroupManagerDialog;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.integrate.core.access.User;

import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class IntegrateUserOpenApiExplorerDialog extends PersistedDialog {
	/**
	 * Resolves to true only when the lookup returns a non-null user; every failure path resolves
	 * to false.
	 */
	private class VerifyUserJob extends FutureCoderJob<Boolean> {
		private String username;

		public VerifyUserJob(String username) {
			this.username = username;
		}

		/**
		 * Throws IllegalArgumentException when the manager has no API factory for the instance,
		 * and then blocks on future.get() until the lookup finishes.
		 */
		@Override
		public Boolean executeJob(IProgressMonitor monitor) throws Exception {
			// Make an async call to the access control API to get a user with the given name
			CompletableFuture<User> future = instanceManager
					.getApiFactory(integrateInstance)
					.orElseThrow(() -> new IllegalArgumentException(
							String.format("Failed to retrieve API factory for Integrate instance '%s'",
									integrateInstance.getName())))
					.getAccessControlApi()
					.getUserByUsernameAsync(username);
			setFuture(future);

			// A null result means the instance has no user with that name.
			if (future.get() != null) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * A missing API factory and a failed lookup both end here, so okPressed cannot tell them
		 * apart from an unknown user.
		 */
		@Override
		public Boolean handleException(IProgressMonitor monitor, Throwable jobException) {
			return false;
		}
	}

	private IntegrateInstanceManager instanceManager;
	private IntegrateInstance integrateInstance;

	/**
	 * Both strings start empty, so the first validation pass flags the username and keeps OK
	 * disabled.
	 */
	private IObservableValue<String> username = new WritableValue<String>("", String.class);
	private IObservableValue<String> password = new WritableValue<String>("", String.class);
	/**
	 * OAuth 2.0 is the starting type, so the password row begins hidden and the password is not
	 * required.
	 */
	private IObservableValue<ApiExplorerEditorInput.UserType> integrateUserType = new WritableValue<>(
			ApiExplorerEditorInput.UserType.INTEGRATE_USER_OAUTH2, ApiExplorerEditorInput.UserType.class);
	/**
	 * Kept in a field so createContents can resume it after the buttons are created.
	 */
	private ISideEffect validation;

	public IntegrateUserOpenApiExplorerDialog(Shell parentShell, IntegrateInstanceManager instanceManager,
			IntegrateInstance instance) {
		super(parentShell);
		this.instanceManager = instanceManager;
		this.integrateInstance = instance;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Composite area = new Composite(container, SWT.NONE);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(area);
		GridDataFactory.fillDefaults().grab(true, true).applyTo(area);

		LabelBuilder.newLabel(area, "Credentials:");

		ComboViewer credentialsViewer = new ComboViewer(area, SWT.READ_ONLY);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false)
				.applyTo(credentialsViewer.getControl());
		credentialsViewer.setContentProvider(ArrayContentProvider.getInstance());
		credentialsViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// Any value other than OAUTH2 is labelled as Basic Authentication.
				switch ((UserType) element) {
				case INTEGRATE_USER_OAUTH2:
					return "OAuth 2.0";
				default:
					return "Basic Authentication";
				}
			}
		});

		// EnumSet iterates in enum declaration order, so the combo order follows UserType rather
		// than the order of these arguments.
		credentialsViewer.setInput(EnumSet
				.of(ApiExplorerEditorInput.UserType.INTEGRATE_USER_BASIC, UserType.INTEGRATE_USER_OAUTH2));
		// The selection listener is added further down, so this preselection does not write back
		// to integrateUserType; the two already agree.
		credentialsViewer.setSelection(new StructuredSelection(integrateUserType.getValue()));

		LabelBuilder.newLabel(area, "Username:");
		// Each modification pushes the full text into the observable, which reruns the validation
		// side effect.
		Text usernameText = TextBuilder.newText(area, SWT.BORDER)
				.modifyListener(e -> this.username.setValue(((Text) e.widget).getText()))
				.layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create())
				.build();
		ControlDecoration usernameTextDecoration = new ControlDecoration(usernameText, SWT.LEFT | SWT.TOP);
		usernameTextDecoration.setDescriptionText("Username cannot be blank");
		usernameTextDecoration.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));

		Label passwordLabel = LabelBuilder.newLabel(area, "Password:").build();
		Text passwordText = TextBuilder.newText(area, SWT.BORDER)
				.modifyListener(e -> this.password.setValue(((Text) e.widget).getText()))
				.layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create())
				.build();
		ControlDecoration passwordDecoration = new ControlDecoration(passwordText, SWT.LEFT | SWT.TOP);
		passwordDecoration.setDescriptionText("Password cannot be blank");
		passwordDecoration.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));

		// An empty selection is ignored, so integrateUserType never becomes null.
		credentialsViewer.addSelectionChangedListener(e -> {
			if (!e.getStructuredSelection().isEmpty()) {
				this.integrateUserType.setValue(((UserType) e.getStructuredSelection().getFirstElement()));
			}
		});

		Link userGroupManagerLink = new Link(area, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, true).align(SWT.FILL, SWT.END).span(2, 1)
				.applyTo(userGroupManagerLink);
		// The doubled ampersand is the SWT escape that displays a single "&".
		userGroupManagerLink.setText("<a href=\"\">Users && Groups</a>");

		userGroupManagerLink.addSelectionListener(SelectionListener.widgetSelectedAdapter(evt -> {
			UserGroupManagerDialog userDialog = new UserGroupManagerDialog(area.getShell(), integrateInstance);
			userDialog.open();
		}));

		// Runs once at creation and again whenever integrateUserType changes; requestLayout lets
		// the grid reflow after the visibility flips.
		ISideEffect.create(() -> {
			boolean visible = (this.integrateUserType.getValue() == UserType.INTEGRATE_USER_BASIC);

			passwordLabel.setVisible(visible);
			passwordText.setVisible(visible);
			passwordLabel.getParent().requestLayout();
		});

		// Validation logic
		this.validation = ISideEffect.createPaused(() -> {
			// Created paused because getButton(OK) returns null until the button bar exists, which
			// happens after createDialogArea returns.
			boolean valid = true;

			if (StringUtils.isBlank(this.username.getValue())) {
				usernameTextDecoration.show();
				valid = false;
			} else {
				usernameTextDecoration.hide();
			}

			// A password is required only for Basic. Example: OAuth 2.0 with username "admin" and
			// an empty password hides both decorations and enables OK.
			if (this.integrateUserType.getValue() == ApiExplorerEditorInput.UserType.INTEGRATE_USER_BASIC
					&& StringUtils.isBlank(this.password.getValue())) {
				passwordDecoration.show();
				valid = false;
			} else {
				passwordDecoration.hide();
			}

			getButton(OK).setEnabled(valid);
		});

		return area;
	}

	@Override
	protected Control createContents(Composite parent) {
		Control control = super.createContents(parent);

		// Resuming runs the validation once straight away, which disables OK because the username
		// starts blank.
		this.validation.resume();

		return control;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("Integrate User");
		super.configureShell(newShell);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected String getSettingsId() {
		return this.getClass().getName();
	}

	@Override
	protected AbstractUIPlugin getPlugin() {
		return CoderUIPlugin.getInstance();
	}

	@Override
	protected Point getDefaultDialogSizeSetting() {
		// Example default size in pixels: 480 wide and 210 high.
		return new Point(480, 210);
	}

	@Override
	protected void okPressed() {
		// Reads the result after runUIJob returns. A cancelled job and a false result both show
		// the "no user" error and keep the dialog open.
		VerifyUserJob job = new VerifyUserJob(this.username.getValue());
		CoderUIJobRunner.getInstance().runUIJob(String.format("Verifying Integrate user '%s'", this.username.getValue()),
				getShell(), job, true);

		if (!job.isCanceled() && job.getResult()) {
			super.okPressed();
		} else {
			MessageDialog.openError(getShell(), "Invalid Integrate User",
					String.format("There is no Integrate user with name '%s'", this.username.getValue()));
		}
	}

	public String getUsername() {
		return username.getValue();
	}

	/**
	 * This can still hold text typed before the user switched to OAuth 2.0, so callers should use
	 * it only for the Basic type.
	 */
	public String getPassword() {
		return password.getValue();
	}

	public ApiExplorerEditorInput.UserType getIntegrateUserType() {
		return this.integrateUserType.getValue();
	}
}
