/*
 * Builds HTML fragments for a chat transcript by filling HTML templates with NLS.bind positional
 * arguments. The templates sit in the public static String fields, which NLS.initializeMessages
 * fills from the transcript resource bundle when the class loads. Separate entry points serve the
 * classic/bubble row layout, the messenger layout and the retro layout, plus a system-style row
 * and an expansion marker. The row builders also emit a date separator alone when every message
 * field is empty but a date is given. appendTimeStamp picks the timestamp template from the
 * default HTML job type. The templates and the tooltip preference are read once, in the static
 * initializer, so later preference changes are not seen here.
 */
package com.ibm.collaboration.realtime.chatwindow.template;

import com.ibm.collaboration.realtime.chat.bubble.AbstractHTMLJob;
import com.ibm.collaboration.realtime.chat.bubble.HTMLJobFactory;
import com.ibm.collaboration.realtime.chatwindow.CreateHTMLJob;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.conversation.Conversation;
import com.ibm.collaboration.realtime.chatwindow.reaction.ChatReactionManager;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.ui.RtcMessages;
import com.ibm.icu.text.DateFormat;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;

public class TranscriptWriter extends RtcMessages {
	/**
	 * The logger is named after Conversation rather than this class, so the FINEST traces below
	 * follow the Conversation logger's level settings.
	 */
	private static final Logger logger = Logger.getLogger(Conversation.class.getName());


	/**
	 * NLS.initializeMessages fills each of these fields from the bundle key with the same name, so
	 * renaming a field changes which key it reads.
	 */
	public static String startRow;
	public static String grayStartRow;
	public static String systemMsg;
	public static String contSender;
	public static String sender;
	public static String message;
	public static String timestamp;
	public static String timestampother;
	public static String endRow;
	public static String nametitle;
	public static String datestamp;
	public static String endLine;
	public static String textStartRow;
	public static String grayTextStartRow;
	public static String textCont;
	public static String userName;
	public static String expansion;
	public static String expansion2;
	public static String accEnabled;
	public static String messengeruserchatbubble;
	public static String messengerotherchatbubble;
	public static String retrotrsylespeechwrapper;
	public static String retrotrsylechatboxtriangleright;
	public static String retrotrsylechatboxtrianglerightWithReaction;
	public static String retrotrsylechatboxname;
	public static String retrotrsylechatboxtimestamp;
	public static String retrotrsylechatboxtimestampother;
	public static String retrotrsylechatboxdatestampother;
	public static String retrotrsylechatboxdatestamp;
	public static String retrotrsylechatboxtriangleleft;
	public static String retrotrsylechatboxtriangleleftWithReaction;
	public static String textContmessenger;
	public static String timestampsystemmessage;
	public static String cssforreactions;
	public static String cssforemojicontainer;
	public static String cssforreactedparticipants;
	public static String csstodisplayreactedemoji;
	public static String csstodisplayreactedparticipnats;
	public static String cssforbizcardImage;
	public static String cssforOnline;
	public static String cssforAway;
	public static String cssforDND;
	public static String cssforInAMeeting;

	private final static String REACTION_HOVER_TOOLTIP_PLACEHOLDER = "REACTION_HOVER_TOOLTIP_PLACEHOLDER";
	private final static String REACTION_MAIN_CONTENT = "REACTION_MAIN_CONTENT";
	/**
	 * Defaults to true but is overwritten by the static initializer with the showChatTooltips
	 * preference; when false, every builder passes an empty title.
	 */
	private static boolean showTooltips = true;

	static {
		NLS.initializeMessages("com.ibm.collaboration.realtime.chatwindow.template.transcript", TranscriptWriter.class);
		// ImChatPlugin.getDefault() must already be available when this class is first touched,
		// because the preference is read during class initialization.
		showTooltips	= ImChatPlugin.getDefault().getPrefAsBoolean("showChatTooltips");
	}

