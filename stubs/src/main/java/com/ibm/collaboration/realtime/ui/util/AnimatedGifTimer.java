/* Stand-in for the chat client's platform: the timer that animates GIF images in text controls. */
package com.ibm.collaboration.realtime.ui.util;

import java.util.TimerTask;

import org.eclipse.swt.widgets.Control;

/**
 * Nothing is animated here, so there is no task to take off the timer.
 */
public class AnimatedGifTimer {

	public static void cancelTask(Control control, TimerTask task) {
	}
}
