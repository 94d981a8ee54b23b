/*
 * Edits one user in a master/details form. Selecting a user fills the fields, and each field's
 * listener copies the edit into a builder copy of that user, compares the copy with the original
 * to set the dirty flag, and revalidates. Errors go to the form's message manager and into a
 * shared error set, and the external save button is enabled only while that set is empty. Server
 * work (username lookup, token fetch or generation, monitoring rules) runs in delayed UI jobs that
 * cancel their predecessor and post results back to the display thread. Callers must run
 * initialize, createContents and setSaveButton before selectionChanged.
 */
package io.toro.coder.integrate.ui.usermanager;

import com.google.common.base.Strings;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ClipboardUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.coder.ui.util.ValidationUtil;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.access.AccessControlApi;
import io.toro.integrate.core.access.AccessToken;
import io.toro.integrate.core.access.PasswordChangePayload;
import io.toro.integrate.core.access.User;
import io.toro.integrate.core.monitor.MonitorApi;
import io.toro.integrate.core.monitor.Rule;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.progress.UIJob;

/**
 * Details half of a master/details form: input arrives only through selectionChanged, and most
 * IDetailsPage lifecycle methods are no-ops.
 */
public class UserDetailsPage implements IDetailsPage {
	/**
	 * Set in initialize; createContents takes its toolkit from here, so initialize must run first.
	 */
	private IManagedForm managedForm;
	private Composite userControlsComposite, changePasswordComposite,
			changePasswordControlsComposite;
	/**
	 * The access token, expiration, last issue date, refresh token and token count fields are
	 * read-only displays that show "None" when empty; the count's text is also parsed back as a
	 * number when a new token is generated.
	 */
	private Text displayNameText, usernameText, passwordText,
			emailAddressText, confirmPasswordText,
			newPasswordText, monitoringRulesText,
			accessTokenText, expirationDateText, lastTokenIssueDate,
			refreshTokenText, totalTokensIssued;
	private Button enableButton;
	private User user;
	/**
	 * Working copy of the selected user; every field edit is written here, while user stays
	 * unchanged as the baseline for the dirty check.
	 */
	private User.Builder userBuilder;
	/**
	 * isDirty is true when the builder differs from the baseline user; isChangingPassword mirrors
	 * the lock toggle.
	 */
	private boolean isDirty = false, isChangingPassword = false;
	private ToolItem accessTokenToolItem, changePasswordToolItem;
	private UserWrapper userWrapper;
	private IMessageManager messageManager;
	private UsernameValidationJob usernameValidationJob;
	private AccessControlApi accessControlApi;
	/**
	 * Message keys are tied to a control in the message manager, so the same key can mark several
	 * fields at once; errorList entries add a field prefix to keep those cases apart.
	 */
	private final String INVALID_PASSWORD_SIZE_KEY = "invalidPasswordSize",
			INVALID_INPUT_SIZE_KEY = "invalidInputSize",
			USERNAME_EXIST_KEY = "usernameExist",
			INVALID_EMAIL_ADDRESS_KEY = "invalidEmailAddress",
			PASSWORD_DOESNT_MATCH_KEY = "passwordDoesntMatch",
			CURRENT_PASSWORD_IS_EMPTY_KEY = "currentPasswordIsEmpty";
	/**
	 * True when the selected user has no id yet; it turns on the server username check and the
	 * initial password check.
	 */
	private boolean isNewUser;
	/**
	 * Observable list shown in the permission viewer's group table; changes are pushed into the
	 * builder.
	 */
	private WritableList<String> groups;
	private FetchUserTokenJob fetchUserTokenJob;
	/**
	 * Ids of the errors currently shown; being a set, reporting the same error twice adds nothing,
	 * and save is allowed only while it is empty.
	 */
	private Set<String> errorList;
	private GenerateAccessTokenJob generateAccessTokenJob;
	private FetchUserMonitoringRulesJob fetchUserMonitoringRulesJob;
	/**
	 * Owned by the enclosing dialog and given in through setSaveButton; most validation paths use
	 * it without a null check.
	 */
	private Button dialogSaveButton;
	private MonitorApi monitorApi;
	private IntegrateInstance integrateInstance;
	private IntegrateInstanceManager instanceManager;

