// Stand-in for the IDE's io.toro.coder.integrate.api user bean: a user's credentials.
package io.toro.coder.integrate.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

public class IntegrateUser {
	private String name;
	private String password;

	public IntegrateUser() {
	}

	public IntegrateUser(String name, String password) {
		this.name = name;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The Base64 "name:password" token of an HTTP Basic Authorization header. */
	public String getBasicAuth() {
		return Base64.getEncoder().encodeToString((name + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IntegrateUser && Objects.equals(name, ((IntegrateUser) obj).name)
				&& Objects.equals(password, ((IntegrateUser) obj).password);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, password);
	}

	@Override
	public String toString() {
		return name;
	}
}
