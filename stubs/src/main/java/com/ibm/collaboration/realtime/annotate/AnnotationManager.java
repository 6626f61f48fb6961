/* Stand-in for the chat client's platform: the annotation support of a chat text control. */
package com.ibm.collaboration.realtime.annotate;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;

/**
 * One manager per StyledText. It draws the images of the control's ImageStyleRanges; text is not
 * annotated automatically here.
 */
public class AnnotationManager {

	private static final Map<StyledText, AnnotationManager> managers = new WeakHashMap<StyledText, AnnotationManager>();

	private boolean isKeepStyle;

	private AnnotationManager(StyledText text) {
		text.addPaintObjectListener(this::paintObject);
	}

	public static synchronized AnnotationManager getAnnotationManager(StyledText text) {
		AnnotationManager manager = managers.get(text);
		if (manager == null) {
			manager = new AnnotationManager(text);
			managers.put(text, manager);
		}
		return manager;
	}

	private void paintObject(PaintObjectEvent event) {
		if (event.style instanceof ImageStyleRange) {
			Image image = ((ImageStyleRange) event.style).image;
			if (image != null && !image.isDisposed()) {
				int y = event.y + event.ascent - event.style.metrics.ascent;
				event.gc.drawImage(image, event.x, y);
			}
		}
	}

	/**
	 * Whether the style typed before a link carries on after it.
	 */
	public boolean getIsKeepStyle() {
		return isKeepStyle;
	}

	public void setIsKeepStyle(boolean keepStyle) {
		isKeepStyle = keepStyle;
	}

	public void setRichTextEnabled(boolean enabled) {
	}

	public void enableModify() {
	}
}
