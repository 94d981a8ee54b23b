// Stand-in for the IDE's io.toro.coder.core string helpers.
package io.toro.coder.core.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class StringUtil {
	private StringUtil() {
	}

	/** A constant-style or dashed name in words: "PURCHASED_LICENSE" gives "Purchased License". */
	public static String prettifyName(String name) {
		return name == null ? null : Arrays.stream(name.trim().split("[_\\-\\s]+")).filter(w -> !w.isEmpty())
				.map(w -> w.substring(0, 1).toUpperCase() + w.substring(1).toLowerCase()).collect(Collectors.joining(" "));
	}
}
