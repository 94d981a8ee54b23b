// Stand-in for the IDE's io.toro.coder.messages: the user interface's shared strings.
package io.toro.coder.messages;

/**
 * Each method returns a fixed English string, and those that take an argument build it into the
 * sentence; for example, cannotBeEmpty("Name") gives "Name cannot be empty". No locale is
 * consulted here.
 */
public final class Messages {
	private Messages() {
	}

	public static String add() {
		return "Add";
	}

	public static String edit() {
		return "Edit";
	}

	public static String delete() {
		return "Delete";
	}

	public static String enable() {
		return "Enable";
	}

	public static String disable() {
		return "Disable";
	}

	public static String save() {
		return "Save";
	}

	public static String revert() {
		return "Revert";
	}

	public static String revertAll() {
		return "Revert all the changes?";
	}

	public static String revertAllTitle() {
		return "Revert";
	}

	public static String revertAllTooltip() {
		return "Revert all the changes";
	}

	public static String alreadyExists(String what) {
		return what + " already exists";
	}

	public static String cannotBeEmpty(String what) {
		return what + " cannot be empty";
	}

	public static String clearValue(String what) {
		return "Clear the value of " + what + "?";
	}

	public static String noAvailableChoices() {
		return "There are no more choices available.";
	}

	public static String saveChangesTitle() {
		return "Save Changes";
	}

	public static String saveChanges(String name) {
		return "'" + name + "' has been modified. Save the changes?";
	}

	public static String unsavedChangesTitle() {
		return "Unsaved Changes";
	}

	public static String closeWithoutSaving() {
		return "There are unsaved changes. Close without saving them?";
	}

	public static String close() {
		return "Close";
	}

	public static String copy() {
		return "Copy";
	}

	public static String success() {
		return "Success";
	}

	public static String problemOccurred() {
		return "Problem Occurred";
	}

	public static String failedToConnectToServer() {
		return "Failed to connect to the server.";
	}

	public static String invalidCredentialsTitle() {
		return "Invalid Credentials";
	}

	public static String invalidUsernamePassword() {
		return "Invalid username or password.";
	}
}
