// Stand-in for the marketplace client's install options of one market item.
package io.toro.marketplace;

public interface InstallConfig {
}
