/*
 * Routes offline-messaging events to per-community service handlers. A login event of type 1 for a
 * community whose provider id is "Sametime" creates an OfflineMessageSvcHandler, stores it in a
 * static map keyed by community id, and registers the offlineMessage capability. Later open, send,
 * close and viewer-open events look up that map and either forward to the handler or only log.
 * Viewer opening and closing run as UI jobs, and offline-message queries run as background jobs.
 * Events whose community has no handler are still reported as handled.
 */
package com.ibm.collaboration.realtime.chat.offlinemessage;

import com.ibm.collaboration.realtime.capability.CapabilityUtil;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityServiceEvent;
import com.ibm.collaboration.realtime.im.community.CommunityStatusEvent;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.util.LogUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.progress.UIJob;

public class OfflineMessageEventHandler extends MessageEventAdapter implements CommunityListener 
{
	private static final Logger logger = Logger.getLogger(OfflineMessageEventHandler.class.getPackage().getName());
	
	private static final String SAMETIME_PROVIDER_ID = "Sametime";
	/**
	 * Shared by every instance and by the query job, which reads it from a background thread.
	 * Nothing in this class removes entries, so a handler stays mapped after it is created.
	 */
	private static final HashMap<String, OfflineMessageSvcHandler> offlineSvcHandlers = new HashMap<String, OfflineMessageSvcHandler>();
	
	public void handleCommunityLoginEvent(final CommunityLoginEvent e) {
		switch (e.getType()) {
			// Only login events of type 1 are acted on; any other type falls through to the
			// default branch and is ignored.
			case 1:
				String communityId = e.getCommunityId();
				CommunityInternal comm = CommunityUtil.getCommunity(communityId);
				// A missing community or a provider id other than "Sametime" leaves the map and
				// the capabilities untouched, so later events for that community are logged and
				// dropped.
				if (comm != null
					&& SAMETIME_PROVIDER_ID.equals(comm.getConfig().getProviderId())) {
					// A second qualifying login for the same community id replaces the earlier
					// handler with a new one.
					offlineSvcHandlers.put(communityId, new OfflineMessageSvcHandler(communityId));
					CapabilityUtil.registerCapability("offlineMessage", "true",  "com.ibm.collaboration.realtime.rtcadapter");
					if(logger.isLoggable(Level.FINE))
						logger.fine (NLS.bind(LogMessages.createOfflineMsgServiceHandler, comm.getAlias()));
				}
		    	break;
			default: break;
    }	
	}
	
	/**
	 * These three listener callbacks ignore their events, so no handler is created or removed
	 * here.
	 */
	public void handleCommunityLifecycleEvent(CommunityLifecycleEvent arg0) { }
	public void handleCommunityServiceEvent(CommunityServiceEvent arg0) { }
	public void handleCommunityStatusEvent(CommunityStatusEvent arg0) { }
	
	/** Schedules a background job that asks the community's offline
	 *  message service for pending offline messages.
	 */
	static void queryOfflineMsg(final String communityId)
	{
		// The map lookup happens when the job runs, not when it is scheduled, so a handler
		// registered in between is still used.
		Job queryOfflineMsgJob = new Job("Query Offline Message Job") {
			@Override
			protected IStatus run(IProgressMonitor monitor) 
			{
	    		if (logger.isLoggable(Level.FINER))
	    			logger.finer(NLS.bind(LogMessages.send_offline_message_query, CommunityUtil.getCommunity(communityId)));
	    		
	    		OfflineMessageSvcHandler handler = offlineSvcHandlers.get(communityId);
	    		if (handler != null) {
	    			if(logger.isLoggable(Level.FINE))
				   		logger.fine (NLS.bind(LogMessages.callSvcHandlerQueryOfflineMsg, communityId));
	    			
		   			handler.getOfflineMessageService().getOfflineMessages();
	    		}
	    		else {
	    			if (logger.isLoggable(Level.FINE))
	    			   logger.fine (NLS.bind(LogMessages.ignoreOfflineMsgQueryRequest, communityId));
	    		}
		  	
				// OK is returned whether the query was sent or ignored.
				return Status.OK_STATUS;
			}
		};
		
		queryOfflineMsgJob.schedule();
	}
	
