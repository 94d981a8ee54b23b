// Stand-in for the IDE's io.toro.coder.ui browser helper: opens a URL with the workbench's browser support.
package io.toro.coder.ui.browser;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.statushandlers.StatusManager;

import io.toro.coder.core.util.ExceptionUtil;

public final class BrowserUtil {
	private BrowserUtil() {
	}

	/** In the system's browser when external, else in a browser of the workbench. */
	public static void openUrl(String url, boolean external) {
		IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
		try {
			(external ? support.getExternalBrowser() : support.createBrowser(null)).openURL(new URL(url));
		} catch (PartInitException | MalformedURLException e) {
			StatusManager.getManager().handle(ExceptionUtil.toStatus("Cannot open " + url, e), StatusManager.SHOW | StatusManager.LOG);
		}
	}
}