	/**
	 * Builds one complete row in a single pass: the start row, then the timestamp, then either the
	 * system message or a sender header followed by the message body, then endRow. A sender
	 * flagged as continuous gets the shorter contSender header, unless accEnabled forces the full
	 * header.
	 */
	public static String getMessage(String username,
                                    String latestDisplayname,
                                    String messageText,
                                    boolean own,
                                    String time,
                                    boolean system,
                                    boolean sameSenderContinuous, String messageCssId, boolean useOriginalDirection, boolean gray) {
		StringBuilder html = new StringBuilder();

		String start = "";

		// A {0} in startRow marks a username slot. With a username it is bound to the escaped name
		// and an empty second argument; with a null username the unbound template is appended, so
		// the placeholder text itself stays in the output.
		if(startRow.indexOf("{0}") > -1) {
			if(username!=null) {
				start = NLS.bind(gray?grayStartRow:startRow, new String[]{AbstractHTMLJob.escapeText(username), ""});
			} else {
				start = gray?grayStartRow:startRow;
			}
			html.append(start);
		} else {
			html.append(startRow);
		}

		appendTimeStamp(own, time, html, system);

		if(system) {
			html.append(NLS.bind(systemMsg, messageText));
		} else {

			// Text direction defaults to ltr. With useOriginalDirection it follows the window's
			// default orientation; otherwise it switches to rtl when the message markup contains
			// class="right". This branch calls indexOf on messageText, so non-system messages need
			// non-null text.
			String dir = " dir=\"ltr\" ";//$NON-NLS-1$
			if(useOriginalDirection) {
				if (Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
					dir = " dir=\"rtl\" ";//$NON-NLS-1$
				}
			} else {
				if(messageText.indexOf("class=\"right\"")>-1) {
					dir = " dir=\"rtl\" ";//$NON-NLS-1$
				}
			}

			// The tooltip title binds the escaped username and the time string; it is an empty
			// string when tooltips are off.
			String title = showTooltips?NLS.bind(nametitle, new String[]{CreateHTMLJob.escapeText(username), time}):"";

			// accEnabled is itself a bundle string parsed as a boolean. Only "true", in any letter
			// case, counts, and then even a continuous sender gets the full sender header.
			if (!Boolean.parseBoolean(accEnabled) && sameSenderContinuous) {
				// An explicit CSS id wins; otherwise own and other continuation rows get
				// myselfCont or otherCont.
				String messageCssIdResolved = ( messageCssId != null ) ? messageCssId : ( own ? "myselfCont" : "otherCont" );

				html.append(NLS.bind(contSender, new String[]{messageCssIdResolved, title, dir}));
			} else {
				String messageCssIdResolved = ( messageCssId != null ) ? messageCssId : ( own ? "myself" : "other" );

				html.append(NLS.bind(sender, new String[]{messageCssIdResolved, title, AbstractHTMLJob.escapeText(latestDisplayname), dir}));
			}
			// The message text is bound into the template as-is, without escaping, so it has to be
			// HTML already.
			html.append(NLS.bind(message, messageText));
		}
		html.append(endRow);
		return html.toString();
	}

