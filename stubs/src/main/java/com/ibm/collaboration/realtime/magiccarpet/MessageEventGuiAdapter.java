/* Stand-in for the chat client's platform: the base of event bus listeners that handle events on the SWT display thread. */
package com.ibm.collaboration.realtime.magiccarpet;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Display;

/**
 * Each event is handed to guiHandleMessageEvent on the display thread: at once when it arrives on
 * that thread, otherwise queued with asyncExec, so events reach the handler in the order they were
 * posted and the bus never waits on the user interface (a handler may open a modal dialog).
 * Events arriving after the display is disposed are dropped.
 */
public abstract class MessageEventGuiAdapter extends MessageEventAdapter {
	private static final Logger logger = Logger.getLogger(MessageEventGuiAdapter.class.getName());

	public abstract void guiHandleMessageEvent(MessageEvent event);

	@Override
	public boolean handleMessageEvent(final MessageEvent event) {
		Display display = Display.getDefault();
		if (display.isDisposed()) {
			return false;
		}
		if (display.getThread() == Thread.currentThread()) {
			guiHandleMessageEvent(event);
		} else {
			try {
				display.asyncExec(new Runnable() {
					public void run() {
						try {
							guiHandleMessageEvent(event);
						} catch (RuntimeException e) {
							logger.log(Level.WARNING, "Event handler failed for " + event.getMessageEventCodeString(), e); //$NON-NLS-1$
						}
					}
				});
			} catch (RuntimeException e) {
				// the display went away between the check and the call
				return false;
			}
		}
		return true;
	}
}
