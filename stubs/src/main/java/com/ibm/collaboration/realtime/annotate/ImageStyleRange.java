/* Stand-in for the chat client's platform: an image shown in a chat text control in place of one character. */
package com.ibm.collaboration.realtime.annotate;

import java.util.TimerTask;

import org.eclipse.swt.graphics.Image;

/**
 * The image is drawn by the text control's AnnotationManager in the space the range's metrics
 * reserve.
 */
public class ImageStyleRange extends AnnotatedRange {

	public Image image;
	/** The id of the embedded object the image shows, if any. */
	public String uid;
	/** The image file the image was read from or saved to. */
	public String originalFile;
	public String alt;
	public boolean isAnnotatable = true;
	/** The animation task of an animated image, if any. */
	public TimerTask runnable;
}
