/*
 * Details pane of a form that edits groups, with a name field and a user table. selectionChanged
 * loads the selected GroupWrapper. A group with no id counts as new: its name stays editable, and
 * each edit schedules a delayed UI job that checks the length and asks the API whether the name is
 * taken. The job and the async lookup update the form messages and the dialog's save button.
 * initialize must run before createContents, and setSaveButton before a new group is selected,
 * because both the selection code and the validation code use that button without a null check.
 */
package io.toro.coder.integrate.ui.usermanager;

import com.google.common.base.Strings;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.access.AccessControlApi;
import io.toro.integrate.core.access.Group;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.IMessageManager;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.progress.UIJob;

public class GroupDetailsPage implements IDetailsPage {
	private IManagedForm managedForm;
	private Text groupNameText;
	private AccessControlApi accessControlApi;
	private GroupNameValidation groupNameValidation;
	private Group group;
	/**
	 * Set through setDirty and cleared by refresh and by selecting a new group.
	 */
	private boolean isDirty = false;
	/**
	 * Gates validation: both checks return at once when it is false, so existing groups are never
	 * checked.
	 */
	private boolean isNewGroup = false;
	private IMessageManager messageManager;
	/**
	 * The same list is kept and refilled on each selection rather than replaced.
	 */
	private WritableList<String> users;
	private Button dialogSaveButton;
	private IntegrateInstance integrateInstance;
	private IntegrateInstanceManager instanceManager;
	
	public GroupDetailsPage(IntegrateInstance integrateInstance, IntegrateInstanceManager instanceManager) {
		this.integrateInstance = Objects.requireNonNull(integrateInstance, "null integrateInstance");
		this.instanceManager = Objects.requireNonNull(instanceManager, "null instanceManager");
		// Fails fast with IllegalStateException when the instance yields no API factory.
		IntegrateApiFactory integrateApiFactory = instanceManager.getApiFactory(integrateInstance).orElseThrow(() -> new IllegalStateException(String.format("Could not create API factory from the Integrate instance '%s'", integrateInstance.getName())));
		accessControlApi = integrateApiFactory.getAccessControlApi();
	}

	@Override
	public void initialize(IManagedForm form) {
		managedForm = form;
		messageManager = managedForm.getMessageManager();
	}

