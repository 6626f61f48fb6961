/*
 * Contract for a pop-up add-on that builds its control for a chat handler and gives its initial
 * size and name.
 */
package com.ibm.collaboration.realtime.chatwindow.addon;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;

import org.eclipse.swt.widgets.Composite;

public interface PopupAddOn {
	Composite createControl(ChatWindowHandler handler, Composite composite);	
    int getInitialSize();
    String getName();
}
