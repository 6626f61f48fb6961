/* Stand-in for the chat client's platform: the codes of the events on the client's event bus. */
package com.ibm.collaboration.realtime.magiccarpet;

/**
 * Names as the plug-in spells them. Each code string is distinct.
 */
public class MessageEventConstants {
	public static final MessageEventCode ConversationRemove = new MessageEventCode("/im/conversation/remove"); //$NON-NLS-1$
	public static final MessageEventCode ConversationReset = new MessageEventCode("/im/conversation/reset"); //$NON-NLS-1$
	public static final MessageEventCode ConversationScroll = new MessageEventCode("/im/conversation/scroll"); //$NON-NLS-1$
	public static final MessageEventCode ConversationsLoading = new MessageEventCode("/im/conversations/loading"); //$NON-NLS-1$
	public static final MessageEventCode ConversationsSorted = new MessageEventCode("/im/conversations/sorted"); //$NON-NLS-1$
	public static final MessageEventCode ConversationSync = new MessageEventCode("/im/conversation/sync"); //$NON-NLS-1$
	public static final MessageEventCode debugCachedMeetings = new MessageEventCode("/debug/cachedMeetings"); //$NON-NLS-1$
	public static final MessageEventCode ImChatWindowCloseWarning = new MessageEventCode("/im/chatwindow/closeWarning"); //$NON-NLS-1$
	public static final MessageEventCode ImChatWindowEventResponse = new MessageEventCode("/im/chatwindow/eventResponse"); //$NON-NLS-1$
	public static final MessageEventCode ImChatWindowFlashWindow = new MessageEventCode("/im/chatwindow/flashWindow"); //$NON-NLS-1$
	public static final MessageEventCode ImChatWindowForceFocus = new MessageEventCode("/im/chatwindow/forceFocus"); //$NON-NLS-1$
	public static final MessageEventCode ImConnected = new MessageEventCode("/im/connected"); //$NON-NLS-1$
	public static final MessageEventCode ImDisconnected = new MessageEventCode("/im/disconnected"); //$NON-NLS-1$
	public static final MessageEventCode ImLedgerCreated = new MessageEventCode("/im/ledgerCreated"); //$NON-NLS-1$
	public static final MessageEventCode ImOfflineMsgQuery = new MessageEventCode("/im/offline/msgQuery"); //$NON-NLS-1$
	public static final MessageEventCode ImOfflineMsgViewerOpen = new MessageEventCode("/im/offline/msgViewerOpen"); //$NON-NLS-1$
	public static final MessageEventCode ImOfflineTextReceived = new MessageEventCode("/im/offline/textReceived"); //$NON-NLS-1$
	public static final MessageEventCode ImOfflineTextSend = new MessageEventCode("/im/offline/textSend"); //$NON-NLS-1$
	public static final MessageEventCode ImOfflineTextSendFailed = new MessageEventCode("/im/offline/textSendFailed"); //$NON-NLS-1$
	public static final MessageEventCode ImTextConnectionClose = new MessageEventCode("/im/textConnectionClose"); //$NON-NLS-1$
	public static final MessageEventCode ImTextConnectionClosed = new MessageEventCode("/im/textConnectionClosed"); //$NON-NLS-1$
	public static final MessageEventCode ImTextConnectionJoinFailed = new MessageEventCode("/im/textConnectionJoinFailed"); //$NON-NLS-1$
	public static final MessageEventCode ImTextConnectionOpen = new MessageEventCode("/im/textConnectionOpen"); //$NON-NLS-1$
	public static final MessageEventCode ImTextConnectionOpenFailed = new MessageEventCode("/im/textConnectionOpenFailed"); //$NON-NLS-1$
	public static final MessageEventCode ImTextConnectionOpenSuccess = new MessageEventCode("/im/textConnectionOpenSuccess"); //$NON-NLS-1$
	public static final MessageEventCode ImTextReceived = new MessageEventCode("/im/textReceived"); //$NON-NLS-1$
	public static final MessageEventCode ImTextSend = new MessageEventCode("/im/textSend"); //$NON-NLS-1$
	public static final MessageEventCode ImTextSendFailed = new MessageEventCode("/im/textSendFailed"); //$NON-NLS-1$
	public static final MessageEventCode ImTextSent = new MessageEventCode("/im/textSent"); //$NON-NLS-1$
	public static final MessageEventCode ImTextTyping = new MessageEventCode("/im/textTyping"); //$NON-NLS-1$
	public static final MessageEventCode ImTextTypingRequest = new MessageEventCode("/im/textTypingRequest"); //$NON-NLS-1$
	public static final MessageEventCode ImWindowClosed = new MessageEventCode("/im/windowClosed"); //$NON-NLS-1$
	public static final MessageEventCode ImWindowOpened = new MessageEventCode("/im/windowOpened"); //$NON-NLS-1$
	public static final MessageEventCode LiveTextPrefUpdate = new MessageEventCode("/im/liveTextPrefUpdate"); //$NON-NLS-1$
	public static final MessageEventCode ManagedCommunityConfigsRestart = new MessageEventCode("/community/managedConfigsRestart"); //$NON-NLS-1$
	public static final MessageEventCode ManyToMantTextSent = new MessageEventCode("/im/nway/textSent"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyCreate = new MessageEventCode("/im/nway/create"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyCreateFailed = new MessageEventCode("/im/nway/createFailed"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyCreateSuccess = new MessageEventCode("/im/nway/createSuccess"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyInvite = new MessageEventCode("/im/nway/invite"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyInviteAccept = new MessageEventCode("/im/nway/inviteAccept"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyInviteDecline = new MessageEventCode("/im/nway/inviteDecline"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyInviteDeclined = new MessageEventCode("/im/nway/inviteDeclined"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyInviteOthers = new MessageEventCode("/im/nway/inviteOthers"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyJoinFailed = new MessageEventCode("/im/nway/joinFailed"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyLeave = new MessageEventCode("/im/nway/leave"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyTextConnectionClosed = new MessageEventCode("/im/nway/textConnectionClosed"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyTextReceived = new MessageEventCode("/im/nway/textReceived"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyTextSend = new MessageEventCode("/im/nway/textSend"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyTranscriptReceived = new MessageEventCode("/im/nway/transcriptReceived"); //$NON-NLS-1$
	public static final MessageEventCode ManyToManyUserEnterExit = new MessageEventCode("/im/nway/userEnterExit"); //$NON-NLS-1$
	public static final MessageEventCode OfflineImClose = new MessageEventCode("/im/offline/close"); //$NON-NLS-1$
	public static final MessageEventCode OfflineImClosed = new MessageEventCode("/im/offline/closed"); //$NON-NLS-1$
	public static final MessageEventCode OfflineImOpen = new MessageEventCode("/im/offline/open"); //$NON-NLS-1$
	public static final MessageEventCode OfflineImOpenFailed = new MessageEventCode("/im/offline/openFailed"); //$NON-NLS-1$
	public static final MessageEventCode OfflineImOpenSuccess = new MessageEventCode("/im/offline/openSuccess"); //$NON-NLS-1$
	public static final MessageEventCode OfflineIMOpenTimeOut = new MessageEventCode("/im/offline/openTimeOut"); //$NON-NLS-1$
	public static final MessageEventCode PartnerStatusUpdate = new MessageEventCode("/im/partnerStatusUpdate"); //$NON-NLS-1$
	public static final MessageEventCode PolicyChanged = new MessageEventCode("/policy/changed"); //$NON-NLS-1$
	public static final MessageEventCode ResetUser = new MessageEventCode("/app/resetUser"); //$NON-NLS-1$
}
