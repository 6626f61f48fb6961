package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.addon.FileEmbeddable;

import java.util.List;

/**
 * Sends the files and folders embedded in a chat window's send area to the chat's partners. It is
 * provided by another plug-in through the ServiceHub, under this interface's name.
 */
public interface SendFileService {

	/**
	 * Called once per send with every file embeddable of the send area, in send area order.
	 */
	public void sendFiles(ChatWindowHandler handler, List<FileEmbeddable> files);

}
