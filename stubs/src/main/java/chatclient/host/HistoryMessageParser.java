/* The client stand-in's chat history message parser, contributed to the host extension point
 * "com.ibm.collaboration.realtime.rtcadapter.chatHistoryMsgParser": turns the text of a message from the server's
 * history into the HTML the transcript shows. The ledger keeps texts as they were sent: rich text is HTML (it starts
 * with a tag) and is kept; plain text is escaped, its line breaks made breaks. */
package chatclient.host;

import com.ibm.collaboration.realtime.rtcadapter.chathistory.ChatHistoryMessageParser;

public class HistoryMessageParser implements ChatHistoryMessageParser {

	@Override
	public String parseChatHistoryMessage(String message) {
		if (message == null || message.startsWith("<")) //$NON-NLS-1$
			return null;
		return message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "<br />").replace("\n", "<br />"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
	}
}
