// Stand-in for the IDE's io.toro.coder.ui input checks.
package io.toro.coder.ui.util;

import java.net.MalformedURLException;
import java.net.URL;

import javax.lang.model.SourceVersion;

public final class ValidationUtil {
	private ValidationUtil() {
	}

	/** Why a dotted code package name is not valid, or null when it is ("a.b.c", each part a Java name). */
	public static String isValidPackageName(String name) {
		if (name == null || name.isBlank()) {
			return "Package name cannot be blank";
		}
		for (String part : name.split("\\.", -1)) {
			if (part.isEmpty()) {
				return "Package name cannot have an empty part";
			}
			if (!SourceVersion.isIdentifier(part) || SourceVersion.isKeyword(part)) {
				return String.format("'%s' is not a valid Java identifier", part);
			}
		}
		return null;
	}

	/** name@domain, with a dot in the domain. */
	public static boolean isValidEmailAddress(String text) {
		return text != null && text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	public static boolean isValidURL(String text) {
		try {
			new URL(text).toURI();
			return true;
		} catch (MalformedURLException | java.net.URISyntaxException e) {
			return false;
		}
	}

	/** A whole number that fits an int, such as "-12". */
	public static boolean isInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** A decimal number, such as "0.25". */
	public static boolean isBigDecimal(String text) {
		try {
			new java.math.BigDecimal(text);
			return true;
		} catch (NumberFormatException | NullPointerException e) {
			return false;
		}
	}
}
