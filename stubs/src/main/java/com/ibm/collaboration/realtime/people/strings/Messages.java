/* Stand-in for the chat client's platform: the people plug-in's UI strings. */
package com.ibm.collaboration.realtime.people.strings;

public class Messages {

	public static String right_click_for = "Right-click for more options"; //$NON-NLS-1$
	public static String soAndSoIsOffline = "{0} is offline."; //$NON-NLS-1$
	public static String removeConversationNwayTitle = "Leave Chat"; //$NON-NLS-1$
	public static String removeConversationNwayMessage = "Leave this group chat? You will no longer get its messages."; //$NON-NLS-1$
	public static String removeConversationMessage = "Leave this chat?"; //$NON-NLS-1$
	public static String do_not_show_again = "Do not show this message again"; //$NON-NLS-1$
}
