/* Stand-in for the chat client's platform: constants of the client's real-time adapter. */
package com.ibm.collaboration.realtime.rtcadapter;

import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;

public class RtcConstants {
	/** Posted when rich text is switched on or off for a chat. */
	public static final MessageEventCode ImRichTextEnabledDisabled = new MessageEventCode("/im/richTextEnabledDisabled"); //$NON-NLS-1$
}
