/*
 * Gives the chat window's log message texts as static string fields, which are loaded once from a
 * properties bundle when the class is first used. Each public static String field is filled by
 * NLS.initializeMessages with the bundle entry whose key matches the field's name exactly. Callers
 * read a field directly, often passing it to NLS.bind to fill in numbered placeholders. The class
 * has only static members, and its private constructor stops it from being instantiated.
 */
package com.ibm.collaboration.realtime.chatwindow.strings;

import org.eclipse.osgi.util.NLS;

public class LogMessages extends NLS {
	/**
	 * Base name of the properties bundle, which resolves to logmessages.properties in this
	 * package, plus locale-specific variants such as logmessages_de.properties that NLS picks for
	 * the current locale.
	 */
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.chatwindow.strings.logmessages"; //$NON-NLS-1$
	
	/**
	 * The fields must stay public, static and non-final, because NLS assigns them by reflection.
	 * If a field is renamed without also renaming its key in the properties file, NLS leaves a
	 * "missing message" placeholder text in it, which is logged instead of the intended message.
	 */
	public static String err_cannotGetChatController;
	public static String warn_failed_to_play_sound;
	public static String info_ImChatActionDescriptor_0;
	public static String ImChatController_0;
	public static String ImChatController_1;
	public static String ImChatController_2;
	public static String ImChatController_3;
	public static String ImChatController_6;
	public static String ImChatController_7;
	public static String ImChatController_8;
	public static String ImChatController_9;
	public static String ImChatPlugin_48;
	public static String ImChatPlugin_49;
	public static String ImChatPlugin_50;
	public static String ImChatWindowHandler_1;
	public static String info_ImChatWindowHandler_10;
	public static String ImChatWindowHandler_11;
	public static String ImChatWindowHandler_12;
	public static String ImChatWindowHandler_13;
	public static String ImChatWindowHandler_14;
	public static String ImChatWindowHandler_15;
	public static String ImChatWindowHandler_2;
	public static String ImChatWindowHandler_3;
	public static String ImChatWindowHandler_4;
	public static String ImChatWindowHandler_5;
	public static String info_ImChatWindowHandler_6;
	public static String ImChatWindowHandler_7;
	public static String ImChatWindowHandler_8;
	public static String ImChatWindowHandler_9;
	public static String info_initializeCommand;
	public static String info_launchableProgramIs;
	public static String info_no_policy_found;
	public static String info_NwayParticipantList_22;
	public static String info_policy_received;
	public static String info_tryingToFindLaunch;
	public static String ImChatWindowHandler_20;
	public static String warn_nwayTranscriptSizeLimitExceeded;
	public static String warn_nwayTranscriptLineLimitExceeded;
	public static String sendingNwayTranscript;
	public static String nwayTranscriptUnderLineLimit;
	public static String stripSendHarmfulTag;
	public static String encodeReceiveHarmfulTag;
	public static String NwayrichTextEnabled;
	public static String FirstNwayRichTextDisabledPerson;
	public static String err_initChatWindow;
	public static String MultiFTEnabled;
	public static String NwayFTEnabled;
	public static String info_switchToOfflineChatMode;
	public static String info_switchToOnlineChatMode;
	public static String showOfflineChatAlert;
	public static String hideOfflineChatAlert;
	public static String offlineMsgCheckPrivacySetting;
	public static String sendOfflineMsgText;
	public static String setOfflineMsgFlag;
	public static String warn_cannotReceiveOfflineMessage;
	public static String open_offline_message_viewer;
	public static String refresh_offline_message_viewer;
	public static String close_offline_message_viewer;
	public static String received_message_event;
	public static String send_offline_message_query;
	public static String received_offline_messages;
	public static String prompt_user_to_refresh_offline_msg_viewer;
	public static String refresh_offline_msg_viewer_without_prompt;
	public static String is_auto_save_chat_history;
	public static String saving_offline_msg_to_chat_history;
	public static String reply_offline_msg_with_content;
	public static String reply_offline_msg_online_chat;
	public static String reply_offline_msg_offline_chat;
	public static String append_text_into_typing_area;
	public static String replace_empty_title_of_nwaychat;
	public static String using_defaultTitle_for_nwaychat;
	public static String info_showJoinFailedWarning;
	public static String info_reconnectCount;
	public static String info_chatHandlerIsNull;
	public static String info_scheduleReconnectJob;
	public static String info_alreadyShowWarning;
	public static String info_autoConnected;
	public static String loadOfflineMessageParser;
	public static String info_exceptionCreateOfflineMsgParser;
	public static String createOfflineMsgServiceHandler;
	public static String postOfflineMsgToSvcHandler;
	public static String ignoreImOfflineTextSend;
	public static String debugSendOfflineMsg;
	public static String debugSendOfflineMsgWithText;
	public static String callSvcHandlerCreateOfflineIM;
	public static String ignoreOfflineImOpen;
	public static String callSvcHandlerCloseOfflineIM;
	public static String ignoreOfflineImClose;
	public static String callSvcHandlerQueryOfflineMsg;
	public static String ignoreOfflineMsgQueryRequest;
	public static String initializeOfflineMsgService;
	public static String sendOfflineMessage;
	public static String openOfflineMsgChannel;
	public static String openOfflineIMChannel;
	public static String closeOfflineMsgChannel;
	public static String receiveOfflineMessageFromServer;
	public static String err_queryOfflineMessageFailed;
	public static String err_openOfflineMsgImTimeout;
	public static String warn_dataReceivedByOfflineIM;
	public static String closeIMChannel;
	public static String reopenImChannel;
	public static String offlineChannelClosedByCL;
	public static String willNotReopenOfflineIm;
	public static String invalidSkipReopenOfflineImErrorCode;
	public static String offlineMsgImOpenSuccess;
	public static String warn_openOfflineMsgImFail;
	/**
	 * Fields with no key in the bundle and keys with no field are both reported by NLS rather than
	 * failing. Adding a message therefore means adding a field here and a matching key in the
	 * bundle.
	 */
	public static String receiveOfflineMsgServerResponse;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, LogMessages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private LogMessages() {
	}
}
