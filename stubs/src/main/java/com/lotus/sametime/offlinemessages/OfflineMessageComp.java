/* Stand-in for the chat client's platform: the offline message component (the plug-in names it only, to get its OfflineMessageService from an STSession). */
package com.lotus.sametime.offlinemessages;

public class OfflineMessageComp {
}
