/*
 * Holds a set of text strings as public static String fields that this class's own code never
 * assigns. A static block at the end passes the bundle base name and this class object to the
 * inherited initializeMessages, the only place in this class from which the fields can get values.
 * Java runs that block once, on the first read of any field here, so callers simply read
 * Messages.someField and never call a setup method first. The class is final and its constructor
 * private, so it is used only through its static members.
 */
package com.ibm.collaboration.realtime.chatwindow.strings;

import com.ibm.collaboration.realtime.ui.RtcMessages;

/**
 * NLS-enabled Messages class.
 */
public final class Messages extends RtcMessages {
	/**
	 * Base name handed to initializeMessages in the static block. It is a dotted name that starts
	 * with this class's own package, so moving the class or renaming the package means updating
	 * this literal too. The end-of-line marker flags the literal as one not to be translated.
	 */
	private static final String BUNDLE_NAME = "com.ibm.collaboration.realtime.chatwindow.strings.messages"; //$NLS-1$


	/**
	 * Every String field below is public, static, non-final and has no initializer, because its
	 * value is set after loading by the initializeMessages call. A final field would have to be
	 * assigned inside this class, so these fields cannot be made final. This class holds no
	 * fallback text, so a field keeps whatever value that call leaves in it.
	 */
	public static String messageSendFailed;
	public static String started_with_time;
	public static String closing_this_window_will_terminate;
	public static String transcript_for;
	public static String freejam_started_by;
	public static String topic_is;
	public static String community_is;
	public static String transcript_for_ended;
	public static String partners_meeting;
	public static String partner_is_responding;
	public static String hello_name;
	public static String has_invited_you_with_message;
	public static String there_was_an_error_opening_a_chat;
	public static String there_was_an_error_opening_a_chat2;
	/**
	 * Names made of a class name and a number, such as this one, say nothing about their text. Use
	 * them exactly as written. The numbers skip values (9, then 14, 20, 23, 32), so a gap in the
	 * sequence does not mean a field is missing.
	 */
	public static String ImChatWindowHandler_9;
	public static String ImChatWindowPlugIn_15;
	public static String ImChatWindowPlugIn_63;
	public static String ImChatWindowPlugIn_85;
	
	public static String ImChatWindowHandler_14;
	public static String ImChatWindowHandler_20;	
	public static String ImChatWindowHandler_23;
	public static String ImChatWindowHandler_32;
	public static String ImChatWindowHandler_33;
	public static String ImChatWindowHandler_34;
	public static String ImChatWindowHandler_35;
	public static String ImChatWindowHandler_36;
	public static String ImChatWindowHandler_37;
	public static String ImChatWindowHandler_38;
	public static String ImChatWindowHandler_39;
	public static String ImChatWindowHandler_40;
	public static String ImChatWindowHandler_41;
	public static String ImChatWindowHandler_42;
	public static String ImChatWindowHandler_44;
	public static String ImChatWindowHandler_45;
	public static String ImChatWindowHandler_46;
	public static String ImChatWindowHandler_47;
	public static String ImChatWindowHandler_48;

	/**
	 * The field order has no effect on the values. Fields are grouped only loosely, so search by
	 * exact name rather than by position when adding or removing one.
	 */
	public static String dialog_invite_to_meeting;
	public static String file_none;
	public static String send_file;
	public static String ImChatWindowHandler_102;
	public static String ImChatWindowHandler_103;
	public static String ImChatWindowHandler_104;
	public static String ImChatWindowHandler_135;
	public static String ImChatWindowHandler_136;
	public static String ImChatWindowHandler_149;
	public static String ImChatWindowHandler_150;
	public static String ImChatWindowHandler_151;
	
	public static String chat_encrypted; // the chat is encrypted
	public static String chat_not_encrypted; // the chat is not encrypted

	/**
	 * Like the other numbered fields, these differ only by suffix. Confusing two of them would
	 * give a caller another field's text with no compile error.
	 */
	public static String ImChatWindowHandler_270;
	public static String ImChatWindowHandler_271;
	public static String ImChatWindowHandler_272;
	public static String ImChatWindowHandler_273;
	public static String ImChatWindowHandler_274;
	public static String ImChatWindowHandler_275;
	public static String ImChatWindowHandler_276;
	public static String ImChatWindowHandler_280;
	
