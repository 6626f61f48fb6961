/*
 * Keeps offline-message state for each community in two static maps keyed by community id:
 * grouped, sorted message lists and viewer windows. handleRefreshOfflineMsgViewer stores the
 * incoming batch, auto-saves unread data to chat history when logging is on, and then schedules a
 * UI job. That job opens or refreshes the community's viewer, first showing a dialog when a viewer
 * already existed and the server pushed unread messages. Viewers are created lazily by
 * getOfflineMessageViewer, and all viewer work runs in UIJobs.
 */
package com.ibm.collaboration.realtime.chat.offlinemessage;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowPreferences;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.progress.UIJob;

public class OfflineMsgViewerMgr {
	/**
	 * Each refresh replaces the community's list; clearMessagesByCommunity empties it in place.
	 */
	private static HashMap<String, List> allMsgs = new HashMap<String, List>();

	/**
	 * Entries are added by getOfflineMessageViewer; closeAllViewers closes viewers but leaves
	 * their entries in the map.
	 */
	private static HashMap<String, OfflineMsgViewer> viewers = new HashMap<String, OfflineMsgViewer>();

	private static final Logger logger = Logger.getLogger(OfflineMsgViewerMgr.class.getPackage().getName());

	public static void handleRefreshOfflineMsgViewer(MessageEvent msgEvent) {
		final String communityId = (String) msgEvent.getProperty("communityId");
		List offlineMessages = (List) msgEvent.getProperty("offlineMessages");
		final Boolean pushedByServer = (Boolean) msgEvent.getProperty("pushedByServer");

		boolean showOnlyUnexpiredMsg = ImChatPlugin.getDefault().getPreferenceStore().getBoolean(ChatWindowPreferences.PREF_SHOW_ONLY_UNEXPIRED_OFFLINE_MSG);

		// Grouped first and then sorted by received date; the preference decides whether expired
		// messages are dropped.
		List groupedMsgs = OfflineMsgUtil.getGroupedOfflineMsg(offlineMessages, communityId, showOnlyUnexpiredMsg);
		final List list = OfflineMsgUtil.sortMsgByReceivedDate(groupedMsgs, false);
		allMsgs.put(communityId, list);

		if (logger.isLoggable(Level.FINER)) {
            logger.finer(NLS.bind(LogMessages.received_offline_messages, new Object[] { Integer.valueOf(offlineMessages.size()), CommunityUtil.getCommunity(communityId), Integer.valueOf(list.size()), showOnlyUnexpiredMsg }));
        }

		boolean isChatLogging = OfflineMsgTranscriptUtil.isChatLogging();
		if (isChatLogging) {
			// Only the first entry's read flag decides whether anything is saved. The loop then
			// runs from last to first, so the data is saved in reverse list order.
			if (!list.isEmpty() && !((OfflineMsgData) list.get(0)).isRead()) {
				for (int i = list.size() - 1; i >= 0; i--) {
					OfflineMsgTranscriptUtil.autoSaveToChatHistory(communityId, (OfflineMsgData) list.get(i));
				}
			}
		}

		// Computed before the job is scheduled, so the viewer check reflects whether a viewer
		// existed before this event, not one the job may create.
		final boolean promptIfAlreadyOpen = !list.isEmpty() && !((OfflineMsgData) list.get(0)).isRead() && viewers.get(communityId) != null && pushedByServer.booleanValue();

		new UIJob("Refresh Offline Message Viewer Job") {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				// The prompt shows on the existing viewer's shell before the refresh, so the user
				// is told about new messages before the content changes.
				if (promptIfAlreadyOpen) {
					MessageDialog.openInformation(OfflineMsgViewerMgr.getOfflineMessageViewer(communityId).getShell(), Messages.new_msg_received_title,
					        Messages.new_msg_received_text);
					if (OfflineMsgViewerMgr.logger.isLoggable(Level.FINER)) {
                        OfflineMsgViewerMgr.logger.finer(NLS.bind(LogMessages.prompt_user_to_refresh_offline_msg_viewer, CommunityUtil.getCommunity(communityId)));
                    }
					OfflineMsgViewerMgr.getOfflineMessageViewer(communityId).refreshViewer();
				} else {
					if (OfflineMsgViewerMgr.logger.isLoggable(Level.FINER)) {
                        OfflineMsgViewerMgr.logger.finer(NLS.bind(LogMessages.refresh_offline_msg_viewer_without_prompt, CommunityUtil.getCommunity(communityId)));
                    }
					// Opened only when no viewer was registered; the getOfflineMessageViewer call
					// creates and registers it first.
					if (OfflineMsgViewerMgr.viewers.get(communityId) == null) {
                        OfflineMsgViewerMgr.getOfflineMessageViewer(communityId).doOpen();
                    }
					OfflineMsgViewerMgr.getOfflineMessageViewer(communityId).refreshViewer();
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/**
	 * Logs a warning and then, on the UI thread, shows the event's title and error text on the
	 * community viewer's shell. That call creates the viewer if needed but does not open it.
	 */
	public static void handleRefreshOfflineMsgViewerWithError(com.ibm.collaboration.realtime.magiccarpet.MessageEvent msgEvent) {
		final String communityId = (String) msgEvent.getProperty("communityId");
		final String errorMsg = (String) msgEvent.getProperty("errorMsg");
		final String title = (String) msgEvent.getProperty("title");

		if (logger.isLoggable(Level.WARNING)) {
            logger.warning(NLS.bind(LogMessages.warn_cannotReceiveOfflineMessage, CommunityUtil.getCommunity(communityId)));
        }
		new UIJob("Refresh Offline Message Viewer With Error Job") {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				MessageDialog.openInformation(OfflineMsgViewerMgr.getOfflineMessageViewer(communityId).getShell(), title, errorMsg);
				return Status.OK_STATUS;
			}
		}.schedule();
	}

	/**
	 * Posts an ImOfflineMsgQuery event carrying only the community id to the shared
	 * MessageProcessor.
	 */
	public static void sendOfflineMessageQueryRequestEvent(String communityId) {
		if (logger.isLoggable(Level.FINER)) {
            logger.finer(NLS.bind(LogMessages.send_offline_message_query, CommunityUtil.getCommunity(communityId)));
        }
		MessageEvent query = new MessageEvent(MessageEventConstants.ImOfflineMsgQuery);
		query.setProperty("communityId", communityId);
		MessageProcessor.getInstance().postMessageEvent(query);
	}

	/**
	 * Returns the stored list itself, so changes by the caller affect the cache. For an unknown
	 * community it returns a new empty list that is not stored.
	 */
	public static List getMessagesByCommunity(String communityId) {
		List list = (List) allMsgs.get(communityId);
		if (list == null) {
            list = new ArrayList();
        }
		return list;
	}

	/**
	 * Clears in place, so the same list object stays in the map and anyone holding it sees it
	 * empty.
	 */
	public static void clearMessagesByCommunity(String communityId) {
		List msgList = (List) allMsgs.get(communityId);
		if (msgList != null) {
            msgList.clear();
        }
	}

	/**
	 * Creates and registers a viewer on first request; later calls for the same id return that
	 * same instance.
	 */
	public static OfflineMsgViewer getOfflineMessageViewer(String communityId) {
		OfflineMsgViewer offlineMessageViewer = (OfflineMsgViewer) viewers.get(communityId);
		if (offlineMessageViewer == null) {
			offlineMessageViewer = new OfflineMsgViewer(communityId);
			viewers.put(communityId, offlineMessageViewer);
		}
		return offlineMessageViewer;
	}

	public static HashMap getViewers() {
		return viewers;
	}

	/**
	 * Schedules one UI job per viewer, so closing happens later on the UI thread rather than
	 * within this call.
	 */
	public static void closeAllViewers() {
		if (viewers != null) {
			for (final OfflineMsgViewer viewer : viewers.values()) {
				if (viewer != null) {
					new UIJob("Close OfflineMsgViewer Job") {
						public IStatus runInUIThread(IProgressMonitor monitor) {
							viewer.close();
							return Status.OK_STATUS;
						}
					}.schedule();
				}
			}
		}
	}
}
