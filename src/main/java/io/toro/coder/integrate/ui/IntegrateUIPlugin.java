package io.toro.coder.integrate.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the io.toro.coder.integrate.ui plug-in. Its dialog settings keep the sizes and
 * choices of the plug-in's dialogs.
 */
public class IntegrateUIPlugin extends AbstractUIPlugin {
	private static IntegrateUIPlugin instance;

	public static IntegrateUIPlugin getInstance() {
		return instance;
	}

	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	@Override
	public void stop(final BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}
}
