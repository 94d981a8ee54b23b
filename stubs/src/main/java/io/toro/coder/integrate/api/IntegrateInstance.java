// Stand-in for the IDE's io.toro.coder.integrate.api instance bean: a registered Integrate instance.
package io.toro.coder.integrate.api;

import java.util.Objects;

public class IntegrateInstance {
	private String name;
	private String address;
	private boolean secured;
	private boolean connected;
	private boolean autoReconnect;
	private boolean embedded;

	public IntegrateInstance() {
	}

	/** address is "host:port" (or a full URL); secured picks https over http. */
	public IntegrateInstance(String name, String address, boolean secured) {
		this.name = name;
		this.address = address;
		this.secured = secured;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isSecured() {
		return secured;
	}

	public void setSecured(boolean secured) {
		this.secured = secured;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean isAutoReconnect() {
		return autoReconnect;
	}

	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	/** The embedded local server's instance is the one named "local". */
	public boolean isEmbedded() {
		return embedded || "local".equals(name);
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IntegrateInstance && Objects.equals(name, ((IntegrateInstance) obj).name)
				&& Objects.equals(address, ((IntegrateInstance) obj).address);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, address);
	}

	@Override
	public String toString() {
		return name + " (" + address + ")";
	}
}
