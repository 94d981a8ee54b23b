// Stand-in for the IDE's shared UI strings (io.toro.coder.messages).
package io.toro.coder.messages;

public final class Messages {
	private Messages() {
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
