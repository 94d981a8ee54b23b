// Stand-in for the marketplace client's item of the marketplace: what it is, who made it, what it needs.
package io.toro.marketplace.core.market;

import java.net.URI;
import java.util.List;

public final class MarketItem {
	public enum Type {
		INTEGRATE_PACKAGE("Integrate Package"), API_SCHEMA("API Schema"), SCRIPT("Script"), UNRECOGNIZED("Unrecognized");

		private final String friendlyName;

		Type(String friendlyName) {
			this.friendlyName = friendlyName;
		}

		public String getFriendlyName() {
			return friendlyName;
		}
	}

	private final String name;
	private final Type type;
	private final String version;
	private final String author;
	private final String description;
	private final Long publishDate;
	private final URI iconUrl;
	private final List<MarketItem> dependencies;

	public MarketItem(String name, Type type, String version, String author, String description, Long publishDate,
			URI iconUrl, List<MarketItem> dependencies) {
		this.name = name;
		this.type = type;
		this.version = version;
		this.author = author;
		this.description = description;
		this.publishDate = publishDate;
		this.iconUrl = iconUrl;
		this.dependencies = dependencies;
	}

	public String name() {
		return name;
	}

	public Type type() {
		return type;
	}

	public String version() {
		return version;
	}

	public String author() {
		return author;
	}

	public String description() {
		return description;
	}

	/** Epoch milliseconds, or null. */
	public Long publishDate() {
		return publishDate;
	}

	public URI iconUrl() {
		return iconUrl;
	}

	public List<MarketItem> dependencies() {
		return dependencies;
	}
}