	/**
	 * Fails at once with a NullPointerException for a null argument, or an IllegalStateException
	 * when the instance yields no API factory; both APIs are taken from that factory here, one
	 * time.
	 */
	public UserDetailsPage(IntegrateInstance integrateInstance,
			IntegrateInstanceManager instanceManager) {
		this.integrateInstance = Objects.requireNonNull(integrateInstance,
				"null integrateInstance");
		this.instanceManager = Objects.requireNonNull(instanceManager,
				"null instanceManager");
		IntegrateApiFactory integrateApiFactory = instanceManager
				.getApiFactory(integrateInstance)
				.orElseThrow(
						() -> new IllegalStateException(
								String.format(
										"Could not create API factory from the Integrate instance '%s'",
										integrateInstance.getName())));
		accessControlApi = integrateApiFactory.getAccessControlApi();
		monitorApi = integrateApiFactory.getMonitorApi();
		errorList = new HashSet<>();
	}

	/**
	 * Must run before refresh and any validation, since these use the message manager without a
	 * null check.
	 */
	@Override
	public void initialize(IManagedForm form) {
		managedForm = form;
		messageManager = managedForm.getMessageManager();
	}

	@Override
	public void createContents(Composite parent) {
		parent.setLayout(new FillLayout());
		FormToolkit formToolkit = managedForm.getToolkit();
		Section userDetailSection = formToolkit.createSection(parent,
				Section.TITLE_BAR);
		userDetailSection.setText("Details");
		Composite client = formToolkit.createComposite(userDetailSection);
		client.setLayout(new GridLayout());

		// Three-column grid: a label, then either a field spanning two columns or a field plus a
		// toolbar.
		userControlsComposite = new Composite(client, SWT.NONE);
		GridLayoutFactory.fillDefaults().numColumns(3)
				.applyTo(userControlsComposite);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		userControlsComposite.setLayoutData(gridData);

		/*
		 * Username Field
		 */

		LabelBuilder.newLabel(userControlsComposite, "Username:");
		usernameText = formToolkit.createText(userControlsComposite, "",
				SWT.BORDER);
		usernameText.setLayoutData(gridData);
		// Every keystroke updates the builder, but only a new user's name is checked against the
		// server, after a delay.
		usernameText.addModifyListener(listener -> {
			userBuilder.username(usernameText.getText());
			if (isNewUser)
				validateUsername();
		});
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
				false).span(2, 1).applyTo(usernameText);

		/*
		 * Password Field
		 */

		LabelBuilder.newLabel(userControlsComposite, "Password:");
		// For a new user this holds the initial password; for an existing user it holds the
		// current password while a change is in progress.
		passwordText = new Text(userControlsComposite, SWT.PASSWORD | SWT.BORDER);
		passwordText.setLayoutData(gridData);
		// For an existing user the field only matters while the lock toggle is selected, when it
		// revalidates the whole password change.
		passwordText.addModifyListener(listener -> {
			if (isNewUser) {
				userBuilder.password(passwordText.getText());
				userPropertyChanged();
			} else if (changePasswordToolItem.getSelection()) {
				validatePasswordChange();
			}
		});
		ToolBar changePasswordToolbar = new ToolBar(userControlsComposite,
				SWT.FLAT | SWT.VERTICAL);
		CoderStyleUtil.styleFlatButton(changePasswordToolbar);
		changePasswordToolbar.setLayout(new GridLayout());
		changePasswordToolItem = new ToolItem(changePasswordToolbar,
				SWT.CHECK);
		changePasswordToolItem.setImage(CoderUIPlugin
				.getImage(Images.LOCK));
		changePasswordToolItem.setToolTipText("Change password");
		// Whether the change controls already exist, not the toggle state alone, decides whether
		// they are torn down or built. Tearing down clears every message and error on the page and
		// empties the password field. By then the toggle is unselected, so that setText does not
		// trigger password validation.
		changePasswordToolItem
				.addSelectionListener((ISelectionListener) listener -> {
					boolean canChangePassword = changePasswordToolItem
							.getSelection();
					passwordText.setEnabled(canChangePassword);
					// Enabled when the toggle is turned on, but validatePasswordChange below
					// resets it at once from the error set.
					dialogSaveButton.setEnabled(canChangePassword);
					isChangingPassword = canChangePassword;
					if (changePasswordControlsComposite != null
							&& !changePasswordControlsComposite
									.isDisposed()) {
						changePasswordControlsComposite.dispose();
						messageManager.removeAllMessages();
						errorList.clear();
						passwordText.setText("");
						userControlsComposite.layout();
					} else {
						createChangePasswordControls(changePasswordComposite);
						userControlsComposite.layout();
						validatePasswordChange();
					}
				});

