/*
 * Checks IntegrateMessages by reflection. Each public static String field is read and passed to
 * getMessage as a key. Each public method other than getMessage is called with dummy arguments,
 * and its result must hold no leftover {n} placeholder.
 */
package io.toro.coder.integrate.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IntegrateMessagesTest {

	@Test
	void everyKeyResolvesAndEveryAccessorFillsItsArguments() throws Exception {
		for (Field field : IntegrateMessages.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
				// The result is discarded, so this loop fails only if the lookup throws.
				IntegrateMessages.getMessage((String) field.get(null));
			}
		}
		for (Method method : IntegrateMessages.class.getDeclaredMethods()) {
			if (Modifier.isPublic(method.getModifiers()) && !method.getName().equals("getMessage")) {
				// Number parameters get 7 and every other parameter gets "x"; a parameter of any
				// other type makes invoke throw an argument mismatch.
				Object[] args = Arrays.stream(method.getParameterTypes()).map(t -> Number.class.equals(t) ? (Object) 7 : "x").toArray();
				String text = (String) method.invoke(null, args);
				// The pattern catches only single-digit placeholders such as {0}; a {10} left in
				// the text would pass unnoticed.
				assertFalse(text.matches(".*\\{\\d\\}.*"), method.getName() + " left a placeholder: " + text);
			}
		}
	}

	@Test
	void formattedMessageKeepsQuotesAroundTheName() {
		assertEquals("Connecting to Integrate instance 'dev'", IntegrateMessages.connectingInstance("dev"));
	}
}
