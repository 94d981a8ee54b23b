// Stand-in for the IDE's io.toro.coder.core Togglable: a listener proxy that can be muted.
package io.toro.coder.core.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public final class Togglable<T> {
	private final T listener;
	private volatile boolean toggle = true;

	private Togglable(Class<T> type, T target) {
		this.listener = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						// equals is the proxy's identity, so a listener list finds the proxy it was given
						return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
					}
					if (!toggle) {
						return null;
					}
					try {
						return method.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
	}

	public static <T> Togglable<T> create(Class<T> type, T target) {
		return new Togglable<>(type, target);
	}

	public T getListener() {
		return listener;
	}

	/** false mutes the listener: calls to it are dropped until it is set back to true. */
	public void setToggle(boolean toggle) {
		this.toggle = toggle;
	}
}
