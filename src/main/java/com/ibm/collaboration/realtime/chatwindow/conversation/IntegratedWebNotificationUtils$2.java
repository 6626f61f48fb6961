package com.ibm.collaboration.realtime.chatwindow.conversation;

import com.ibm.collaboration.realtime.ui.util.window.WindowUtils;

import java.util.logging.Level;

import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * Listener to handle shell activation and closure.
 * When the window becomes active or is closed, this stops the taskbar icon from flashing.
 * This uses a field to hold a reference to the shell so that the listener can
 * remove itself when the shell is activated.
 */
class IntegratedWebNotificationUtils$2 extends ShellAdapter {   // Class: extends ShellAdapter (from SWT framework)
    // Reference to the outer IntegratedWebNotificationUtils instance for accessing utilities.
    final IntegratedWebNotificationUtils outer;
    private final WindowUtils windowUtils; // For stopping taskbar flash.
    private final Shell localShell; // Reference to the shell to which this listener is attached.

    /**
     * Constructor for the anonymous inner shell listener class.
     * @param outer The outer IntegratedWebNotificationUtils instance.
     * @param windowUtils Utility for stopping taskbar flash.
     * @param localShell The shell to attach the listener to and remove it from.
     */
    IntegratedWebNotificationUtils$2(IntegratedWebNotificationUtils outer, WindowUtils windowUtils, Shell localShell) {
        super();

        this.outer = outer;
        this.windowUtils = windowUtils;
        this.localShell = localShell;
    }

    /**
     * Called when the shell is activated.
     * This is used to stop the taskbar flash and remove this listener.
     * @param e The ShellEvent.
     */
    public void shellActivated(ShellEvent e) {
        IntegratedWebNotificationUtils.logger.log(Level.INFO, "Shell activated - stopping taskbar flash");
        // windowUtils may be null; the listener still detaches itself below either way.
        if (windowUtils != null) {
            windowUtils.notifyUser(false);
        }
        // Only activation removes the listener, so it handles just the first activation. A close
        // before any activation leaves it attached.
        localShell.removeShellListener(this);
    }

    /**
     * Called when the shell is closed.
     * This stops the taskbar icon from flashing.
     * @param e The ShellEvent.
     */
    public void shellClosed(ShellEvent e) {
        IntegratedWebNotificationUtils.logger.log(Level.INFO, "Shell closed - stopping taskbar flash");
        // Closing stops the flash but keeps the listener registered on the shell.
        if (windowUtils != null) {
            windowUtils.notifyUser(false);
        }
    }
}
