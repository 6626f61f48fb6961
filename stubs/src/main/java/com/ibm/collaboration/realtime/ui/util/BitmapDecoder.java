/* Stand-in for the chat client's platform: decoding of pasted bitmap data. */
package com.ibm.collaboration.realtime.ui.util;

import java.io.InputStream;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class BitmapDecoder {

	/**
	 * A new image the caller must dispose, or null when the data is no image SWT can read.
	 */
	public static Image loadbitmap(Display display, InputStream in) {
		try {
			return new Image(display, new ImageData(in));
		} catch (SWTException e) {
			return null;
		}
	}
}
