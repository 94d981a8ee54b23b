/*
 * Opens the API Explorer editor for the active Integrate instance, with a user type taken from a
 * command parameter. For the Integrate user type it first asks for credentials through
 * IntegrateUserOpenApiExplorerDialog. Nothing opens if there is no active window or instance, or
 * if the dialog is cancelled.
 */
package io.toro.coder.integrate.ui.apiexplorer;

import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.ui.util.WorkbenchUtil;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenApiExplorerHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow activeWorkbench = HandlerUtil.getActiveWorkbenchWindow(event);
		if (activeWorkbench == null) {
			return null;
		}

		IntegrateInstanceManager instanceManager = activeWorkbench.getService(IntegrateInstanceManager.class);

		// defaultString turns a missing parameter into "", which avoids a NullPointerException in
		// the switch and falls through to ACTIVE_USER.
		String userTypeParam = StringUtils
				.defaultString(event.getParameter("io.toro.coder.integrate.ui.commands.OpenApiExplorer.userType"));
		ApiExplorerEditorInput.UserType testUserType;
		switch (userTypeParam) {
		case OpenApiExplorerParameterValues.INTEGRATE_USER:
			// This matches the dialog's preselected OAuth 2.0, and the dialog may still switch the
			// type to Basic.
			testUserType = ApiExplorerEditorInput.UserType.INTEGRATE_USER_OAUTH2;
			break;
		case OpenApiExplorerParameterValues.ACTIVE_USER:
			testUserType = ApiExplorerEditorInput.UserType.ACTIVE_USER;
			break;
		case OpenApiExplorerParameterValues.ANONYMOUS_USER:
			testUserType = ApiExplorerEditorInput.UserType.ANONYMOUS_USER;
			break;
		default:
			testUserType = ApiExplorerEditorInput.UserType.ACTIVE_USER;
		}
		// This is a final copy so the lambda below can capture it.
		final ApiExplorerEditorInput.UserType userType = testUserType;

		// Find the active Integrate connection for the window and use it for the
		// ApiExplorerEditor input
		WorkbenchUtil.getActiveIntegrateInstance()
				.ifPresent(instance -> {
					ApiExplorerEditorInput input = null;

					if (userType == ApiExplorerEditorInput.UserType.INTEGRATE_USER_BASIC
							|| userType == ApiExplorerEditorInput.UserType.INTEGRATE_USER_OAUTH2) {
						// Open dialog to ask for username
						IntegrateUserOpenApiExplorerDialog dialog = new IntegrateUserOpenApiExplorerDialog(
								HandlerUtil.getActiveShell(event), instanceManager, instance);
						// A cancelled dialog leaves input null, so no editor is opened.
						if (dialog.open() == Dialog.OK) {
							// Create input for the API Explorer
							switch (dialog.getIntegrateUserType()) {
							case INTEGRATE_USER_OAUTH2:
								input = ApiExplorerEditorInput.withIntegrateUserOauth2(instance, dialog.getUsername());
								break;
							// Every type other than OAUTH2 is treated as Basic and passes the
							// password along.
							default:
								input = ApiExplorerEditorInput.withIntegrateUserBasic(instance, dialog.getUsername(),
										dialog.getPassword());
								break;
							}
						}
					} else if (userType != null) {
						// Active and anonymous users need no credentials, so the input is built
						// directly.
						input = new ApiExplorerEditorInput(instance, userType);
					}

					if (input != null) {
						WorkbenchUtil.openEditor(input,
								"io.toro.coder.integrate.ui.apiexplorer.ApiExplorerEditor");
					}
				});

		return null;
	}
}
