/* Stand-in for the chat client's platform: the client's image cache, loading images from a bundle's files. */
package com.ibm.collaboration.realtime.ui.util;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Images are looked up in the bundle of the plug-in object or bundle id given (the client's own
 * bundle when none or an unknown id is given), by a path relative to the bundle root. Images are
 * created once per bundle and path and live as long as the display; callers must not dispose
 * them. A missing file gives JFace's missing image from getImage and null from
 * getImageDescriptor.
 */
public class ImageCache {

	public static final String GEAR_BUTTON_IMG = "images/ST_Gear_Button.png"; //$NON-NLS-1$
	public static final String SEND_BUTTON_BG_IMG = "images/ST_Send_Button_Bg.png"; //$NON-NLS-1$
	public static final String SEND_BUTTON_BG_OFF_IMG = "images/ST_Send_Button_Bg_Off.png"; //$NON-NLS-1$
	public static final String SEND_BUTTON_CORNER_LEFT_IMG = "images/ST_Send_Button_Corner_Left.png"; //$NON-NLS-1$
	public static final String SEND_BUTTON_CORNER_OFF_LEFT_IMG = "images/ST_Send_Button_Corner_Off_Left.png"; //$NON-NLS-1$
	public static final String SEND_BUTTON_CORNER_RIGHT_IMG = "images/ST_Send_Button_Corner_Right.png"; //$NON-NLS-1$
	public static final String SEND_BUTTON_CORNER_OFF_RIGHT_IMG = "images/ST_Send_Button_Corner_Off_Right.png"; //$NON-NLS-1$

	private static ImageRegistry registry;

	/**
	 * The bundle-relative path of one of the image constants above.
	 */
	public static String getPathOfImage(String image) {
		return image;
	}

	public static Image getImage(Object plugin, String path) {
		return getImage(plugin.getClass(), FrameworkUtil.getBundle(plugin.getClass()), path);
	}

	public static Image getImage(String bundleId, String path) {
		return getImage(ImageCache.class, bundleFor(bundleId), path);
	}

	/**
	 * An image of the client's own bundle.
	 */
	public static Image getImage(String path) {
		return getImage(ImageCache.class, FrameworkUtil.getBundle(ImageCache.class), path);
	}

	public static ImageDescriptor getImageDescriptor(Object plugin, String path) {
		URL url = find(plugin.getClass(), FrameworkUtil.getBundle(plugin.getClass()), path);
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}

	public static ImageDescriptor getImageDescriptor(String bundleId, String path) {
		URL url = find(ImageCache.class, bundleFor(bundleId), path);
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}

	/**
	 * A file: URL of the image, for use in HTML and CSS; the path itself when there is no such
	 * file.
	 */
	public static String getImageUrl(Object plugin, String path) {
		URL url = find(plugin.getClass(), FrameworkUtil.getBundle(plugin.getClass()), path);
		if (url == null) {
			return path;
		}
		try {
			return FileLocator.toFileURL(url).toExternalForm();
		} catch (IOException e) {
			return url.toExternalForm();
		}
	}

	private static synchronized Image getImage(Class<?> owner, Bundle bundle, String path) {
		if (registry == null) {
			registry = new ImageRegistry(Display.getDefault());
		}
		String key = (bundle == null ? owner.getName() : bundle.getSymbolicName()) + ':' + path;
		Image image = registry.get(key);
		if (image == null) {
			URL url = find(owner, bundle, path);
			registry.put(key, url == null ? ImageDescriptor.getMissingImageDescriptor() : ImageDescriptor.createFromURL(url));
			image = registry.get(key);
		}
		return image;
	}

	private static Bundle bundleFor(String bundleId) {
		Bundle bundle = bundleId == null ? null : Platform.getBundle(bundleId);
		return bundle != null ? bundle : FrameworkUtil.getBundle(ImageCache.class);
	}

	private static URL find(Class<?> owner, Bundle bundle, String path) {
		if (path == null) {
			return null;
		}
		if (bundle != null) {
			return FileLocator.find(bundle, new Path(path), null);
		}
		// outside OSGi: the class path of the owner
		String name = path.startsWith("/") ? path.substring(1) : path; //$NON-NLS-1$
		return owner.getClassLoader() == null ? null : owner.getClassLoader().getResource(name);
	}
}
