/*
 * Marker checked exception, thrown when syncing already yields an installed license.
 */
package io.toro.coder.integrate.ui.embedded.license;

class LicenseAlreadyInstalledException extends Exception {
}
