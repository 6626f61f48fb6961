/* Stand-in for the chat client's platform: the client's "instant meeting" chat action (the plug-in only names its action id). */
package com.ibm.collaboration.realtime.meetings.actions;

public class InstantMeetingChatAction {
}
