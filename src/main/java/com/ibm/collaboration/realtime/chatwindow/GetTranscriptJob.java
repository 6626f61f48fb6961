/*
 * A background job that asks the chat logging service for a new transcript of the handler's
 * conversation and stores it in the transcript field. A one-to-one chat uses getNewTranscript, an
 * n-way chat uses getNewNwayTranscript, and an n-way chat room gets no transcript.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.logging.IChatLoggingService;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.chat.logging.internal.file.FileLoggingService;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * The job which grabs the transcript and puts it into a serializable object
 * for print or save to file.
 * 
 */
public class GetTranscriptJob extends Job {

	private final ImChatWindowHandler handler;
	private final boolean getNway;
	/**
	 * Stays null until run finishes, and stays null for chat rooms, so a reader must wait for the
	 * job and handle null.
	 */
	protected IChatTranscript transcript;
	
	
	/**
	 * Constructor
	 * 
	 * @param handler window handler
	 * @param getNway boolean getting NWay or not
	 */
	protected GetTranscriptJob(ImChatWindowHandler handler, boolean getNway) {
		super("Get Transcript Job"); //$NON-NLS-1$
		this.handler = handler;
		this.getNway = getNway;
	}

	protected IStatus run(IProgressMonitor monitor) {
		String buddy;
		if (!getNway) {			
			IChatLoggingService chatLoggingService = ImChatPlugin
					.getDefault().getImChatController().getChatLoggingService();
			// The file logging service gets the partner's name and any other service gets the
			// contact id; the local partner is used when the chat was started locally, otherwise
			// the first partner.
			if (chatLoggingService instanceof FileLoggingService) {
				buddy = handler.getLocallyInitiated() ? handler.getLocalPartner().getName() : handler.getFirstPartner().getName();
			} else {
				buddy = handler.getLocallyInitiated() ? handler.getLocalPartner().getContactId() : handler.getFirstPartner().getContactId();
			}
			transcript = chatLoggingService.getNewTranscript(
					handler.getCommunityId(), 
					handler.getConversationId(), 
					handler.getFirstPartner().getPerson(),
					buddy);
		} else if (handler.getMetaProperty("chatroomname") == null) {
			// not for chat rooms
			IChatLoggingService chatLoggingService = ImChatPlugin
					.getDefault().getImChatController().getChatLoggingService();
			// For n-way chats the local partner is always the buddy, named or identified the same
			// way as above.
			if (chatLoggingService instanceof FileLoggingService) {
				buddy = handler.getLocalPartner().getName();
			} else {
				buddy = handler.getLocalPartner().getContactId();
			}
			transcript = chatLoggingService.getNewNwayTranscript(
					handler.getCommunityId(), 
					handler.getConversationId(), 
					buddy,
					handler.chatDisplayName);
		}
		// OK is returned in every branch, including the chat-room case where no transcript is
		// created.
		return Status.OK_STATUS;
	}
}
