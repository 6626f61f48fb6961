/* Stand-in for the chat client's platform: the client's shared images (placeholders, status images). */
package com.ibm.collaboration.realtime.ui;

import com.ibm.collaboration.realtime.ui.util.ImageCache;

import org.eclipse.swt.graphics.Image;

public class ImageMgr {

	private static ImageMgr instance;

	public static synchronized ImageMgr getInstance() {
		if (instance == null) {
			instance = new ImageMgr();
		}
		return instance;
	}

	/**
	 * An image of the client's shared UI plug-in, path relative to its bundle root.
	 */
	public Image getImage(String path) {
		return ImageCache.getImage(UiPlugin.getDefault(), path);
	}

	/**
	 * Status images of offline people are drawn fully opaque.
	 */
	public int getDefaultBaseImgTransparencyPercent() {
		return 100;
	}
}
