// Stand-in for the IDE's io.toro.coder.ui plug-in, and the activator of the stubs bundle: it keeps the
// shared images (blank placeholders) and colours, and starts the host's and the server's stand-ins.
package io.toro.coder.ui;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import standin.StandIn;

public class CoderUIPlugin extends AbstractUIPlugin {
	private static CoderUIPlugin instance;
	private static ImageRegistry images;
	private static ColorRegistry colors;

	public static CoderUIPlugin getInstance() {
		return instance;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
		StandIn.start(context, getStateLocation().toFile().toPath());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		StandIn.stop();
		instance = null;
		super.stop(context);
	}

	private static synchronized ImageRegistry images() {
		if (images == null) {
			images = new ImageRegistry(Display.getDefault());
		}
		return images;
	}

	/** A blank 16x16 placeholder (a framed square, so that tool items can be found) for every key. */
	public static ImageDescriptor getImageDescriptor(String key) {
		ImageRegistry registry = images();
		if (registry.getDescriptor(key) == null) {
			ImageData data = new ImageData(16, 16, 2,
					new PaletteData(new RGB(255, 255, 255), new RGB(110, 110, 110), new RGB(225, 225, 225)));
			for (int x = 2; x < 14; x++) {
				for (int y = 2; y < 14; y++) {
					data.setPixel(x, y, x == 2 || y == 2 || x == 13 || y == 13 ? 1 : 2);
				}
			}
			data.transparentPixel = 0;
			registry.put(key, ImageDescriptor.createFromImageDataProvider(zoom -> data));
		}
		return registry.getDescriptor(key);
	}

	public static Image getImage(String key) {
		getImageDescriptor(key);
		return images().get(key);
	}

	public static Image toImage(String key) {
		return getImage(key);
	}

	public static synchronized Color getColor(String key) {
		if (colors == null) {
			colors = new ColorRegistry(Display.getDefault());
			colors.put("CODER_COLOR_COMMENT", new RGB(63, 127, 95));
			colors.put("CODER_COLOR_EXPRESSION", new RGB(100, 70, 0));
			colors.put("CODER_COLOR_KEYWORD", new RGB(127, 0, 85));
			colors.put("CODER_COLOR_NUMBER", new RGB(125, 125, 0));
			colors.put("CODER_COLOR_STRING", new RGB(42, 0, 255));
			colors.put("COLOR_TORO_LIGHT_GREEN", new RGB(60, 150, 60));
			colors.put("COLOR_TORO_LIGHT_MUSTARD", new RGB(190, 140, 0));
			colors.put("COLOR_TORO_LIGHT_RED", new RGB(210, 60, 60));
		}
		return colors.get(key);
	}
}
