// Stand-in for the IDE's io.toro.coder.ui browser editor: shows its input's page of an Integrate
// instance in an SWT Browser, signed in with the session id that getSessionId gives (fetched in the
// background; an empty one adds none to the URL).
package io.toro.coder.ui.browser;

import java.util.Optional;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.integrate.core.IntegrateApiFactory;

public abstract class AbstractCoderBrowserEditor extends EditorPart {
	private Browser browser;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof CoderBrowserEditorInput)) {
			throw new PartInitException("Not a page of an Integrate instance: " + input.getName());
		}
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
	}

	protected CoderBrowserEditorInput getBrowserInput() {
		return (CoderBrowserEditorInput) getEditorInput();
	}

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new FillLayout());
		createBrowser(parent);
		String home = getBrowserInput().getHomeUrl();
		Job.create("Opening " + home, monitor -> {
			String sessionId = getSessionId(monitor);
			String url = sessionId == null || sessionId.isEmpty() ? home : home + "?session=" + sessionId;
			browser.getDisplay().asyncExec(() -> {
				if (!browser.isDisposed()) {
					browser.setUrl(url);
				}
			});
			return Status.OK_STATUS;
		}).schedule();
	}

	protected void createBrowser(Composite parent) {
		browser = new Browser(parent, SWT.NONE);
	}

	public Browser getBrowser() {
		return browser;
	}

	public Optional<IntegrateApiFactory> getApiFactory() {
		IntegrateInstanceManager manager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
		return manager == null ? Optional.empty() : manager.getApiFactory(getBrowserInput().getInstance());
	}

	/** The session of the instance's active user. */
	protected String getSessionId(IProgressMonitor monitor) {
		return getApiFactory().map(factory -> factory.getSessionApi().getSession().id()).orElse("");
	}

	@Override
	public void setFocus() {
		if (browser != null) {
			browser.setFocus();
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
}