	/**
	 * The TT-suffixed fields form one related set. Adding a field here does nothing on its own
	 * until some caller reads it.
	 */
	public static String ImChatWindowHandler_textColorTT;
	public static String ImChatWindowHandler_textBackgroundTT;
	public static String ImChatWindowHandler_returnToDefaultFontTT;
	public static String ImChatWindowHandler_reduceFontSizeTT;
	public static String ImChatWindowHandler_increaseFontSizeTT;
	public static String ImChatWindowHandler_boldTT;
	public static String ImChatWindowHandler_italicTT;
	public static String ImChatWindowHandler_underlineTT;
	public static String ImChatWindowHandler_insertEmoticonTT;
	public static String ImChatWindowHandler_checkSpellingTT;
	public static String ImChatWindowHandler_partnersNum;
	
	/**
	 * These names pair a class name with a word or a number. Any text they carry is set by the
	 * static block, not by the classes their names mention.
	 */
	public static String ImChatEventhandler_Join;
	public static String ImChatEventhandler_Decline;
	public static String ModelessYesNoDialogForInvites_1;
	public static String ModelessYesNoDialogForInvites_2;
	public static String ModelessYesNoDialogForInvites_3;
	public static String InviteOthersDialog_0;
	public static String InviteOthersDialog_2;
	public static String InviteOthersDialog_3;
	public static String InviteOthersDialog_4;
	public static String InviteOthersDialog_5;
	public static String InviteOthersDialog_6;
	public static String InviteOthersDialog_7;
	public static String InviteOthersDialog_8;
	public static String InviteOthersDialog_9;
	public static String InviteOthersDialog_10;
	public static String InviteOthersDialog_19;
	public static String InviteDialog_chat_with_existing;
	public static String InviteDialog_chat_with_new;
	public static String instant_meeting;
	
	public static String add_to_list;
	
	public static String entered_the_chat;
	public static String declined_to_join_the_chat;

	public static String left_the_chat;
	public static String file_print_preview;
	public static String file_print;
	public static String file_preferences;
	public static String edit_undo;
	public static String edit_clear_all;
	public static String edit_text_properties;
	public static String view_show;
	public static String view_show_action_bar;
	public static String view_show_tool_bar;
	public static String prefs_chat_window;
	public static String prefs_display_settings;
	public static String prefs_chat_font;
	public static String prefs_use_my_font;
	public static String prefs_show_bizcard;
	public static String prefs_sort_nway_participants;
	public static String prefs_show_emoticons;
	public static String prefs_show_timestamps;
	public static String prefs_change_font;
	public static String prefs_reset_font;
	public static String prefs_when_type_enter;
	public static String prefs_enter_send_message;
	public static String prefs_enter_insert_newline;
	public static String prefs_incoming_settings;
	public static String prefs_when_chat;
	public static String prefs_setontop;
	public static String prefs_flash_window;
	public static String prefs_show_tray_icon;
	public static String prefs_play_sound;
	public static String prefs_sound_file;
	public static String prefs_change;
	public static String prefs_show_statusupdates;
	/**
	 * These actions_status_ fields are separate from the status_ fields further down. Changing the
	 * value behind one does not change the other.
	 */
	public static String actions_setstatus;
	public static String actions_status_active;
	public static String actions_status_away;
	public static String actions_status_inmtg;
	public static String actions_status_dnd;

	public static String actions_send;
	public static String actions_send_email;
	public static String actions_send_file;
	public static String systray_message_header;
	public static String systray_message_end;
	public static String systray_message_more;
	
	public static String prefs_twentyfour_hour;
	public static String prefs_twelve_hour;
	public static String prefs_esc_closes;
	public static String prefs_chat_window_notification;
	public static String file_open_chat_history;
	public static String help_help_topics;
	
	/**
	 * The file_ and image_ size groups each have three fields. This class joins none of them, so
	 * any message built from two or more of them is put together by the caller.
	 */
	public static String file_to_big;
	public static String file_larger_than_max;
	public static String file_this_size;
	
	public static String user_left_chat;
	public static String prefs_show_userleft;
	public static String prefs_show_userleft1;
	
	public static String waitingForAccept;
	
	public static String virusScanNotAvailable;
	
	public static String participants;
	
	public static String status_away;
	public static String status_dnd;
	public static String status_in_a_mtg;
	public static String status_offline;
	public static String status_online;
	
	public static String transcript_conference;
	public static String transcript_freejam;
	public static String filesize_kb;
	
	public static String menu_file;
	public static String menu_edit;
	public static String menu_view;
	public static String menu_tools;
	public static String menu_help;
	
	public static String linkHtml;
	
	public static String sendButton;

