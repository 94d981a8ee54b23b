// Stand-in for the IDE's io.toro.coder.ui input of a browser editor: a page of an Integrate instance.
package io.toro.coder.ui.browser;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

import io.toro.coder.integrate.api.IntegrateInstance;

public abstract class CoderBrowserEditorInput implements IEditorInput {
	protected IntegrateInstance instance;
	private final String homeUrl;

	protected CoderBrowserEditorInput(IntegrateInstance instance, String homeUrl) {
		this.instance = instance;
		this.homeUrl = homeUrl;
	}

	public IntegrateInstance getInstance() {
		return instance;
	}

	/** The page the editor opens. */
	public String getHomeUrl() {
		return homeUrl;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return instance.getName();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return homeUrl;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}
}
