/*
 * Serves as a base for table label providers that need the chat window handler. The setter stores
 * it as an ImChatWindowHandler, and subclasses read it back with that type.
 */
package com.ibm.collaboration.realtime.tableextension;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.ui.tableextension.TableLabelProvider;

public abstract class NwayTableLabelProvider
extends TableLabelProvider {
	
	private ImChatWindowHandler windowHandler;
	
	public ChatWindowHandler getChatWindowHandler() {
		return windowHandler;
	}
	
	public void setChatWindowHandler(ChatWindowHandler windowHandler) {
		// Any handler of another type throws a ClassCastException on this cast.
		this.windowHandler = (ImChatWindowHandler) windowHandler;
	}
	
	protected ImChatWindowHandler getChatWindowHandlerInternal() {
		return windowHandler;
	}
}
