package org.welrano.swt;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Images of plug-ins by plug-in id and bundle-relative path, e.g. (Activator.ID,
 * "/icons/home.png"). In OSGi the file is looked up in the plug-in's bundle, outside OSGi as a
 * class path resource of the same path. A file that is not found gives the missing-image
 * descriptor.
 */
public class ImageRegistry {
	/**
	 * Direct palette for 24 bit image data with the bytes of a pixel in the order red, green, blue.
	 */
	public static final PaletteData RGB888 = new PaletteData(0xFF0000, 0x00FF00, 0x0000FF);

	private static org.eclipse.jface.resource.ImageRegistry images;

	public static ImageDescriptor getPluginImageDescriptor(String pluginId, String path) {
		URL url = find(pluginId, path);
		return url == null ? ImageDescriptor.getMissingImageDescriptor() : ImageDescriptor.createFromURL(url);
	}

	/**
	 * Images are created once per plug-in id and path and shared; they are disposed with the
	 * display, so callers must not dispose them. An image that cannot be loaded is the missing
	 * image.
	 */
	public static synchronized Image getPluginImage(String pluginId, String path) {
		if (images == null)
			images = new org.eclipse.jface.resource.ImageRegistry(Display.getDefault());
		String key = pluginId + ":" + path;
		if (images.getDescriptor(key) == null)
			images.put(key, getPluginImageDescriptor(pluginId, path));
		return images.get(key);
	}

	private static URL find(String pluginId, String path) {
		Bundle bundle = FrameworkUtil.getBundle(ImageRegistry.class) != null ? Platform.getBundle(pluginId) : null;
		return bundle != null ? FileLocator.find(bundle, new Path(path)) : ImageRegistry.class.getResource(path);
	}
}