	public static String prefs_goto_alerts;
	public static String sendLateJoinerTranscript;
	public static String whenPeopleJoin;
	
	public static String partner_is_in_mtg_title;
	public static String partner_is_in_mtg;
	
	public static String menu_help_about;
	public static String menu_help_topics;
	public static String menu_submit_feedback;
	
	public static String prefs_warn_me_partner_in_mtg;
	public static String dont_show_again;
	public static String prefs_warn_me_partner_away;
	public static String partner_is_away;
	public static String partner_is_away_title;

	public static String allowOthersToSeeTranscript;
	public static String shareChatTranscript;

	public static String partner_is_inmeeting;
	public static String partner_is_inmeeting_title;

	public static String quickFindMessageHeaderWithGateway;
	public static String quickFindMessageHeaderIntoExisting;
	public static String popup;
	
	public static String closePopup;
	public static String showPopupArea;
	
	public static String transcript;
	
	public static String UnsupportedFileTitle;
	public static String UnsupportedFile;
	
	public static String message_entered_title;
	public static String message_entered_warning;
	public static String alt_joined;
	public static String alt_not_joined;
	public static String type_your_text;
	
	public static String Orientation_LTR;
	public static String Orientation_RTL;
	public static String defaultOrientationMsg;
	public static String typingDirection;
	public static String SendAreaGroupHeader;
	
	public static String email_subject_single;
	public static String email_subject_multi;
	
	public static String SendFailureMsgTitle;
	public static String SendFailureOfflineMsg;
	public static String SendFailureDNDMsg;

	public static String useTabbedWindow;
	public static String useHorizontalTabs;
	public static String useVerticalTabs;
	public static String changesToTabs;
	public static String closeTabbedWindowWarning;
	
	public static String image_too_big;
	public static String image_larger_than_max;
	public static String image_this_size;
	
	public static String accessibilityTabDefAction;
	public static String userWrites;
	public static String userHasEnteredText;

	public static String newMessageClickToGo;

	public static String sendScreenshot;
	public static String pasteIntoChat;
	public static String checkSpellingAsIType;

	public static String prefs_warnMenNewMessageOnClose;

	public static String newMessageRecievedDialogHeader;
	public static String newMessageRecievedDialogText;
	public static String prefs_show_datestamps;

	public static String showTranscriptArea;
	public static String hideTranscriptArea;
	
	public static String saveChatsAcrossSessions;
	public static String cannotSaveChatTitle;
	public static String cannotSaveChatMessage;
	
	public static String alt_user_left;
	public static String alt_user_declined;
	
	public static String moreTabsToolTip;
	public static String moreTabsToolTipH;
	
	public static String errorPastingImage;
	public static String errorPastingImageMessage;
	
	public static String richTextMessagingDisabled;
	
	public static String ActiveParticipants;

	/**
	 * The mac and non-mac hotkey fields are separate. This class picks no platform, so choosing
	 * between them is left to the caller.
	 */
	public static String chatwindow_hotkey_paste;
	public static String chatwindow_hotkey_selectall;
	public static String chatwindow_hotkey_bold;
	public static String chatwindow_hotkey_italic;
	public static String chatwindow_hotkey_underline;
	public static String chatwindow_mac_hotkey_close;
	public static String chatwindow_mac_hotkey_minimize;

	public static String warnMessageChatLimit;
	public static String warnMessageChatLimitDoNotShow;
	public static String pref_warnMessageChatLimitDoNotShow;
	
	public static String warnCrossChatSend;
	public static String warnUninvitedPartner;
	
	public static String chatInitFailure;
	public static String nwayChatTranscriptTrimmedSystem;
	public static String nwayChatHistoryNotSent;
	public static String nwayChatHistoryTrimmed;
	
	public static String AM;
	public static String PM;
	
	public static String moreTranscriptTip;
	
	public static String noChatConnTab;
	public static String noChatConnWindow;
	public static String noChatConn;
	public static String clickRetry;
	public static String noPartnerConn;
	
	public static String folderEmbeddableExtent;
	public static String folderShowName;
	
	/**
	 * Each offline and dnd message comes in a plain form and a _noemail form. This class decides
	 * nothing, so the caller must read the matching field.
	 */
	public static String offlineMsgAlertInfo_offline;
	public static String offlineMsgAlertInfo_offline_noemail;
	public static String offlineMsgAlertInfo_dnd;
	public static String offlineMsgAlertInfo_dnd_noemail;
	
