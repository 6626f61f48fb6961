package com.ibm.collaboration.realtime.chatwindow;

import java.beans.PropertyChangeListener;

/**
 * Listener that receives transfer status updates.
 *
 */
public interface TransferListener extends PropertyChangeListener {
}
