/* Stand-in for the chat client's platform: the chat component (the plug-in names it only, to get its ChatService from an STSession). */
package com.lotus.sametime.chat;

public class ChatComp {
}