	/**
	 * Splits a message into an optional name header row and a separate text row that carries the
	 * epoch-millisecond timestamp. Empty text is padded so the row still renders.
	 */
	public static String getMessage(String username,
                                    String latestDisplayname,
                                    String messageText,
                                    boolean own,
                                    String time,
                                    boolean system,
                                    boolean sameSenderContinuous,
                                    String messageCssId,
                                    boolean useOriginalDirection,
                                    Person person,
                                    Date timeMillis,
                                    boolean gray) {

		boolean wrapLine = ImChatPlugin.getWrapLine();
		StringBuilder html = new StringBuilder();

		// For Date Stamp
		if( !((username != null) || (latestDisplayname != null) || (messageText != null) || own || (time != null) || system || sameSenderContinuous) && (timeMillis != null) ) {
			html.append(NLS.bind(datestamp, (DateFormat.getDateInstance().format(timeMillis))));
			return html.toString();
		}

        // Epoch milliseconds as a decimal string, for example a Date of 1000 ms gives "1000"; it
        // is empty when no date is supplied, and it fills the second argument of the row
        // templates.
        String sTimeMillis = (timeMillis !=null)?(Long.toString(timeMillis.getTime())):"";
		String title = showTooltips?NLS.bind(nametitle, new String[]{AbstractHTMLJob.escapeText(username), time}):"";
		String dir = " dir=\"ltr\" ";//$NON-NLS-1$
		if(useOriginalDirection) {
			if (Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
				dir = " dir=\"rtl\" ";//$NON-NLS-1$
			}
		} else {
			if(messageText != null && messageText.indexOf("class=\"right\"")>-1) {
				dir = " dir=\"rtl\" ";//$NON-NLS-1$
			}
		}

		// The name header is written only for a known username, and only when accessibility is on
		// or the sender changed.
		if((username!=null)&&(Boolean.parseBoolean(accEnabled) || !sameSenderContinuous)) {
			String start = "";

			if(startRow.indexOf("{0}") > -1) {
                // This local variable shadows the static nametitle template. It prefers the
                // Person's name over the raw username for the start-row slot.
                String nametitle = (person != null)?person.getName():username;
				start = NLS.bind(gray?grayStartRow:startRow, new String[]{AbstractHTMLJob.escapeText(nametitle), sTimeMillis});
				html.append(start);
			} else {
				html.append(gray?grayStartRow:startRow);
			}

			String messageCssIdResolved = ( messageCssId != null ) ? messageCssId : ( own ? "myself" : "other" );

			html.append(NLS.bind(userName, new String[]{messageCssIdResolved, title, dir,AbstractHTMLJob.escapeText(latestDisplayname)}));

			// With line wrapping on, a float-clearing div plus an extra closing div replaces the
			// endLine template.
			if(wrapLine) {
				html.append("<div style=\"clear:both;\"></div></div>");
			} else {
				html.append(endLine);
			}

		}

		// Null or empty text becomes a non-breaking-space span so the text row is never blank.
		if(messageText == null || messageText.isEmpty()) {
			messageText = "<span style=\"myself\">&#160;</span>";
		}

		if(system) {
			html.append(NLS.bind(systemMsg, messageText));
		} else {
			// In this layout the timestamp comes after the text-row opener and before the body,
			// unlike the messenger layout, which appends it after the body.
			html.append(NLS.bind(gray?grayTextStartRow:textStartRow, new String[]{sTimeMillis}));

			appendTimeStamp(own, time, html, system);

			html.append(NLS.bind(textCont, new String[]{"message", title, dir, messageText}));

			if(wrapLine) {
				html.append("<div style=\"clear:both\"></div>");
			}
			html.append(endRow);
		}

		return html.toString();
	}

	/**
	 * Appends the timestamp for the default HTML job type. CLASSIC and BUBBLE always use the
	 * timestamp template. MESSENGER uses timestampsystemmessage for system rows, timestamp for own
	 * rows and timestampother for others. Any other job type appends nothing.
	 */
	private static void appendTimeStamp(boolean own, String time, StringBuilder html, boolean system) {
		switch(HTMLJobFactory.getDefaultJobType()) {
		case CLASSIC:
			html.append(NLS.bind(timestamp, time));
			break;
		case MESSENGER:
			if(system) {
				html.append(NLS.bind(timestampsystemmessage, time));
			} else {
				if (own) {
					html.append(NLS.bind(timestamp, time));
				} else {
					html.append(NLS.bind(timestampother, time));
				}
			}
			break;
		case BUBBLE:
			html.append(NLS.bind(timestamp, time));
			break;
		}
	}

