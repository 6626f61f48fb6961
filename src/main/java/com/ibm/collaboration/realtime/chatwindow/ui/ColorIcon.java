package com.ibm.collaboration.realtime.chatwindow.ui;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ColorIcon {

	private final Display display;
	private final String imageFile;
	private Color color;
	private Image newImage;

	/**
	 * The size of the image.
	 */
	private static final int ICON_SIZE = 18;
	private static final int ICON_HEIGHT = 21;
	private static final int TOP = 2;
	private static final int LEFT = 1;
	/**
	 * Creates a new image which contains the specified <code>imageFile</code>
	 * as an overlay on top of the drawn <code>color</code>.
	 */
	public ColorIcon(String imageFile) {
		this.display = Display.getDefault();
		this.color = display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
		this.imageFile = imageFile;
		newImage = createImage(imageFile, display, color);
	}

	/**
	 * Returns the image descriptor of the composite icon.
	 */
	public ImageDescriptor getImageDescriptor() {
		return ImageDescriptor.createFromImage(newImage);
	}

	/**
	 * Provide a new absolute color to composite to icon.
	 *
	 * @param color a new color to be overlayed on the image, or null to
	 * indicate that the default icon should be used without modification.
	 * @return true if the color was different and the icon was changed.
	 */
	public boolean setColor(Color color) {
		// A null color always rebuilds the image and returns true, even when the color is already
		// null.
		if (color != null) {
			if (color.equals(this.color)) {
				return false;
			}
		}
		this.color = color;
		// Descriptors obtained earlier wrap the image disposed here, so callers should fetch a new
		// one after a true return.
		newImage.dispose();
		newImage = createImage(imageFile, display, color);
		return true;
	}

	/**
	 * Release all resources
	 */
	public void dispose() {
		newImage.dispose();
	}


	/**
	 * Draws the cached image over a color bar and makes the filler color transparent.
	 */
	private static Image createImage(String fileName, Display display, Color color) {
		Image image = ImChatPlugin.getCachedImage(fileName);
		Image newImage = new Image(display, ICON_SIZE, ICON_HEIGHT); // icon blank space at the bottom for the color bar
		GC gc = new GC(newImage);
		// Filler color; any source pixel with exactly this RGB also ends up transparent.
		RGB transparent = new RGB(200, 200, 200);
		Color c = new Color(display, transparent);
		gc.setBackground(c);
		gc.fillRectangle(0, 0, ICON_SIZE, ICON_HEIGHT);
	    gc.drawImage(image, LEFT, TOP);
	    c.dispose();
	    // Pairs with getCachedImage above; the cached image is not used after this.
	    ImChatPlugin.returnCachedImage(fileName);

	    // draw the color bar
	    if (color != null) {
	    	gc.setBackground(color);
	    	gc.setForeground(display.getSystemColor(SWT.COLOR_DARK_GRAY));
	    	// Bar fill covers 15x3 pixels at (1,15); the outline adds one pixel, reaching x 16 and
	    	// y 18, inside the 18x21 icon.
	    	gc.fillRectangle(1, 15, ICON_SIZE - 3, 3);
	    	gc.drawRectangle(1, 15, ICON_SIZE - 3, 3);
	    }

	    gc.dispose();

	    ImageData data = newImage.getImageData();
	    // Only the pixel data is needed from here on; the returned image is rebuilt from it.
	    newImage.dispose();
	    data.type = SWT.IMAGE_GIF;

	    // for every pixel, turn all that match the transparent color to transparent
	    for (int ix = 0; ix < ICON_SIZE; ix++)
	    	for (int iy = 0; iy < ICON_HEIGHT; iy++) {
	    		int pv = data.getPixel(ix, iy);
	    		RGB rgb = data.palette.getRGB(pv);
	    		// Alpha 0 for filler pixels, 255 for all others.
	    		data.setAlpha(ix, iy, rgb.equals(transparent) ? 0 : 255);
	    	}
	    newImage = new Image(display, data);
		return newImage;
	}

}
