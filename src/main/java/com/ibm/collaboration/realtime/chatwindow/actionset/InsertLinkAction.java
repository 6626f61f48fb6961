/*
 * Opens an insert-link dialog with the selected text filled in as its name. It targets the chat's
 * send area when a chat handler exists, and otherwise a standalone StyledText.
 */
package com.ibm.collaboration.realtime.chatwindow.actionset;

import com.ibm.collaboration.realtime.annotate.ui.InsertLinkDialog;
import com.ibm.collaboration.realtime.chat.actions.RichTextAction;

public class InsertLinkAction extends RichTextAction
{
	
	public void run()
	{
		if (getChatWindowHandler() != null)
		{
			String text = getChatWindowHandlerInternal().getSendArea().getSelectionText();
			InsertLinkDialog dlg = new InsertLinkDialog(getChatWindowHandlerInternal().getSendArea());
			if(!getChatWindowHandlerInternal().isRichTextEnabled())
			{
				// Without rich text, the name field is disabled but is still filled with the
				// selection.
				dlg.setNameEnabled(false);
			}
			dlg.setName(text);
			dlg.open();
		}
		else if (getStyledText() != null)
		{
			String text = getStyledText().getSelectionText();
			InsertLinkDialog dlg = new InsertLinkDialog(getStyledText());
			dlg.setName(text);
			dlg.open();
		}
	}
}
