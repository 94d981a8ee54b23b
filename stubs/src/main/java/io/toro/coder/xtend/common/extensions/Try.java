// Stand-in for the IDE's Xtend try-with-resources helpers.
package io.toro.coder.xtend.common.extensions;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

public final class Try {
	private Try() {
	}

	/** Applies the function to the resource, then closes it. */
	public static <C extends AutoCloseable, R> R tryWith(C resource, Function1<? super C, ? extends R> function) {
		try (C closeable = resource) {
			return function.apply(closeable);
		} catch (Exception e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	public static <C extends AutoCloseable> void tryWith(C resource, Procedure1<? super C> procedure) {
		tryWith(resource, (C c) -> {
			procedure.apply(c);
			return null;
		});
	}
}