	/**
	 * With a gray background it emits only the gray expansion2 piece. Otherwise it emits three
	 * pieces in an order flipped by focus: focused gives expansion, line, gray; unfocused gives
	 * gray, line, expansion.
	 */
	public static String getExpansion(boolean isFocused, boolean backgroundGray) {
		StringBuilder html = new StringBuilder();
		if(backgroundGray) {
			html.append(NLS.bind(expansion2, new String[]{"expansion", "grayBackground"}));
		} else{
			if (isFocused) {
				html.append(NLS.bind(expansion, new String[]{"expansion"}));
				html.append(NLS.bind(expansion, new String[]{"line"}));
				html.append(NLS.bind(expansion2, new String[]{"expansion", "grayBackground"}));
			} else {
				html.append(NLS.bind(expansion2, new String[]{"expansion", "grayBackground"}));
				html.append(NLS.bind(expansion, new String[]{"line"}));
				html.append(NLS.bind(expansion, new String[]{"expansion"}));
			}
		}
		return html.toString();
	}

	/**
	 * Builds a system-style row tagged with an extra CSS class. Every "messageBlock" in startRow
	 * becomes "messageBlock <id>", for example an id of err gives "messageBlock err", and the
	 * username attribute text is stripped before binding. Both replacements are plain text
	 * matches, so they only act when startRow contains exactly those substrings.
	 */
	public static String getMessage(String messageCssId, String messageText, String time, Date timeMillis) {
		StringBuilder html = new StringBuilder();
		String startRow1= startRow.replace("messageBlock","messageBlock "+messageCssId);
		String startRow2= startRow1.replace("username=\"{0}\"","");
        String sTimeMillis = (timeMillis !=null)?(Long.toString(timeMillis.getTime())):"";

		html.append(NLS.bind(startRow2, new String[]{"", sTimeMillis}));
		html.append(NLS.bind(timestamp, time));
		html.append(NLS.bind(systemMsg, messageText));
		html.append(endRow);
		return html.toString();
	}

	/**
	 * Wraps content in the own or other messenger bubble span. For a continuous sender the
	 * ownMessage flag decides instead of own. System messages yield an empty buffer.
	 */
	public static StringBuffer getMessangerSpecificStyle(boolean own, String content, boolean system, boolean sameSenderContinuous, boolean ownMessage, Date timeMillis) {
        String sTimeMillis = (timeMillis !=null)?(Long.toString(timeMillis.getTime())):"";
		StringBuffer html = new StringBuffer();
		boolean myMsg = own;
		if(sameSenderContinuous) {
			myMsg = ownMessage;
		}
		if(system) {
		} else {
			if(myMsg) {
				html.append(NLS.bind(messengeruserchatbubble, new String[]{sTimeMillis}));
				html.append(content);
				html.append("</span>");
			} else {
				html.append(NLS.bind(messengerotherchatbubble, new String[]{sTimeMillis}));
				html.append(content);
				html.append("</span>");
			}
		}
		return html;
	}

