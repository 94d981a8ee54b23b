/*
 * A checked marker exception thrown by the license job when no organisation is found. It routes
 * the error handler to NoOrganizationDialog.
 */
package io.toro.coder.integrate.ui.embedded.license;

@SuppressWarnings("all")
class NoOrganizationException extends Exception {
}
