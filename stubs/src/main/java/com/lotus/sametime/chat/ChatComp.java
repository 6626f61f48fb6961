/* Stand-in for the chat client's platform: only what the chat window plug-in calls. */
package com.lotus.sametime.chat;

public class ChatComp {
}