	/**
	 * Messenger layout: an optional name header, the message body through textContmessenger, then
	 * the timestamp, a clearing div and endRow. The header appears only when
	 * usernameOverridePerFrame is set, along with the same username and accessibility conditions
	 * as the other builders.
	 */
	public static String getMessageForMessengerStyle(String username,
			String latestDisplayname, String messageText, boolean own,
			String time, boolean system,
			boolean sameSenderContinuous, String messageCssId,
			boolean useOriginalDirection, Person person, Date timeMillis,
			boolean gray, boolean firstMessageInFrame,
			boolean usernameOverridePerFrame) {
		boolean ownMessage = own;
		StringBuilder html = new StringBuilder();
		if((username==null)&&(latestDisplayname==null)
				&&(messageText==null)&&(!own)&&(time==null)&&(!system)&&(!sameSenderContinuous)
				&&(timeMillis!=null)) {
			html.append(NLS.bind(datestamp, (DateFormat.getDateInstance().format(timeMillis))));
			return html.toString();
		}
		String title = showTooltips?NLS.bind(nametitle, new String[]{AbstractHTMLJob.escapeText(username), time}):"";
		String dir = " dir=\"ltr\" ";//$NON-NLS-1$
		if(useOriginalDirection) {
			if (Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
				dir = " dir=\"rtl\" ";//$NON-NLS-1$
			}
		} else {
			// Unlike the overload above, this does not guard against null text, so a null
			// messageText on the direction path throws here.
			if(messageText.indexOf("class=\"right\"")>-1) {
				dir = " dir=\"rtl\" ";//$NON-NLS-1$
			}
		}
		if((username!=null)&&(Boolean.parseBoolean(accEnabled) || !sameSenderContinuous) && usernameOverridePerFrame) {
			String messageCssIdResolved = ( messageCssId != null ) ? messageCssId : ( own ? "myself" : "other" );

			html.append(NLS.bind(userName, new String[]{messageCssIdResolved, title, dir,AbstractHTMLJob.escapeText(latestDisplayname)}));
			// After a header, the timestamp choice follows firstMessageInFrame rather than own.
			// For example, own true with firstMessageInFrame false in MESSENGER mode picks
			// timestampother.
			ownMessage = firstMessageInFrame;
		}

		if(messageText == null || messageText.isEmpty()) {
			messageText = "<span style=\"myself\">&#160;</span>";
		}
		if(system) {
			html.append(NLS.bind(systemMsg, messageText));
		} else {

			html.append(NLS.bind(textContmessenger, new String[]{"message", title, dir, messageText}));
			appendTimeStamp(ownMessage, time, html, system);
			html.append("<div style=\"clear:both\"></div>");
			html.append(endRow);
		}
		return html.toString();
	}

	/**
	 * Retro layout: there is no name header here, and non-system rows get no timestamp from this
	 * method; the retro timestamp templates are applied in getCssSpecificStyleRetrostyle. System
	 * rows get the timestamp and then systemMsg.
	 */
	public static String getMessageForRetroStyle(String username,
                                                 String latestDisplayname,
                                                 String messageText,
                                                 boolean own,
                                                 String time,
                                                 boolean system,
                                                 boolean sameSenderContinuous,
                                                 String messageCssId,
                                                 boolean useOriginalDirection,
                                                 Person person,
                                                 Date timeMillis, boolean gray) {
		StringBuilder html = new StringBuilder();
		if((username==null)&&(latestDisplayname==null)
				&&(messageText==null)&&(!own)&&(time==null)&&(!system)&&(!sameSenderContinuous) && (timeMillis!=null)) {
			html.append(NLS.bind(datestamp, (DateFormat.getDateInstance().format(timeMillis))));
			return html.toString();
		}
		String title = showTooltips?NLS.bind(nametitle, new String[]{AbstractHTMLJob.escapeText(username), time}):"";
		String dir = " dir=\"ltr\" ";//$NON-NLS-1$
		if(useOriginalDirection) {
			if (Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
				dir = " dir=\"rtl\" ";
			}
		} else {
			if(messageText.indexOf("class=\"right\"")>-1) { //$NON-NLS-1$
				dir = " dir=\"rtl\" ";
			}
		}
		if(system) {
			appendTimeStamp(own, time, html, system);
			html.append(NLS.bind(systemMsg, messageText));
		} else {
			html.append(NLS.bind(textContmessenger, new String[]{"message", title, dir, messageText}));
			html.append("<div style=\"clear:both\"></div>");
			html.append(endRow);
		}
		return html.toString();
	}

