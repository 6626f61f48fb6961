package com.ibm.collaboration.realtime.chatwindow;

import org.eclipse.swt.graphics.Point;

/**
 * Single-method contract; callers take the returned Point as the view size.
 */
public interface NwayViewResizer {
	/**
	 * Returns the preferred dimensions of the resized view.
	 */
	public Point getPreferredSize();
}