	@Override
	public void createContents(Composite parent) {
		parent.setLayout(new FillLayout());

		FormToolkit formToolkit = managedForm.getToolkit();
		Section groupDetailSection = formToolkit.createSection(parent, Section.TITLE_BAR);
		groupDetailSection.setText("Details");

		Composite client = formToolkit.createComposite(groupDetailSection);
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(client); 

		final GridData gridData = new GridData(GridData.FILL_HORIZONTAL);

		formToolkit.createLabel(client, "Name:");
		groupNameText = new Text(client, SWT.BORDER);
		groupNameText.setLayoutData(gridData);
		// Fires on every change, including setText from selectionChanged, so selecting a new group
		// starts a validation.
		groupNameText.addModifyListener((l) -> {
			validateGroupName();
		});
		
		PermissionViewer permissionViewer = new PermissionViewer(client, PermissionViewer.USER_TABLE, integrateInstance, instanceManager);
		users = new WritableList<>();
		permissionViewer.setUsersTableInput(users);

		// A zero width hint leaves the width to the fill alignment and grab, while the table asks
		// for 545 pixels of height.
		GridDataFactory.swtDefaults()
						.align(SWT.FILL, SWT.CENTER)
						.grab(true, false)
						.hint(0, 545)
						.span(2, 1)
						.applyTo(permissionViewer.getControl());
		
		groupDetailSection.setClient(client);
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

	@Override
	public void commit(boolean onSave) {
	}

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

	@Override
	public void refresh() {
		isDirty = false;
		isNewGroup = false;
		// refresh may run before setSaveButton, hence the null check. With isDirty just cleared,
		// this disables the button.
		if (dialogSaveButton != null) {
			dialogSaveButton.setEnabled(isDirty);
		}
		messageManager.removeAllMessages();
	}

	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
		// Empty or non-structured selections, and elements other than GroupWrapper, leave the
		// current group shown.
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			if (structuredSelection.getFirstElement() == null) {
				return;
			}

			if (structuredSelection.getFirstElement() instanceof GroupWrapper) {

				GroupWrapper groupWrapper = (GroupWrapper) structuredSelection.getFirstElement();
				group = groupWrapper.getGroup();
				// A new group is recognized by its missing id, the same empty id that
				// getGroupToSave produces. It is set before the name, whose modify listener reads it.
				isNewGroup = Strings.isNullOrEmpty(group.id());
				groupNameText.setText(group.name());
				
				// A new group starts with no users and the save button enabled, until validation
				// decides otherwise.
				if(isNewGroup) {
					users.clear();
					groupNameText.setEnabled(true);
					isDirty = false;
					dialogSaveButton.setEnabled(true);
				}
				else {
					// An existing group's name is locked, and its members are shown by username.
					groupNameText.setEnabled(false);
					
	                List<String> usernames = group.users()
	                		.stream()
	                		.map(user -> user.username())
	                		.collect(Collectors.toList());
					
					users.clear();
					users.addAll(usernames);
				}
			}
		}
	}

	/**
	 * Looks up the current name asynchronously. The completion handler hops to the UI thread with
	 * asyncExec because widgets and messages may only be touched there.
	 */
	private void checkIfGroupNameExist() {
		
		if(!isNewGroup) {
			return;
		}
		accessControlApi.getGroupAsync(groupNameText.getText()).whenComplete((result, ex) -> {
			Display.getDefault().asyncExec(() -> {
				if(groupNameText.isDisposed()) {
					return;
				}
				// A non-null result means a group with that name exists. When the lookup fails,
				// the result is null, so the message is removed.
				if(result != null) {
					messageManager.addMessage("name-exist", 
											  new StringBuilder("Group Name '")
												  .append(groupNameText.getText()).append("' already exists'")
												  .toString(), 
											  null, 
											  IMessageProvider.ERROR, 
											  groupNameText);
					dialogSaveButton.setEnabled(false);
				}
				else {
					messageManager.removeMessage("name-exist", groupNameText);
				}
			});
		});
	}
	
	/**
	 * Builds a group with an empty id, the typed name and a new, empty user list; the users shown
	 * in the table are not included.
	 */
	protected GroupWrapper getGroupToSave() {
		return new GroupWrapper(Group.create("", 
							 groupNameText.getText(), 
							 new ArrayList<>()));
	}
		
	/**
	 * Canceling the pending job before scheduling a new one means a burst of keystrokes leads to
	 * one check of the final text. For example, typing "devs" within 300 ms runs the check once.
	 */
	private void validateGroupName() {
		if(!isNewGroup) {
			return;
		}

		if (groupNameValidation != null) {
			groupNameValidation.cancel();
		}
		groupNameValidation = new GroupNameValidation();
		groupNameValidation.schedule(300);
	}

	/**
	 * A system job, so it shows no progress entry. Being a UIJob, it runs on the UI thread, where
	 * it can read the text field directly.
	 */
	private class GroupNameValidation extends UIJob {
		public GroupNameValidation() {
			super("Group name validation");
			setSystem(true);
			setPriority(Job.DECORATE);
		}

		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			// The dialog may have been closed since the last edit.
			if(groupNameText.isDisposed()) {
				return Status.CANCEL_STATUS;
			}
			checkIfGroupNameExist();
			
			// Lengths 4 to 20 are accepted: "abc" (3) fails, "abcd" (4) passes, and a 21-character
			// name fails.
			if(groupNameText.getText().length() < 4 ||
				groupNameText.getText().length() > 20) {
				
				messageManager.addMessage("invalid-name", 
						  "Name must be 4 to 20 character long", 
						  null, 
						  IMessageProvider.ERROR, 
						  groupNameText);
				dialogSaveButton.setEnabled(false);
			}
			else {
				messageManager.removeMessage("invalid-name", groupNameText);
				dialogSaveButton.setEnabled(true);
			}
			return Status.OK_STATUS;
		}
	};
	
	public void setSaveButton(Button saveButton) {

		dialogSaveButton = saveButton;
	}	
}
