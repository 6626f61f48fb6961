/* Stand-in for the chat client's platform: the client's notification preference page (the plug-in only names its page id). */
package com.ibm.collaboration.realtime.alertmanager.notifications.preferences;

public class NotificationsPreferences {
}
