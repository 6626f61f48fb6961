/*
 * Chat window action that is enabled only while its attached window allows rich text.
 */
package com.ibm.collaboration.realtime.chat.actions;

public class RichTextAction extends ChatWindowAction {
	
	public RichTextAction(){
		super(); 
	}
	
	/**
	 * @param style
	 */
	public RichTextAction(int style){
		super(style); 
	}
	
	/**
	 * @param text
	 * @param style
	 */
	public RichTextAction(String text, int style){
		super(text, style);
	}
	
	public boolean isEnabled() {
		// Without a handler it reports enabled, which doEnablement then narrows by capability and
		// chat type.
		if(null !=getChatWindowHandler()) {
			return getChatWindowHandlerInternal().isRichTextEnabled();
		}
		return true;
	}
}
