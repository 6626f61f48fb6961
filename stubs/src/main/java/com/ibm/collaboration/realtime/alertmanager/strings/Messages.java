/* Stand-in for the chat client's platform: the alert manager's user interface strings. */
package com.ibm.collaboration.realtime.alertmanager.strings;

public class Messages {
	public static String notification_preferences_tab2_table_item1 = "One-to-one chats"; //$NON-NLS-1$
	public static String notification_preferences_tab2_table_item2 = "Invitations to group chats"; //$NON-NLS-1$

	public static String notification_preferences_tab2_label6a = "Show an icon in the system tray when a chat starts"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label6b = "Show an icon in the system tray when a response arrives"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label7 = "Bring the window to the front when an invitation arrives"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label7a = "Bring the group chat to the front when a response arrives"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label8 = "Flash the window when an invitation arrives"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label8a = "Flash the group chat when a response arrives"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label14 = "Play a sound when an invitation arrives"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label14a = "Play a sound when a group chat response arrives"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label15 = "Bring the chat window to the front when a chat starts"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label15a = "Bring the chat window to the front when a response arrives"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label16 = "Flash the chat window when a chat starts"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label16a = "Flash the chat window when a response arrives"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label17 = "Play a sound when a chat starts"; //$NON-NLS-1$
	public static String notification_preferences_tab2_label17a = "Play a sound when a response arrives"; //$NON-NLS-1$

	public static String notification_preferences_sound_file = "Sound file:"; //$NON-NLS-1$
	public static String notification_preferences_browse = "Browse..."; //$NON-NLS-1$
}
