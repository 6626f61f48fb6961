/*
 * Provides the chat-window action for sending a file. Constructing it checks the first
 * participant's fileTransfer capability and, when that is present, opens a file dialog at once and
 * embeds the chosen file into the handler as a FileEmbeddable. run opens a dialog again and writes
 * the chosen path and size into the send area. The handler is kept both by the superclass and in
 * _chatWindowHandler, and both paths use it for the shell, the send area and embedding. The
 * tooltip and icon come from the plugin's message strings and image cache.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chatwindow.addon.FileEmbeddable;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.ui.util.ImageCache;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

public class SendFileAction extends ChatWindowAction
{
	private final ImChatWindowHandler _chatWindowHandler;
		
	public SendFileAction(ImChatWindowHandler imChatWindowHandler) 
	{
		super(imChatWindowHandler);
				
		_chatWindowHandler = imChatWindowHandler;
		
		((PersonInternal)imChatWindowHandler.getParticipants()[0]).getCapablityValue("p2pFileTransfer");
		// the peer-to-peer branch is disabled
		String capability = null;
		
		if (capability != null) { // P2P case
            MessageEvent event = new MessageEvent(MessageEventConstants.ImTextSend);
            event.setProperty("partnerUID", getChatWindowHandler().getFirstPartner().getPerson().getId());
            event.setProperty("partnerID", getChatWindowHandler().getFirstPartner().getPerson().getContactId());
            event.setProperty("connectionUID", getChatWindowHandlerInternal()._connectionUID);
            event.setProperty("conversationID", getChatWindowHandlerInternal().getConversationId());
            event.setProperty("text", ":sf"); //$NON-NLS-1$
            event.setDestinationID(getChatWindowHandlerInternal()._sourceID);
            ImChatPlugin.getDefault().getImChatController().postMessageEvent(event);
		} else {
			// Only the participant at index 0 is consulted; a null capability value means no
			// dialog opens and nothing is embedded.
			capability = ((PersonInternal)imChatWindowHandler.getParticipants()[0]).getCapablityValue("fileTransfer");
			if (capability != null) { // Community case
				FileDialog dialog = new FileDialog(_chatWindowHandler.getShell(), SWT.OPEN);
				String path = dialog.open();
				// A cancelled dialog returns null and is ignored, as is an empty path.
				if (path != null && path.length() > 0) {
					File file = new File(path);
					// The embedded object's run does nothing, and destroy clears the handler's
					// transfer object so the handler stops holding the finished transfer.
					FileEmbeddable fe = new FileEmbeddable(file) {
						@Override
						public void run() {}
						@Override
						public void destroy() {
							_chatWindowHandler.setTransferObject(null);
						}
					};
					_chatWindowHandler.embedObject(fe);
				}
			}
		}
	}
	
	boolean off = true;
	
	@Override
	public void run() {
		FileDialog dialog = new FileDialog(_chatWindowHandler.getShell(), SWT.OPEN);
		String path = dialog.open();
		if (path != null && path.length() > 0) {
			File file = new File(path);	
			// File size is in whole kilobytes by integer division, so a 2500-byte file shows as 2
			// KB and anything under 1024 bytes shows as 0 KB.
			_chatWindowHandler.getSendArea().setText(file.getAbsolutePath()+"\n"+(file.length()/1024)+" KB");
		}				
	}
	
	public String getToolTipText() {
		return Messages.send_file;
	}
	
	public ImageDescriptor getImageDescriptor()
	{
		return ImageCache.getImageDescriptor(ImChatPlugin.getDefault(), "images/ST_SendFile.png");
	}
}
