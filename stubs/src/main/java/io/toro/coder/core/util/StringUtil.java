// Stand-in for the IDE's io.toro.coder.core string helpers.
package io.toro.coder.core.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class StringUtil {
	private StringUtil() {
	}

	/** base, or base followed by the first number that makes it absent from names ("name", "name1", ...). */
	public static String generateUnique(List<String> names, String base) {
		String name = base;
		for (int i = 1; names.contains(name); i++) {
			name = base + i;
		}
		return name;
	}

	/** An enum constant as words: HALF_DAYS is "Half Days". */
	public static String prettifyEnum(Enum<?> value) {
		if (value == null) {
			return "";
		}
		return Arrays.stream(value.name().split("_")).filter(w -> !w.isEmpty())
				.map(w -> w.charAt(0) + w.substring(1).toLowerCase()).collect(Collectors.joining(" "));
	}

	/** A constant-style or dashed name in words: "PURCHASED_LICENSE" gives "Purchased License". */
	public static String prettifyName(String name) {
		return name == null ? null : Arrays.stream(name.trim().split("[_\\-\\s]+")).filter(w -> !w.isEmpty())
				.map(w -> w.substring(0, 1).toUpperCase() + w.substring(1).toLowerCase()).collect(Collectors.joining(" "));
	}
}
