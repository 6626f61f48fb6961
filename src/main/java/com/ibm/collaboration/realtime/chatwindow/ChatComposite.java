/*
 * Gives a plain SWT composite a settable ChatWindowHandler so it can act as a ChatWindowExtension;
 * the handler lives in one field and is stored and returned without checks.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.addon.ChatWindowExtension;

import org.eclipse.swt.widgets.Composite;

/**
 * Simple composite that implements the {@link ChatWindowExtension} interface
 */
class ChatComposite extends Composite implements ChatWindowExtension {

	/**
	 * Null until setChatWindowHandler is called.
	 */
	ChatWindowHandler handler;

	public ChatComposite(Composite compParent, int style) {
		super(compParent, style);
	}
	
	/**
     * {@inheritDoc}
     */
    public ChatWindowHandler getChatWindowHandler() {
    	return this.handler;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setChatWindowHandler(ChatWindowHandler chat) {
    	this.handler = chat;
    }

}
