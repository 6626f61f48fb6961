/*
 * Renders offline message data as HTML transcript text and writes it into chat-history
 * transcripts. getHtmlContentFromMsgData builds the body: an optional opening system line, one
 * TranscriptWriter entry per message, and a closing line when the sender is the offline message
 * service. getHtmlFromMsgData wraps that body in a header and footer for display.
 * autoSaveToChatHistory and getSelectedMsgTranscript append the body to a file transcript; in
 * auto-save mode only undelivered messages are written. Two date formats are cached in static
 * fields on first use, and getPlainTextFromHtml turns HTML back into text with a bundled XSL
 * stylesheet.
 */
package com.ibm.collaboration.realtime.chat.offlinemessage;

import com.ibm.collaboration.realtime.chat.logging.IChatLoggingService;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.chat.logging.internal.ChatLoggingPlugin;
import com.ibm.collaboration.realtime.chat.logging.internal.file.FileChatTranscript;
import com.ibm.collaboration.realtime.chat.logging.internal.file.FileLoggingService;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.template.TranscriptCss;
import com.ibm.collaboration.realtime.chatwindow.template.TranscriptWriter;
import com.ibm.collaboration.realtime.chatwindow.ui.BrowserChatTranscript;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.rtcadapter.offline.OfflineMessageWrapper;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.icu.text.DateFormat;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class OfflineMsgTranscriptUtil {
	/**
	 * Loaded once when the class initialises and inlined only into the fallback header built by
	 * getHtmlFromMsgData.
	 */
	private static String cssText = TranscriptCss.getCssContents(null);

	/**
	 * Written before every fragment that getHtmlContentFromMsgData appends, including the first.
	 */
	private static final String NEWLINE = "\r\n";

	/**
	 * Formats the batch's received date in the opening system line.
	 */
	private static DateFormat sdf1 = DateFormat.getDateInstance();

	/**
	 * Formats each message's own received time. It is read from the chat preferences on the first
	 * getHtmlContentFromMsgData call and reused afterwards.
	 */
	private static DateFormat sdf2;

	/**
	 * Formats the current date in the auto-save notice and each original send time in service
	 * notifications. Like sdf2, it is loaded lazily and then kept.
	 */
	private static DateFormat sdf3;

	private static final Logger logger = Logger.getLogger(OfflineMsgTranscriptUtil.class.getPackage().getName());

	/**
	 * Builds a full HTML document. The header and footer come from a fresh BrowserChatTranscript
	 * when they are non-empty; otherwise the code builds its own head with the inline CSS and
	 * closing tags. The body is rendered without auto-save filtering, so every message appears.
	 */
	public static String getHtmlFromMsgData(OfflineMsgData msgData) {
		StringBuffer sb = new StringBuffer();
		String header = null;
		String footer = null;

		BrowserChatTranscript transcript = new BrowserChatTranscript();
		transcript.setShowTimestamps(true);

		if (transcript.getFileHeader() != null && transcript.getFileHeader().length() > 0) {
            header = transcript.getFileHeader();
        } else {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("<html><head><style type=\"text/css\">");
            sb2.append(cssText);
            // show timestamps by css
            sb2.append(".tsDisplay { display:block }");
            sb2.append(".dsDisplay { display:block }");
            sb2.append("</style></head><body>");
            header = sb2.toString();
        }

		if (transcript.getFooter() != null && transcript.getFooter().length() > 0) {
            footer = transcript.getFooter();
        } else {
            footer = "</body></html>"; //$NON-NLS-1$
        }
		sb.append(header);
		sb.append(getHtmlContentFromMsgData(msgData, false));
		sb.append(footer);
		return sb.toString();
	}

	/**
	 * Returns the fragments joined, each one preceded by NEWLINE, or an empty string when there
	 * are no messages. With autoSaveChatHistory set, delivered messages are dropped, and the
	 * system lines are written only if at least one message was undelivered.
	 */
	public static String getHtmlContentFromMsgData(OfflineMsgData msgData, boolean autoSaveChatHistory) {
		StringBuffer sb = new StringBuffer();

		// Cached in static fields: the preference lookup happens only on the first call, and later
		// preference changes are not picked up.
		if (sdf2 == null) {
            sdf2 = ImChatPlugin.getDefault().getDateFormatFromPrefs(false, true);
        }
		if (sdf3 == null) {
            sdf3 = ImChatPlugin.getDefault().getDateFormatFromPrefs(true, true);
        }

		ArrayList nameList = new ArrayList();
		// Holds only the sender's name, shortened to fit 95 pixels in a bold font; the shortened
		// form is passed as the recipient argument of each message entry.
		ArrayList names = new ArrayList();
		names.add(msgData.getSender().getDisplayName());
		shortenDisplayName(names);

		ArrayList messages = msgData.getMessages();
		boolean hasUndeliveredMsg = false;
		// The scan runs only in auto-save mode, because otherwise every message and system line is
		// written regardless of delivery.
		if (autoSaveChatHistory) {
			for (int i = 0; i < messages.size(); i++) {
				if (!((OfflineMessageWrapper) messages.get(i)).getWasDelivered()) {
					hasUndeliveredMsg = true;
					break;
				}
			}
		}

		if (!messages.isEmpty()) {

			// format system message at the begin of chat history
			String sysMsg = null;
			String fromId = null;
			String toId = null;
			// A normal sender gets either an expiry notice (manual view) or a saved-from notice
			// naming the sender, the received date and now (auto-save). The offline message
			// service as sender gets the not-delivered notice instead.
			if (!msgData.isSenderOfflineMsgSvc()) {
				if (!autoSaveChatHistory) {
					String rcvdTime = sdf1.format(msgData.getReceivedTime());
					int days = msgData.getExpiration();
					// The expiration in days picks the phrase: 0 is today, 1 is tomorrow, -1 uses
					// the singular form bound with -1, and any other value uses the plural form
					// bound with the number, e.g. 5 gives system_msg_1_days with 5.
					if (days == 0) {
			            sysMsg = NLS.bind(Messages.system_msg_1, rcvdTime, Messages.system_msg_1_today);
			        } else if (days == 1) {
			            sysMsg = NLS.bind(Messages.system_msg_1, rcvdTime, Messages.system_msg_1_tomorrow);
			        } else if (days == -1) {
			            sysMsg = NLS.bind(Messages.system_msg_1, rcvdTime, NLS.bind(Messages.system_msg_1_day, Integer.valueOf(days)));
			        } else {
			            sysMsg = NLS.bind(Messages.system_msg_1, rcvdTime, NLS.bind(Messages.system_msg_1_days, Integer.valueOf(days)));
			        }
				} else {
					sysMsg = NLS.bind(Messages.system_msg_2, new Object[] { msgData.getSender().getDisplayName(), sdf1.format(msgData.getReceivedTime()), sdf3.format(new Date()) });
				}
			} else {
				sysMsg = Messages.system_msg_not_delivered;
			}
			// fromId and toId are still null here, so the system line carries no sender or
			// recipient.
			sysMsg = TranscriptWriter.getMessage(fromId, toId, sysMsg, false, "", true, false, null, true, false);
			// An empty branch means skip: an auto-save with everything delivered gets no opening
			// line.
			if (autoSaveChatHistory && !hasUndeliveredMsg) {
			} else {
				sb.append(NEWLINE);
				sb.append(sysMsg);
			}

			String from = msgData.getSender().getDisplayName();
			String to = (String) names.get(0);

			for (int i = 0; i < messages.size(); i++) {
				OfflineMessageWrapper wrapper = (OfflineMessageWrapper) messages.get(i);

				String msg = null;
				if (!msgData.isSenderOfflineMsgSvc()) {
					msg = wrapper.getMessage();
					// On Mac, CRLF pairs become <br/> tags; on other systems the text is passed
					// through unchanged.
					if (OSUtils.isMac()) {
                        msg = msg.replaceAll("\r\n", "<br/>");
                    }
				} else {
					String lineBreak = "\r\n";
					if (OSUtils.isMac()) {
                        lineBreak = "<br/>";
                    }
					// Service notifications get two header lines before the text: the original
					// send time in sdf3 format and the recipient's display name, each followed by
					// lineBreak.
					msg = Messages.msg_sent + " " + sdf3.format(wrapper.getOriginalMsgReceivedTime()) + lineBreak + Messages.msg_to + " "
							+ ((OfflineMessageWrapper) messages.get(i)).getRecipientDisplayName() + lineBreak + wrapper.getMessage();
				}
				// Each entry uses the sdf2-formatted time of that message, and (i > 0) is false
				// only for the first message.
				String formatedMessage = TranscriptWriter.getMessage(from, to, msg, false, sdf2.format(wrapper.getReceivedTime()), false, (i > 0),
														null, true, null, msgData.getReceivedTime(), false);
				// In auto-save mode only undelivered messages are written; delivered ones are
				// skipped.
				if (autoSaveChatHistory && wrapper.getWasDelivered()) {
				} else {
					sb.append(NEWLINE);
					sb.append(formatedMessage);
				}
			}

			// The closing line follows the same rule as the opening one: in auto-save mode it is
			// skipped when nothing was undelivered.
			if (msgData.isSenderOfflineMsgSvc()) {
				sysMsg = TranscriptWriter.getMessage(null, null, Messages.end_of_notifcation, false, "", true, false, null, true, false);
				if (autoSaveChatHistory && !hasUndeliveredMsg) {
				} else {
					sb.append(NEWLINE);
					sb.append(sysMsg);
				}
			}

		}
		return sb.toString();
	}

	/**
	 * Does nothing unless a logging service exists, is logging, is a FileLoggingService, and the
	 * data is unread. In that case it opens a new transcript for the sender through the
	 * FileLoggingService singleton, appends the filtered content, then saves and closes it.
	 */
	public static void autoSaveToChatHistory(String communityId, OfflineMsgData msgData) {
		Person sender = msgData.getSender();

		IChatLoggingService loggingService = ImChatPlugin.getDefault().getImChatController().getChatLoggingService();
		if (loggingService != null && loggingService.isLogging()) {
			if (loggingService instanceof FileLoggingService) {
				if (!msgData.isRead()) {
					FileLoggingService fileLoggingService = (FileLoggingService) loggingService;
					IChatTranscript transcript = (FileChatTranscript) FileLoggingService.getInstance().getNewTranscript(communityId, null, sender, sender.getDisplayName());

					if (logger.isLoggable(Level.FINER)) {
                        logger.finer(NLS.bind(LogMessages.saving_offline_msg_to_chat_history, transcript.getContentsFile()));
                    }

					// The transcript is handed to a new BrowserChatTranscript before any content
					// is appended; that BrowserChatTranscript object is not kept.
					new BrowserChatTranscript().setTranscript(transcript);
					transcript.append(getHtmlContentFromMsgData(msgData, true));
					// Saved before closing so the appended content is persisted.
					transcript.save();
					transcript.close();
				}
			}
		}
	}

	/**
	 * True only when a logging service exists and reports that it is logging; the result is logged
	 * at FINER.
	 */
	public static boolean isChatLogging() {
		IChatLoggingService loggingService = ImChatPlugin.getDefault().getImChatController().getChatLoggingService();
		boolean isAutoSaveChatHistory = (loggingService != null && loggingService.isLogging());

		if (logger.isLoggable(Level.FINER)) {
            logger.finer(NLS.bind(LogMessages.is_auto_save_chat_history, isAutoSaveChatHistory));
        }

		return isAutoSaveChatHistory;
	}

	/**
	 * Returns a transcript holding the unfiltered content, or null when the service is not a
	 * FileLoggingService. The transcript is not saved or closed here, so the caller must handle
	 * that.
	 */
	public static IChatTranscript getSelectedMsgTranscript(String communityId, OfflineMsgData msgData) {
		IChatTranscript transcript = null;
		Person sender = msgData.getSender();

		IChatLoggingService loggingService = ImChatPlugin.getDefault().getImChatController().getChatLoggingService(true);
		if (loggingService != null & loggingService instanceof FileLoggingService) {
			FileLoggingService fileLoggingService = (FileLoggingService) loggingService;
			transcript = (FileChatTranscript) FileLoggingService.getInstance().createTranscript(communityId, null, sender, sender.getDisplayName());
			new BrowserChatTranscript().setTranscript(transcript);
			transcript.append(getHtmlContentFromMsgData(msgData, false));
		}

		return transcript;
	}

	/**
	 * Rewrites each entry in place. The work runs through syncExec because SWT graphics calls must
	 * run on the display thread, and syncExec blocks until the loop has finished.
	 */
	private static void shortenDisplayName(final ArrayList<String> nameList) {

		Display.getDefault().syncExec(new Runnable() {

			public void run() {
				for (int i = 0; i < nameList.size(); i++) {
					String name = nameList.get(i);
					String shortName = getShortDisplayName(name);
					nameList.set(i, shortName);
				}
			}
		});
	}

	/**
	 * Measures the name in a bold system font, 12 points on Mac and 8 elsewhere, and cuts it to 95
	 * pixels with SwtUtils.cutText. A null name is returned unchanged. The font and GC are created
	 * per call and disposed before returning.
	 */
	private static String getShortDisplayName(String displayName) {
		String result = displayName;
		if (displayName != null) {
			GC gc = new GC(Display.getDefault());

			FontData fontData = Display.getDefault().getSystemFont().getFontData()[0];
			fontData.setStyle(SWT.BOLD);
			fontData.setHeight(OSUtils.isMac() ? 12 : 8);
			Font font = new Font(null, fontData);
			gc.setFont(font);

			result = SwtUtils.cutText(gc, displayName, 95);

			font.dispose();
			gc.dispose();
		}
		return result;
	}

    /**
     * Transforms the HTML with the stylesheet shipped with ChatLoggingPlugin. Any failure is only
     * logged at FINE, and whatever the writer holds is still returned, possibly an empty string.
     */
    public static String getPlainTextFromHtml(String htmlTxt) {
	    String fileName = "xslt/ChatXhtmlToTextTransform.xsl";
        String xslPath = OSUtils.getFilePath(ChatLoggingPlugin.getDefault(), fileName);
        StringReader sr = new StringReader(htmlTxt);
        StringWriter sw = new StringWriter();
        StreamSource styleSource = new StreamSource(new File(xslPath));
        StreamSource xmlSource = new StreamSource(sr);
        StreamResult result = new StreamResult(sw);

        String output = "";
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer(styleSource);
            transformer.transform(xmlSource, result);
        } catch (Throwable t) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, t.getMessage(), t.getStackTrace());
            }
        }
        output = sw.toString();

        String lineSep = System.getProperty("line.separator"); //$NON-NLS-1$
        char c = (char) 160; // &nbsp;
        // Removes a non-breaking space that sits just before a line end, e.g. "Hi" + char 160 +
        // lineSep becomes "Hi" + lineSep.
        String newOutput = output.replaceAll(c + lineSep, lineSep);

        return newOutput;
    }
}
