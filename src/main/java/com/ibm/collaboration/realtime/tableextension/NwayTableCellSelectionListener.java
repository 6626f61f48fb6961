/*
 * Serves as a base for table cell selection listeners that need the chat window handler.
 * Subclasses implement handleEvent and read the stored handler through
 * getChatWindowHandlerInternal.
 */
package com.ibm.collaboration.realtime.tableextension;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.ui.tableextension.TableCellSelectionListener;

import org.eclipse.swt.widgets.Event;

public abstract class NwayTableCellSelectionListener
extends TableCellSelectionListener {
	
	private ImChatWindowHandler windowHandler;
	
	public ChatWindowHandler getChatWindowHandler() {
		return windowHandler;
	}
	
	public abstract void handleEvent(Event event);
	
	public void setChatWindowHandler(ChatWindowHandler windowHandler) {
		// The cast means a handler that is not an ImChatWindowHandler fails here with a
		// ClassCastException.
		this.windowHandler = (ImChatWindowHandler) windowHandler;
	}
	
	/**
	 * Gives subclasses the narrower type without a cast; returns null until the setter has run.
	 */
	protected ImChatWindowHandler getChatWindowHandlerInternal() {
		return windowHandler;
	}
}
