package com.ibm.collaboration.realtime.tableextension;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.ui.tableextension.TableLabelProvider;

import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.graphics.Image;

public abstract class NwayTableLabelProvider
extends TableLabelProvider {
	
	/**
	 * The setter casts, so any other ChatWindowHandler type throws ClassCastException. Null is
	 * accepted.
	 */
	private ImChatWindowHandler windowHandler;
	
	/**
	 * The column index is relative to the extension's first column.
	 */
	public abstract Image getColumnImage(Object element, int columnIndex);
	
	public abstract String getColumnText(Object element, int columnIndex);
	
	/**
	 * Null leaves the participant list's own tooltip.
	 */
	public String getColumnToolTipText(Object element, int columnIndex) {
		return null;
	}
	
	/**
	 * The accessible role of the cell, a label unless a subclass says otherwise.
	 */
	public int getRole(Object element, int columnIndex) {
		return ACC.ROLE_LABEL;
	}
	
	/**
	 * A global provider is also asked for the images and tooltips of the list's own columns,
	 * with the table column index.
	 */
	public boolean isGlobal() {
		return false;
	}
	
	/**
	 * Called when the extension is removed from the list; releases nothing here.
	 */
	public void dispose() {
	}
	
	public ChatWindowHandler getChatWindowHandler() {
		return windowHandler;
	}
	
	public void setChatWindowHandler(ChatWindowHandler windowHandler) {
		this.windowHandler = (ImChatWindowHandler) windowHandler;
	}
	
	protected ImChatWindowHandler getChatWindowHandlerInternal() {
		return windowHandler;
	}
}