		// Empty placeholder spanning all three columns, so the change-password controls appear
		// directly under the password row when they are created.
		changePasswordComposite = new Composite(userControlsComposite,
				SWT.NONE);
		changePasswordComposite.setLayout(new GridLayout(2, false));
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
				false).span(3, 1).applyTo(changePasswordComposite);

		/*
		 * Display Name Field
		 */

		LabelBuilder.newLabel(userControlsComposite, "Display Name:");
		displayNameText = formToolkit.createText(userControlsComposite, "",
				SWT.BORDER);
		displayNameText.setLayoutData(gridData);
		displayNameText.addModifyListener(listener -> {
			userBuilder.displayName(displayNameText.getText());
			userPropertyChanged();
		});
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
				false).span(2, 1).applyTo(displayNameText);

		/*
		 * Email Address Field
		 */

		formToolkit.createLabel(userControlsComposite, "Email Address:");
		emailAddressText = formToolkit.createText(userControlsComposite, "",
				SWT.BORDER);
		emailAddressText.setLayoutData(gridData);
		emailAddressText.addModifyListener(listener -> {
			userBuilder.emailAddress(emailAddressText.getText());
			userPropertyChanged();
		});

		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
				false).span(2, 1).applyTo(emailAddressText);
		
		/*
		 * Enable field
		 */

		formToolkit.createLabel(userControlsComposite, "Enabled:");
		enableButton = new Button(userControlsComposite, SWT.CHECK);
		// The checkbox state goes into the builder like the text fields; the programmatic
		// setSelection in setControlsInput does not fire this listener.
		enableButton.addSelectionListener((ISelectionListener) listener -> {
			userBuilder.enabled(enableButton.getSelection());
			userPropertyChanged();
		});
		GridDataFactory.fillDefaults()
		.align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1)
		.applyTo(enableButton);

		/*
		 * Access Token Field
		 */

		formToolkit.createLabel(userControlsComposite, "Access Token:");
		// A borderless, read-only Text with the parent's background looks like a label but still
		// lets the user select the token.
		accessTokenText = TextBuilder.newText(userControlsComposite, SWT.NONE,
				"").build();
		accessTokenText.setBackground(userControlsComposite.getBackground());
		accessTokenText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		accessTokenText.setEditable(false);

		ToolBar accessTokenToolBar = new ToolBar(userControlsComposite,
				SWT.HORIZONTAL | SWT.FLAT);
		accessTokenToolBar.setLayout(new GridLayout());
		CoderStyleUtil.styleFlatButton(accessTokenToolBar);

		ToolItem copyAccessTokenItem = new ToolItem(accessTokenToolBar,
				SWT.PUSH);
		copyAccessTokenItem
				.setImage(PlatformUI.getWorkbench().getSharedImages()
						.getImage(ISharedImages.IMG_TOOL_COPY));
		copyAccessTokenItem.setToolTipText("Copy to clipboard");
		// A Clipboard holds native resources, so one is created per click and disposed right after
		// the copy.
		copyAccessTokenItem.addSelectionListener((ISelectionListener) e -> {
			Clipboard clipboard = new Clipboard(copyAccessTokenItem
					.getDisplay());
			ClipboardUtil.setContents(clipboard, Arrays
					.asList(accessTokenText.getText()), Arrays
					.asList(TextTransfer.getInstance()));
			clipboard.dispose();
		});

		accessTokenToolItem = new ToolItem(accessTokenToolBar, SWT.PUSH);
		accessTokenToolItem.setImage(
				CoderUIPlugin.getImage(Images.REFRESH));
		accessTokenToolItem.setToolTipText("Refresh tokens");
		// Issues a new token on the server rather than re-reading the current one.
		accessTokenToolItem.addSelectionListener(
				(ISelectionListener) listener -> generateUserAccessToken());

		/*
		 * Expiration Date Field
		 */

		formToolkit.createLabel(userControlsComposite, "Expiration Date:");
		expirationDateText = TextBuilder
				.newText(userControlsComposite, SWT.NONE, "").build();
		expirationDateText
				.setBackground(userControlsComposite.getBackground());

		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
				false).span(2, 1).applyTo(expirationDateText);
		
		expirationDateText.setEditable(false);

		/*
		 * Last Token Issue Date Field
		 */

		formToolkit
				.createLabel(userControlsComposite, "Last Token Issue Date:");
		lastTokenIssueDate = TextBuilder.newText(userControlsComposite,
				SWT.NONE, "").build();
		lastTokenIssueDate.setBackground(userControlsComposite.getBackground());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
				false).span(2, 1).applyTo(lastTokenIssueDate);
		lastTokenIssueDate.setEditable(false);

		/*
		 * Refresh Token Field
		 */

		formToolkit.createLabel(userControlsComposite, "Refresh Token:");
		refreshTokenText = TextBuilder.newText(userControlsComposite,
				SWT.NONE, "").build();
		refreshTokenText.setBackground(userControlsComposite.getBackground());
		// Unlike the other read-only rows this spans one column, leaving the third column for the
		// copy toolbar.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
				false).applyTo(refreshTokenText);
		refreshTokenText.setEditable(false);

		ToolBar refreshTokenToolBar = new ToolBar(userControlsComposite,
				SWT.HORIZONTAL | SWT.FLAT);
		refreshTokenToolBar.setLayout(new GridLayout());
		CoderStyleUtil.styleFlatButton(refreshTokenToolBar);

		ToolItem copyRefreshTokenItem = new ToolItem(refreshTokenToolBar,
				SWT.PUSH);
		copyRefreshTokenItem
				.setImage(PlatformUI.getWorkbench().getSharedImages()
						.getImage(ISharedImages.IMG_TOOL_COPY));
		copyRefreshTokenItem.setToolTipText("Copy to clipboard");
		copyRefreshTokenItem.addSelectionListener((ISelectionListener) e -> {
			Clipboard clipboard = new Clipboard(copyRefreshTokenItem
					.getDisplay());
			ClipboardUtil.setContents(clipboard, Arrays
					.asList(refreshTokenText.getText()), Arrays
					.asList(TextTransfer.getInstance()));
			clipboard.dispose();
		});

		/*
		 * Total Tokens Issued Field
		 */

		formToolkit.createLabel(userControlsComposite, "Total Tokens Issued:");
		totalTokensIssued = TextBuilder.newText(userControlsComposite,
				SWT.NONE, "").build();
		totalTokensIssued.setBackground(userControlsComposite.getBackground());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
				false).span(2, 1).applyTo(totalTokensIssued);
		totalTokensIssued.setEditable(false);

		/*
		 * Monitoring Rules Field
		 */

		Label monitoringLabel = formToolkit.createLabel(userControlsComposite,
				"Monitoring Rules:");
		GridDataFactory.swtDefaults().indent(0, 3).align(SWT.FILL, SWT.TOP)
				.applyTo(monitoringLabel);

		monitoringRulesText = TextBuilder
				.newText(userControlsComposite, SWT.NONE, "")
				.editable(false)
				.layoutData(
						GridDataFactory.swtDefaults()
								.align(SWT.FILL, SWT.CENTER).grab(true, false)
								.span(2, 1).create()).build();		

		// The viewer shows the group table with its toolbar; edits made there change the groups
		// list bound below.
		PermissionViewer permissionViewer = new PermissionViewer(
				userControlsComposite, PermissionViewer.GROUP_TABLE | PermissionViewer.SHOW_TOOLBAR,
				integrateInstance, instanceManager);
		groups = new WritableList<>();
		permissionViewer.setGroupsTableInput(groups);
		// Rebuilds the builder's group set from the whole list on every change, so duplicate names
		// collapse into one entry.
		groups.addListChangeListener(listener -> {
			userBuilder.groups(Stream.of(groups.toArray()).map(c -> c.toString())
					.collect(Collectors.toSet()));
			userPropertyChanged();
		});
		GridDataFactory.fillDefaults().grab(true, true)
				.align(SWT.FILL, SWT.FILL).span(3, 1)
				.applyTo(permissionViewer.getControl());
		userDetailSection.setClient(client);
	}

	/**
	 * Builds the new-password and confirm fields inside the placeholder; an edit in either one
	 * revalidates the whole change. The dirty flag is cleared here, so pending profile edits no
	 * longer count as dirty while these controls are shown.
	 */
	private void createChangePasswordControls(Composite parent) {
		changePasswordControlsComposite = new Composite(parent, SWT.NONE);
		changePasswordControlsComposite.setLayout(new GridLayout(2, false));
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true,
				false).span(2, 1).applyTo(changePasswordControlsComposite);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		LabelBuilder.newLabel(changePasswordControlsComposite,
		"New Password");
		newPasswordText = new Text(changePasswordControlsComposite,
				SWT.PASSWORD | SWT.BORDER);
		newPasswordText.addModifyListener(
				listener -> validatePasswordChange());
		newPasswordText.setLayoutData(gridData);
		LabelBuilder.newLabel(changePasswordControlsComposite,
		"Confirm Password:");
		confirmPasswordText = new Text(changePasswordControlsComposite,
				SWT.PASSWORD | SWT.BORDER);
		confirmPasswordText.setLayoutData(gridData);
		confirmPasswordText.addModifyListener(
				listener -> validatePasswordChange());
		isDirty = false;
	}

	@Override
	public void dispose() {
	}

	@Override
	public boolean isDirty() {
		return isDirty;
	}

	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}

	/**
	 * Nothing is committed here; the edited state is only exposed through getModifiedUser,
	 * getPasswordChangePayload and isChangingPassword.
	 */
	@Override
	public void commit(boolean onSave) {
	}

	/**
	 * Returns false because the page takes its input from selectionChanged, not from form input.
	 */
	@Override
	public boolean setFormInput(Object input) {
		return false;
	}

	@Override
	public void setFocus() {
	}

	@Override
	public boolean isStale() {
		return false;
	}

	/**
	 * Resets the page to a clean, non-new state and disables save. If the baseline user has an
	 * empty password, the builder's password becomes null, so later builds carry null instead of
	 * the empty string.
	 */
	@Override
	public void refresh() {
		isDirty = false;
		isNewUser = false;
		if (dialogSaveButton != null)
			dialogSaveButton.setEnabled(isDirty);
		messageManager.removeAllMessages();
		errorList.clear();
		if (user != null && StringUtils.isEmpty(user.password()))
			userBuilder.password(null);
	}

	/**
	 * Builds a fresh User from the builder on each call, so it reflects every edit made so far.
	 */
	protected User getModifiedUser() {
		return userBuilder.build();
	}

	/**
	 * Call only while the change-password controls exist; newPasswordText is null before the first
	 * toggle and disposed after the controls are torn down.
	 */
	protected PasswordChangePayload getPasswordChangePayload() {
		return PasswordChangePayload.create(passwordText.getText(),
				newPasswordText.getText());
	}

	/**
	 * Dirty is decided by equality, not by whether an edit happened: typing a name and then typing
	 * the old name back makes the page clean again.
	 */
	private void userPropertyChanged() {
		isDirty = !user.equals(getModifiedUser());
		validateControls();
	}

	/**
	 * Debounce: each edit cancels the pending job and schedules a new one 300 ms out, so a burst
	 * of typing leads to one lookup. Cancelling stops only a job that has not started; a request
	 * already sent still completes.
	 */
	private void validateUsername() {
		if (usernameValidationJob != null)
			usernameValidationJob.cancel();
		usernameValidationJob = new UsernameValidationJob();
		usernameValidationJob.schedule(300);
	}

	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			// A selection with no first element keeps the current user shown.
			if (structuredSelection.getFirstElement() == null)
				return;
			if (structuredSelection.getFirstElement() instanceof UserWrapper) {
				userWrapper = (UserWrapper) structuredSelection
						.getFirstElement();
				user = userWrapper.getUser();
				userBuilder = user.toBuilder();
				// The builder must be assigned before the controls are filled, because each
				// setText fires a modify listener that updates the builder and compares it with
				// the user. The previous selection's new-user flag and errors must not act on that
				// filling, which validates the fields anew.
				isNewUser = false;
				messageManager.removeAllMessages();
				errorList.clear();
				setControlsInput(user);
				// An id that is null or empty marks a user not yet stored. The flag is set only
				// after the fields are filled, so filling them neither starts a username lookup
				// nor copies the password into the builder.
				isNewUser = Strings.isNullOrEmpty(user.id()) ? true : false;
				// A new user gets an editable username and password, a disabled lock toggle,
				// placeholder token and rule fields, and no groups.
				if (isNewUser) {
					validateControls();
					setEnabledControls(true);
					clearAccessToken();
					setMonitoringRules("None");
					groups.clear();
				} else {
					// An existing user's username is read-only, and the password stays disabled
					// until the lock toggle is used.
					setEnabledControls(false);
					groups.clear();
					groups.addAll(user.groups());
					// Change-password controls left open from the previous selection are torn
					// down, and the toggle is reset to match.
					if (changePasswordControlsComposite != null
							&& !changePasswordControlsComposite
									.isDisposed()) {
						changePasswordControlsComposite.dispose();
						userControlsComposite.layout();
						changePasswordToolItem.setSelection(false);
						isChangingPassword = false;
						messageManager.removeAllMessages();
					}
					setMonitoringRules("None");
					fetchUserMonitoringRules();
					// A token is fetched only when the user has been issued one. Otherwise a
					// pending fetch is cancelled before it runs, so it cannot fill in a token.
					if (user.tokenIssuedCounter() > 0) {
						fetchUserToken();
					} else {
						if (fetchUserTokenJob != null)
							fetchUserTokenJob.cancel();
						clearAccessToken();
					}
				}
			}
		}
	}

	/**
	 * Runs after 100 ms, cancelling any pending request for a previous selection.
	 */
	private void fetchUserMonitoringRules() {
		if (fetchUserMonitoringRulesJob != null)
			fetchUserMonitoringRulesJob.cancel();
		fetchUserMonitoringRulesJob = new FetchUserMonitoringRulesJob();
		fetchUserMonitoringRulesJob.schedule(100);
	}

	/**
	 * Leaves the last issue date and token count alone; setControlsInput sets those from the user.
	 */
	private void clearAccessToken() {
		accessTokenText.setText("None");
		expirationDateText.setText("None");
		refreshTokenText.setText("None");
	}

	/**
	 * Returns the live set, not a copy, so the caller sees later validation changes.
	 */
	protected Set<String> getErrorList() {
		return errorList;
	}

	/**
	 * Each setText fires the field's listener, which writes the same value back into the builder
	 * and revalidates. A counter of 0 shows "None", and 3 shows "3". Token refresh is enabled only
	 * for enabled users.
	 */
	private void setControlsInput(User user) {
		displayNameText.setText(user.displayName());
		usernameText.setText(user.username());
		emailAddressText.setText(user.emailAddress());
		passwordText.setText("");
		if (user.lastTokenIssuedDate() != null)
			lastTokenIssueDate.setText(user.lastTokenIssuedDate().toString());
		else
			lastTokenIssueDate.setText("None");
		if (user.tokenIssuedCounter() <= 0)
			totalTokensIssued.setText("None");
		else
			totalTokensIssued.setText(String.valueOf(user
					.tokenIssuedCounter()));
		accessTokenToolItem.setEnabled(user.enabled());
		enableButton.setSelection(user.enabled());
	}

	private void fetchUserToken() {
		if (fetchUserTokenJob != null)
			fetchUserTokenJob.cancel();
		fetchUserTokenJob = new FetchUserTokenJob();
		fetchUserTokenJob.schedule(300);
	}

	/**
	 * True for a new user: editable username and password. The lock toggle gets the opposite
	 * state, because only existing users change passwords through it.
	 */
	private void setEnabledControls(boolean enabled) {
		passwordText.setEnabled(enabled);
		usernameText.setEditable(enabled);
		changePasswordToolItem.setEnabled(!enabled);
	}

	/**
	 * Email and display name are always checked, the password length only for new users; save
	 * needs both no errors and a real change.
	 */
	private void validateControls() {
		validateEmailAddressIfValid();
		validateInputSize(displayNameText, "Display Name");
		if (isNewUser) {
			validatePasswordSize(passwordText, "Password");
		}
		dialogSaveButton.setEnabled(errorList.isEmpty() && isDirty);
	}

	/**
	 * The lookup finishes off the UI thread, so the result is moved back with asyncExec before any
	 * widget is touched. A non-null result means the name is taken.
	 */
	private void checkIfUsernameExist() {
		if (!isNewUser)
			return;
		accessControlApi
		.getUserByUsernameAsync(getModifiedUser().username())
		.whenComplete(
				(result, ex) -> Display.getDefault().asyncExec(
						() -> {
							// The dialog may have been closed before the server answered.
							if (usernameText.isDisposed()) {
								return;
							}
							if (result != null) {
								messageManager
								.addMessage(
										USERNAME_EXIST_KEY,
										new StringBuilder(
												"Username '")
												.append(usernameText
														.getText())
														.append("' already exists'")
														.toString(),
														null,
														IMessageProvider.ERROR,
														usernameText);
								errorList.add("username"
										+ USERNAME_EXIST_KEY);
							} else {
								messageManager.removeMessage(
										USERNAME_EXIST_KEY,
										usernameText);
								errorList.remove("username"
										+ USERNAME_EXIST_KEY);
							}
							// Re-evaluated here because this answer arrives after the job that
							// started it has already set the button.
							dialogSaveButton.setEnabled(errorList.isEmpty() && isDirty);
						}));
	}

	/**
	 * Accepts 5 to 20 characters inclusive: 4 fails, 5 and 20 pass, 21 fails. The message is keyed
	 * per control, and the error id includes name, so the same check on two fields is tracked
	 * separately.
	 */
	private void validatePasswordSize(Text text, String name) {
		if (text.getText().length() < 5 || text.getText().length() > 20) {
			messageManager.addMessage(INVALID_PASSWORD_SIZE_KEY, new StringBuilder(name).append(
					" must be 5 to 20 character long").toString(), null,
					IMessageProvider.ERROR, text);
			errorList.add(name + INVALID_PASSWORD_SIZE_KEY);
		} else {
			messageManager.removeMessage(INVALID_PASSWORD_SIZE_KEY, text);
			errorList.remove(name + INVALID_PASSWORD_SIZE_KEY);
		}
	}

	/**
	 * Accepts 4 to 20 characters inclusive; display name and username share the message key but
	 * differ by control and by name prefix.
	 */
	private void validateInputSize(Text text, String name) {
		if (text.getText().length() < 4 || text.getText().length() > 20) {
			messageManager.addMessage(INVALID_INPUT_SIZE_KEY, new StringBuilder(name).append(
					" must be 4 to 20 character long").toString(), null,
					IMessageProvider.ERROR, text);
			errorList.add(name + INVALID_INPUT_SIZE_KEY);
		} else {
			messageManager.removeMessage(INVALID_INPUT_SIZE_KEY, text);
			errorList.remove(name + INVALID_INPUT_SIZE_KEY);
		}
	}

	private void validateEmailAddressIfValid() {
		if (!ValidationUtil.isValidEmailAddress(emailAddressText.getText())) {
			messageManager.addMessage(INVALID_EMAIL_ADDRESS_KEY,
					"Enter a valid email address", null,
					IMessageProvider.ERROR, emailAddressText);
			errorList.add("email:" + INVALID_EMAIL_ADDRESS_KEY);
		} else {
			messageManager.removeMessage(INVALID_EMAIL_ADDRESS_KEY,
					emailAddressText);
			errorList.remove("email:" + INVALID_EMAIL_ADDRESS_KEY);
		}
	}

	protected boolean isChangingPassword() {
		return isChangingPassword;
	}

	/**
	 * Unlike profile edits, a password change enables save from the error set alone, whatever the
	 * dirty flag says.
	 */
	private void validatePasswordChange() {
		validatePasswordSize(newPasswordText, "New Password:");
		validateCurrentPassword();
		validateNewPassword();
		dialogSaveButton.setEnabled(errorList.isEmpty());
	}

	/**
	 * The mismatch message is attached to the confirm field; for example "abcde" against "abcdf"
	 * adds the error until the two texts are equal.
	 */
	private void validateNewPassword() {
		validatePasswordSize(newPasswordText, "New Password");
		if (!newPasswordText.getText().equals(
				confirmPasswordText.getText())) {
			messageManager.addMessage(PASSWORD_DOESNT_MATCH_KEY,
					"Does not match the new password", null,
					IMessageProvider.ERROR, confirmPasswordText);
			errorList.add("confirmPasswordText:"
					+ PASSWORD_DOESNT_MATCH_KEY);
		} else {
			messageManager.removeMessage(PASSWORD_DOESNT_MATCH_KEY,
					confirmPasswordText);
			errorList.remove("confirmPasswordText:"
					+ PASSWORD_DOESNT_MATCH_KEY);
		}
	}

	/**
	 * The current password is only checked for being non-empty here; it is sent later in the
	 * change payload.
	 */
	private void validateCurrentPassword() {
		if (com.google.common.base.Strings.isNullOrEmpty(passwordText
				.getText())) {
			messageManager.addMessage(CURRENT_PASSWORD_IS_EMPTY_KEY,
					"Please enter your current password", null,
					IMessageProvider.ERROR, passwordText);
			errorList.add("passwordText:" + CURRENT_PASSWORD_IS_EMPTY_KEY);
		} else {
			messageManager.removeMessage(CURRENT_PASSWORD_IS_EMPTY_KEY,
					passwordText);
			errorList.remove("passwordText:"
					+ CURRENT_PASSWORD_IS_EMPTY_KEY);
		}
	}

	/**
	 * Appends " (Expired)" when the current time is after the expiry, so a token that expired
	 * yesterday shows its date followed by that suffix.
	 */
	private void setUserAccessTokenDetails(AccessToken result) {
		accessTokenText.setText(result.accessToken());
		String expiryDate = String.valueOf(result.expiryDate());
		if (new Date().after(result.expiryDate()))
			expiryDate += " (Expired)";
		expirationDateText.setText(expiryDate);
		refreshTokenText.setText(result.refreshToken());
	}

	protected UserWrapper getSelectedUser() {
		return userWrapper;
	}

	private void generateUserAccessToken() {
		if (generateAccessTokenJob != null)
			generateAccessTokenJob.cancel();
		generateAccessTokenJob = new GenerateAccessTokenJob();
		generateAccessTokenJob.schedule(300);
	}

	public void setSaveButton(Button saveButton) {
		dialogSaveButton = saveButton;
	}

	/**
	 * Packing and laying out the parent again lets the field grow or shrink with the number of
	 * rule lines.
	 */
	private void setMonitoringRules(String rules) {
		monitoringRulesText.setText(rules);
		monitoringRulesText.pack();
		monitoringRulesText.getParent().layout();
	}

	/**
	 * A UIJob runs on the display thread. As a system job it stays out of the progress views, and
	 * DECORATE gives it low priority.
	 */
	private class FetchUserTokenJob extends UIJob {

		public FetchUserTokenJob() {
			super("Fetch user token job");
			setSystem(true);
			setPriority(Job.DECORATE);
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// Captured when the job runs, so the answer can be checked against whichever user is
			// selected when it arrives.
			String username = user.username();
			accessControlApi
			.getUserTokenAsync(username)
			.whenComplete(
					(result, ex) -> {
						Display.getDefault().asyncExec(() -> {
							if (ex == null) {
								// A token that arrives after another user was selected is not shown.
								if (username.equals(user.username()))
									setUserAccessTokenDetails(result);
							} else {
								// Errors are shown in a dialog even if another user has been
								// selected since the request.
								ErrorDialog.openError(PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
										"Error", null, ExceptionUtil
										.createMultiStatus(
												ex.getLocalizedMessage(), ex));
							}
						});
					});
			return Status.OK_STATUS;
		}

	}

	/**
	 * Runs the server check for taken names together with the local length check, then recomputes
	 * dirty and save state from the current builder.
	 */
	private class UsernameValidationJob extends UIJob {

		public UsernameValidationJob() {
			super("Username validation job");
			setSystem(true);
			setPriority(Job.DECORATE);
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// The dialog may have been closed since the last edit.
			if (usernameText.isDisposed()) {
				return Status.CANCEL_STATUS;
			}
			checkIfUsernameExist();
			validateInputSize(usernameText, "Username");
			isDirty = !user.equals(getModifiedUser());
			dialogSaveButton.setEnabled(errorList.isEmpty() && isDirty);
			return Status.OK_STATUS;
		}

	}

	private class GenerateAccessTokenJob extends UIJob {

		public GenerateAccessTokenJob() {
			super("Generate access token");
			setSystem(true);
			setPriority(Job.DECORATE);
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// Captured so that a token issued for one user is not shown on, or counted against, a
			// user selected later.
			String username = user.username();
			accessControlApi
			.generateAccessTokenAsync(username)
			.whenComplete(
					(result, ex) -> {
						Display.getDefault().asyncExec(() -> {
							// A token that arrives after another user was selected is neither shown
							// nor counted on that user.
							if (ex == null && !username.equals(user.username())) {
								return;
							}
							if (ex == null) {
								setUserAccessTokenDetails(
										result);
								// The new count comes from the displayed count: "None" gives 1,
								// and "3" gives 4. It is written to the builder, the field and the
								// wrapper together.
								int tokenCounter = 1;
								if (!"None".equals(totalTokensIssued.getText())) {
									tokenCounter = Integer
											.valueOf(
													totalTokensIssued
													.getText())
													.intValue() + 1;
								}
								userBuilder
								.tokenIssuedCounter(tokenCounter);
								totalTokensIssued
								.setText(String.valueOf(tokenCounter));

								Date date = new Date(System
										.currentTimeMillis());
								lastTokenIssueDate.setText(date.toString());
								// The wrapper gets a user rebuilt from the builder, so it also
								// carries any unsaved field edits along with the new counter and
								// issue date.
								userWrapper
								.setUser(userBuilder
										.tokenIssuedCounter(
												tokenCounter)
												.lastTokenIssuedDate(
														date).build());
							} else {
								ErrorDialog.openError(PlatformUI.getWorkbench()
										.getActiveWorkbenchWindow().getShell(),
										"Error",
										null,
										ExceptionUtil
										.createMultiStatus(
												ex.getLocalizedMessage(), ex));
							}
						});
					});
			return Status.OK_STATUS;
		}

	}

	/**
	 * Loads the names of the monitoring rules tied to the selected user and shows them one per
	 * line, or "None".
	 */
	private class FetchUserMonitoringRulesJob extends UIJob {
		public FetchUserMonitoringRulesJob() {
			super("Generate access token");
			setSystem(true);
			setPriority(Job.DECORATE);
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			String username = user.username();
			// Asks for page 0 with size Integer.MAX_VALUE, so all of the user's rules are expected
			// in a single response.
			monitorApi
			.getRulesByUserAsync(user,
					Pageable.create(0, Integer.MAX_VALUE))
					.whenComplete(
							(result, ex) -> {
								Display.getDefault().asyncExec(() -> {
									// Rules that arrive after another user was selected are not shown.
									if (ex == null && !username.equals(user.username())) {
										return;
									}
									if (ex == null) {
										if (result.getContent().isEmpty())
											setMonitoringRules("None");
										else {
											// Each rule name is followed by a newline; rules named
											// a and b give "a\nb\n".
											String rules = "";
											for (Rule rule : result.getContent())
												rules = new StringBuilder(
														rules).append(
																rule.name()).append(
																"\n").toString();
											setMonitoringRules(rules);
										}
									} else {
										ErrorDialog.openError(
												PlatformUI
												.getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
												"Error",
												null,
												ExceptionUtil
												.createMultiStatus(
														ex.getLocalizedMessage(),
														ex));
									}
								});
							});
			return Status.OK_STATUS;
		}

	}
}