	/**
	 * Wraps retro-style content in a speech bubble. The first message in a frame yields an empty
	 * buffer. Otherwise the triangle template depends on whether chat reactions are enabled: own
	 * messages use the right-hand triangle and others the left. Continuous senders go through
	 * handleContinuedMessage, which skips the name line.
	 */
	public static StringBuffer getCssSpecificStyleRetrostyle(boolean own,
			String content, String senderId, String senderName,
			String time, boolean system,
			Date timeMillis, boolean firstMessageInFrame,
            boolean sameSenderContinuous, String reactionsContent) {
		logger.finest("> getCssSpecificStyleRetrostyle " + " reactionsContent: " + reactionsContent);
		StringBuffer html = new StringBuffer();
        String sTimeMillis = (timeMillis !=null)?(Long.toString(timeMillis.getTime())):"";
		if(firstMessageInFrame) {
		} else {
            String tsTemplate="";
            String csTemplate="";
            String rtrsylechatboxtrianglerightLocal;
            String rtrsylechatboxtriangleleftLocal;
            if(ChatReactionManager.getDefault().isChatReactionEnabled()) {
                rtrsylechatboxtrianglerightLocal = retrotrsylechatboxtrianglerightWithReaction;
                rtrsylechatboxtriangleleftLocal = retrotrsylechatboxtriangleleftWithReaction;
            } else {
                rtrsylechatboxtrianglerightLocal = retrotrsylechatboxtriangleright;
                rtrsylechatboxtriangleleftLocal = retrotrsylechatboxtriangleleft;
			}
			if (own) {
                if (sameSenderContinuous) {
                    handleContinuedMessage(content, time, html, retrotrsylechatboxtimestamp, rtrsylechatboxtrianglerightLocal, system, retrotrsylechatboxdatestamp, timeMillis,reactionsContent);
                } else {
                    html.append(NLS.bind(retrotrsylespeechwrapper, new String[]{sTimeMillis}));
                    html.append(rtrsylechatboxtrianglerightLocal);
                    // The sender id is escaped and wrapped in literal double quotes before
                    // binding, and the display name is escaped separately.
                    html.append(NLS.bind(retrotrsylechatboxname, "\"" + AbstractHTMLJob.escapeText(senderId) + "\"", AbstractHTMLJob.escapeText(senderName)));
					html.append(content);
					html.append(NLS.bind(retrotrsylechatboxtimestamp, time));
                    html.append(reactionsContent);
					html.append("</div>");
					html.append("</div>");
				}
			} else {
                if (sameSenderContinuous) {
                    handleContinuedMessage(content, time, html, retrotrsylechatboxtimestampother,rtrsylechatboxtriangleleftLocal, system, retrotrsylechatboxdatestampother, timeMillis,reactionsContent);
                } else {
					html.append(NLS.bind(retrotrsylespeechwrapper, new String[]{sTimeMillis}));
                    html.append(rtrsylechatboxtriangleleftLocal);
                    html.append(NLS.bind(retrotrsylechatboxname, "\"" + AbstractHTMLJob.escapeText(senderId) + "\"", AbstractHTMLJob.escapeText(senderName)));
					html.append(content);
					html.append(NLS.bind(retrotrsylechatboxtimestampother, time));
                    html.append(reactionsContent);
					html.append("</div>");
					html.append("</div>");
				}
			}
		}
        // The whole generated buffer is logged at FINEST, so the trace is as long as the HTML.
        logger.log(Level.FINEST,String.format("<getCssSpecificStyleRetrostyle htmlbuffer: [%s]",html));
		return html;
	}

    /**
     * Same sequence as the full-bubble path minus the name line: wrapper, triangle, content,
     * timestamp, reactions and two closing divs. Whatever its parameter name says, the triangle
     * argument receives the right-hand variant for own messages and the left-hand one for others.
     */
    private static void handleContinuedMessage(String content, String time, StringBuffer html, String retrotrsylescontinuedchatboxtimestamp, String retrotrsylescontinuedchatboxtriangleleft, boolean system, String retrotylesystemmessagewithdatestamp, Date timeMillis, String reactionsContent) {
        logger.finest("> handleContinuedMessage: "+reactionsContent);
        String sTimeMillis = (timeMillis !=null)?(Long.toString(timeMillis.getTime())):"";
        html.append(NLS.bind(retrotrsylespeechwrapper, new String[]{sTimeMillis}));
        html.append(retrotrsylescontinuedchatboxtriangleleft);
        html.append(content);
        html.append(NLS.bind(retrotrsylescontinuedchatboxtimestamp, time));
        html.append(reactionsContent);
		html.append("</div>");
		html.append("</div>");
        logger.finest("< handleContinuedMessage: ");
    }
}
