package com.ibm.collaboration.realtime.tableextension;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.ui.tableextension.TableCellSelectionListener;

import org.eclipse.swt.widgets.Event;

public abstract class NwayTableCellSelectionListener
extends TableCellSelectionListener {
	
	/**
	 * The setter casts, so a handler that is not an ImChatWindowHandler throws ClassCastException.
	 * Null is accepted.
	 */
	private ImChatWindowHandler windowHandler;
	
	/**
	 * The table column whose cells this listener handles. An extension gives it relative to its
	 * own first column; the participant list shifts it once to the table column and then sets
	 * reindexed.
	 */
	private int columnIndex;
	private boolean reindexed = false;
	
	public int getColumnIndex() {
		return columnIndex;
	}
	
	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}
	
	public boolean isReindexed() {
		return reindexed;
	}
	
	public void setReindexed(boolean reindexed) {
		this.reindexed = reindexed;
	}
	
	public ChatWindowHandler getChatWindowHandler() {
		return windowHandler;
	}
	
	public abstract void handleEvent(Event event);
	
	public void setChatWindowHandler(ChatWindowHandler windowHandler) {
		this.windowHandler = (ImChatWindowHandler) windowHandler;
	}
	
	protected ImChatWindowHandler getChatWindowHandlerInternal() {
		return windowHandler;
	}
}