	public static String fallbackToOfflineMsgTitle;
	public static String fallbackToOfflineMsgContent;
	public static String offlineMsgPrivacyViolationTitle;
	public static String offlineMsgPrivacyViolationContent;
	public static String offlineMsgPrivacyViolationContent_noemail;
	public static String offlineMsgIncompatibleDataWarningTitle;
	public static String offlineMsgIncompatibleDataWarningContent;
	
	public static String offlineMsgViewerTitle;
	public static String sender;
	public static String expires;
	/**
	 * The singular and plural expiry fields are separate, as are the system_msg_1 variants below.
	 * No code here picks among them, so the caller must choose the field for its case.
	 */
	public static String expires_in_day;
	public static String expires_in_days;
	public static String today;
	public static String tomorrow;
	public static String yesterday;
	public static String reply;
	public static String byDate;
	public static String byPerson;
	public static String saveMessageAs;
	public static String sendMessageAs;
	public static String printMessage;
	public static String preferences;
	public static String system_msg_1;
	public static String system_msg_1_day;
	public static String system_msg_1_days;
	public static String system_msg_1_today;
	public static String system_msg_1_tomorrow;
	public static String system_msg_2;
	public static String system_msg_not_delivered;
	public static String end_of_notifcation;
	public static String st_offline_msg_service;
	public static String msg_sent;
	public static String msg_to;
	public static String refresh;
	public static String sent;
	public static String new_msg_received_title;
	public static String new_msg_received_text;
	public static String ImChatWindowHandler_105;
	public static String ImChatWindowHandler_106;
	public static String folderShowNameForSingleFile;
	public static String defaultGroupChatDisplayName;
	public static String warnCloseMultipleTab;
	
	public static String partner_is_away_send_alert;
	public static String partner_is_away_send_msg;
	public static String partner_is_away_cancel;

	public static String pref_set_notification_appearance;
	public static String settingsAndOptions;
	public static String actionListView;
	public static String actionPhotoView;
	public static String actionSortParticipants;
	public static String actionShowAllParticipants;
	public static String prefs_transcript_display_settings;
	public static String prefs_chat_tab_notes;
	public static String prefs_chat_display_option_label;
	public static String prefs_chat_transcript_label;
	public static String prefs_notify_title;
	public static String prefs_save_transcript;
	public static String prefs_notify_label;
	public static String flashIncomingMessage;
	public static String minimizeChatWindow;
	public static String keepChatWindow;
	public static String error_offlineMsgNoOpenImFound;
	public static String error_offlineMsgServiveErrorTitle;
	public static String error_offlineMsgQueryMsgFailed;
	public static String error_offlineMsgNotAllowed;
	public static String error_offlineMsgRecipientLimitExceeded;
	public static String error_offlineMsgServiceUnavailable;
	public static String error_offlineMsgServiceUnknownError;
	public static String error_offlineMsgServiceNotAvaiTitle;
	
	/**
	 * The moment fields include a momentInvalid entry next to the others. Which one applies is
	 * decided outside this class.
	 */
	public static String momentToday;
	public static String momentYesterday;
	public static String momentLastWeek;
	public static String momentOverWeekAgo;
	public static String momentInvalid;

	public static String chatBubbleDialogMessage;
	public static String chatBubbleDialogHeader;
	public static String chatBubbleLabel;
	/**
	 * BUBBLE and CLASSIC are plain String fields like the rest, not constants. They get their
	 * values from the static block like every other field.
	 */
	public static String BUBBLE;
	public static String CLASSIC;
	public static String loadingConversations;
	public static String DeleteMessageDefalutText;
	public static String RestoreMessageDefalutText;
	/**
	 * Warning trusted sites
	 */

	
	public static String url_trust_text_content1;
	/**
	 * The url_trust_text_content fields run 1, 2, 3, 5, 6, 7, 8. There is no 4, so code that
	 * builds these names from a counter would not find a field for 4.
	 */
	public static String url_trust_text_content2;

	public static String url_trust_text_content3;
	
	public static String url_trust_text_content5;
	public static String url_trust_text_content6;
	public static String url_trust_text_content7;
	public static String url_trust_text_content8;
	



	/**
	 * Private and empty, so no instance can be made outside this class. The static block below
	 * runs when the class is initialized, not when an object is built, so the fields are set even
	 * though no instance ever exists. If initializeMessages throws, class initialization fails,
	 * and every later access to any field of this class fails as well.
	 */
	private Messages() {
		// Prevent instantiation
	}
	
	static {
		// Initialize resource bundle
		Messages.initializeMessages( BUNDLE_NAME, Messages.class);
	}
}