	/**
	 * Event codes are tested in order and the first match wins. The method returns true for any of
	 * the five recognised codes, even when no handler exists, and false for everything else.
	 */
	public boolean handleMessageEvent(final MessageEvent event) 
	{
      boolean isHandled = false;     
		
		if (event.matches (MessageEventConstants.OfflineImOpen)) {
    		
			// Open and send use the "partnerID" and "communityID" property keys. A missing
			// community id gives a null key, and the lookup then finds no handler, so the request
			// is ignored.
			String partnerId = (String)event.getProperty ("partnerID");
			final String communityId = (String)event.getProperty ("communityID");
	        
    		OfflineMessageSvcHandler handler = offlineSvcHandlers.get(communityId);
    		if (handler != null) {
    			if (logger.isLoggable(Level.FINE))
    			   logger.fine (NLS.bind(LogMessages.callSvcHandlerCreateOfflineIM, communityId));
    			
    			handler.openOfflineImChannel(partnerId, (String)event.getProperty("conversationID"));
    		}
    		else {
    			if(logger.isLoggable(Level.FINE))
    			   logger.fine (NLS.bind(LogMessages.ignoreOfflineImOpen, communityId));
    		}
    
    		isHandled = true;
    	}
    	else if (event.matches(MessageEventConstants.ImOfflineTextSend)) {
    		String communityId = (String)event.getProperty("communityID");
    		OfflineMessageSvcHandler handler = offlineSvcHandlers.get(communityId);
		
    		   // The send is logged before the handler check, so dropped sends are logged too.
    		   debugOfflineMessageSend(event);
    		   
    			if (handler != null) {
    				if (logger.isLoggable(Level.FINE))
      				logger.fine (NLS.bind(LogMessages.postOfflineMsgToSvcHandler, communityId));
    				
   				handler.postOfflineMessage(event);
    			}
    			else {
    				if (logger.isLoggable(Level.FINE))
      			    logger.fine (NLS.bind(LogMessages.ignoreImOfflineTextSend, communityId));
    			}
    		
    		isHandled = true;
    	}
    	else if (event.matches(MessageEventConstants.OfflineImClose)) {
    		String communityId = (String)event.getProperty("communityID");
     		OfflineMessageSvcHandler handler = offlineSvcHandlers.get(communityId);
    		if (handler != null) {
    			if (logger.isLoggable(Level.FINE))
      				logger.fine (NLS.bind(LogMessages.callSvcHandlerCloseOfflineIM, communityId));
    			
    			handler.closeOfflineImChannel((String)event.getProperty("partnerID"));
    		}
    		else {
    			if (logger.isLoggable(Level.FINE))
      				logger.fine(NLS.bind(LogMessages.ignoreOfflineImClose, communityId));
    		}
    		
    		isHandled = true;
    	}
    	else if(event.matches(MessageEventConstants.ImOfflineMsgViewerOpen)) {
    		if (logger.isLoggable(Level.FINEST))
			  logger.finest(NLS.bind(LogMessages.received_message_event, event.getMessageEventCodeString()));
    		
    		// This event reads "communityId", which differs in case from the "communityID" key
    		// used by the other events.
    		final String communityId = (String)event.getProperty("communityId");
    		
    		/** Send a query offline message request.
    		 *  
    		 *  We always query, whether there is a viewer already or not.
    		 */
    		queryOfflineMsg(communityId);
    		
	  	 
    		// Open viewer.
    		UIJob uiJob = new UIJob("Open OfflineMsgViewer Job") {
    			@Override
    			public IStatus runInUIThread(IProgressMonitor monitor) {
    				// The query job and this UI job are scheduled independently. The viewer can
    				// therefore open before the query has run.
    				OfflineMsgUtil.getOfflineMessageViewer(communityId).doOpen();
				 
    				return Status.OK_STATUS;
    			}
    		};
    		uiJob.schedule();
    		
    		isHandled = true;
    	}
		 else if (event.matches(MessageEventConstants.ResetUser)) 
		 {
			// Close all the opened viewers.
			Collection<OfflineMsgViewer> viewerColl = OfflineMsgUtil.getViewers().values();
			// Each open viewer gets its own UI job, so viewer.close() runs on the UI thread. The
			// loop itself runs on the calling thread.
			for(final OfflineMsgViewer viewer : viewerColl) {
				UIJob uiJob = new UIJob("Close OfflineMsgViewer Job") {
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						viewer.close();
						return Status.OK_STATUS;
					}
				};
				uiJob.schedule();
			}
			
			isHandled = true;
		 }
      
      return isHandled;

	}  

	
   public boolean canBeConsumed()
   {
      // Always true.
      return true;
   }
   
   private static void debugOfflineMessageSend(MessageEvent event)
	{
		// The outer test skips reading event properties when neither the FINER log nor chat-out
		// logging is enabled.
		if (logger.isLoggable(Level.FINER) || LogUtils.logChatMessagesOut()) {			
			String partnerId = (String)event.getProperty("partnerID");
			String communityId = (String)event.getProperty("communityID");
			
         if (logger.isLoggable(Level.FINER)) {
			   String[] values = new String[] { partnerId, communityId };
            logger.finer(NLS.bind(LogMessages.debugSendOfflineMsg, values));
         }

         if (LogUtils.logChatMessagesOut()) {
			   String msg = (String)event.getProperty("text");
			   String[] values = new String[] { partnerId, communityId, msg };
			   // The message text is written only to the chat-out logger, at FINEST. The FINER log
			   // above gets just the partner and community ids.
			   LogUtils.LOGGER_CHAT_MSG_OUT.finest(NLS.bind(LogMessages.debugSendOfflineMsgWithText, values));
         }
		}
	}  
}
