/*
 * Turns Sametime offline messages into per-sender, per-day OfflineMsgData groups, renders them as
 * chat-transcript HTML, and keeps the per-community message lists and viewers.
 * handleRefreshOfflineMsgViewer drives the flow: it filters and groups incoming messages, sorts
 * them newest first, stores them in allMsgs and saves unread groups to the file chat history. It
 * then schedules a UI job that opens or refreshes the community's OfflineMsgViewer. Rendering
 * passes each message text through parsers loaded once from an extension point, and uses date
 * formatters cached in static fields after first use.
 */
package com.ibm.collaboration.realtime.chat.offlinemessage;

import com.ibm.collaboration.realtime.chat.logging.IChatLoggingService;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.chat.logging.internal.ChatLoggingPlugin;
import com.ibm.collaboration.realtime.chat.logging.internal.file.FileChatTranscript;
import com.ibm.collaboration.realtime.chat.logging.internal.file.FileLoggingService;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowUtil;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.template.TranscriptWriter;
import com.ibm.collaboration.realtime.chatwindow.ui.BrowserChatTranscript;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.rtcadapter.offline.OfflineMessageParser;
import com.ibm.collaboration.realtime.servicehub.Initializable;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.collaboration.realtime.util.PlatformUtil;
import com.ibm.icu.text.DateFormat;
import com.lotus.sametime.offlinemessages.OfflineMessage;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;

public class OfflineMsgUtil {

	/**
	 * Gives the day part of the grouping key, so grouping follows calendar days in the default
	 * time zone.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	/**
	 * CRLF serves both as the separator placed before each emitted HTML line and as the sequence
	 * replaced with line breaks on macOS.
	 */
	private static final String NEWLINE = "\r\n";

	/**
	 * Grouping goes through a map keyed by sender UID, an underscore and the received day. Two
	 * messages from one sender hours apart on the same day join one group, while the same sender
	 * on two different days gives two groups. The result follows map order, so callers sort it.
	 * The same currTime is passed to every add, so all groups judge expiration against one
	 * instant.
	 */
	static List<OfflineMsgData> getGroupedOfflineMsg(
			List<? extends OfflineMessage> offlineMessages, String communityId,
			boolean filter) {

		// the current time used for the expiration checks
		Date currTime = new Date();
		if (filter) {
			offlineMessages = filterUnexpiredMsg(offlineMessages,currTime);
		}
		// Create a HashMap with OfflineMsgData for each sender per day as the
		// value and the hash key as the sender id + date.
		// OfflineMessage objects from the same sender received on the same day
		// will be
		// grouped into the same OfflineMsgData object.
		HashMap<String, OfflineMsgData> hashedData = new HashMap<String, OfflineMsgData>();
		for (OfflineMessage m : offlineMessages) {
			String key = m.getSenderUID() + "_"
					+ dateFormat.format(m.getReceivedTime());
			OfflineMsgData data = hashedData.get(key);
			if (data == null) {
				data = new OfflineMsgData();
				hashedData.put(key, data);
			}

			// put offline message
			data.add(m, communityId, currTime);
		}
		List<OfflineMsgData> list = new ArrayList<OfflineMsgData>(hashedData
				.values());
		return list;
	}

	/**
	 * Sorts the given list in place and returns that same list; isAsec true puts the oldest first,
	 * false the newest first. Groups with equal received times compare as 0 and keep their
	 * relative order.
	 */
	static List<OfflineMsgData> sortMsgByReceivedDate(
			List<OfflineMsgData> list, final boolean isAsec) {
		Collections.sort(list, new Comparator<OfflineMsgData>() {
			public int compare(OfflineMsgData o1, OfflineMsgData o2) {
				if (o1.getReceivedTime().before(o2.getReceivedTime())) {
					return isAsec ? -1 : 1;
				} else if (o1.getReceivedTime().after(o2.getReceivedTime())) {
					return isAsec ? 1 : -1;
				}
				return 0;
			}
		});
		return list;
	}
	
	/**
	 * With currTime at 12:00 the cutoff is 600000 ms earlier, 11:50. A message expiring at 11:55
	 * is kept, one expiring at 11:49 is dropped, and one expiring exactly at 11:50 is kept.
	 */
	private static List<OfflineMessage> filterUnexpiredMsg(
			List<? extends OfflineMessage> msgs,
			Date currTime) {
		List<OfflineMessage> unexpiredMsgs = new ArrayList<OfflineMessage>();
		
		for (OfflineMessage m : msgs) {
			// keep messages that expired less than 10 minutes ago
			if (!m.getExpirationDate().before(
					new Date(currTime.getTime() - (10 * 60 * 1000)))) {
				unexpiredMsgs.add(m);
			}
		}
		return unexpiredMsgs;
	}

	// cached date formatters
	private static DateFormat sdf1 = DateFormat.getDateInstance();
	/**
	 * Fetched from preferences on first use in getHtmlContentFromMsgData and kept afterwards, so
	 * later preference changes do not reach them.
	 */
	private static DateFormat sdf2;
	private static DateFormat sdf3;

	/**
	 * Wraps the viewer-mode content in the browser transcript's header and footer, falling back to
	 * a minimal page when either is null or empty.
	 */
	public static String getHtmlFromMsgData(OfflineMsgData data) {
		StringBuilder sb = new StringBuilder();

		BrowserChatTranscript transcript = new BrowserChatTranscript();
		transcript.setShowTimestamps(true);
		String header = null;
		if (transcript.getFileHeader() != null
				&& transcript.getFileHeader().length() > 0) {
			header = transcript.getFileHeader();
		} else {
			// The fallback page inlines the chat CSS and forces the tsDisplay and dsDisplay
			// classes to display as blocks.
			header = "<html><head>" + "<style type=\"text/css\">"
					+ ImChatWindowUtil.getCssContents(null)
					+ ".tsDisplay { display:block }" + ".dsDisplay { display:block }"
					+ "</style></head><body>";
		}
		sb.append(header);
		sb.append(getHtmlContentFromMsgData(data, false));
		String footer = null;
		if (transcript.getFooter() != null
				&& transcript.getFooter().length() > 0) {
			footer = transcript.getFooter();
		} else {
			footer = "</body></html>";
		}
		sb.append(footer);
		return sb.toString();
	}

	/**
	 * Builds HTML lines for one group, each preceded by CRLF. In viewer mode every message is
	 * emitted after a leading system line. In auto-save mode only undelivered messages are
	 * emitted, and the system lines appear only if at least one message is undelivered, so an
	 * all-delivered group yields an empty string. An empty group yields an empty string in both
	 * modes.
	 */
	public static String getHtmlContentFromMsgData(OfflineMsgData data,
			boolean autoSavingHistory) {
		StringBuilder sb = new StringBuilder();
		if (sdf2 == null) {
			sdf2 = ImChatPlugin.getDefault().getDateFormatFromPrefs(false, true);
		}
		if (sdf3 == null) {
			sdf3 = ImChatPlugin.getDefault().getDateFormatFromPrefs(true, true);
		}

		List<OfflineMessage> msgs = data.getMessages();
		boolean hasUndelivered = false;
		if (autoSavingHistory) { // only checks if to auto-save chat history
			for (OfflineMessage msg : msgs) {
				if (msg.getWasDelivered() == false) {
					hasUndelivered = true;
					break;
				}
			}
		}
		if (!msgs.isEmpty()) {
			String firstMsg;
			// A regular sender gets an expiration notice in viewer mode, or a notice with sender
			// name, received date and current time in auto-save mode. The offline message service
			// as sender gets the not-delivered notice instead.
			if (!data.isSenderOfflineMsgSvc()) {
			  if (!autoSavingHistory) {
  				String date = sdf1.format(data.getReceivedTime());
  				int expire = data.getExpiration();
  				if (expire == 0) {
  					firstMsg = NLS.bind(Messages.system_msg_1, date, Messages.system_msg_1_today);
  				} else if (expire == 1) {
  					firstMsg = NLS.bind(Messages.system_msg_1, date, Messages.system_msg_1_tomorrow);
  				} else if (expire == -1) {
  					firstMsg = NLS.bind(Messages.system_msg_1, date, NLS.bind(Messages.system_msg_1_day, expire));
  				} else {
  					firstMsg = NLS.bind(Messages.system_msg_1, date, NLS.bind(Messages.system_msg_1_days, expire));
  				}
  			} else {
          firstMsg = NLS.bind(Messages.system_msg_2,
              new Object[] { data.getSender().getDisplayName(),
              sdf1.format(data.getReceivedTime()), sdf3.format(new Date())});
  			}
			} else {
				firstMsg = Messages.system_msg_not_delivered;
			}
			// append the 1st system message about receiving the offline message
			firstMsg = TranscriptWriter.getMessage(null, null, firstMsg, false, "",
					true, false, null, true, false); //$NON-NLS-1$
			if (!autoSavingHistory ||
			    (autoSavingHistory && hasUndelivered)) {
				sb.append(NEWLINE).append(firstMsg);
			}
			// sender name shown in the message lines
			String senderDisplayName = data.getSender().getDisplayName();
			String shortSenderDisplayName = shortenDisplayName(senderDisplayName);
			for (int i = 0; i < msgs.size(); i++) {
				OfflineMessage msg = msgs.get(i);
				String rawMsg;
				// Reading and parsing happen under the message's monitor, and each parser receives
				// the previous parser's output in registration order.
				synchronized (msg) {
					rawMsg = msg.getMessage();
					// run the message through the registered offline message parsers
					List<OfflineMessageParser> oMsgParsers = getOfflineMessageParsers();
					for (OfflineMessageParser oMsgParser : oMsgParsers) {
						rawMsg = oMsgParser.parseOfflineMessage(rawMsg);
					}
				}
				String message = null;

				if (!data.isSenderOfflineMsgSvc()) {
					message = rawMsg;
					// On macOS, CRLF pairs in the text become HTML line breaks; other platforms
					// keep them as they are.
					if (OSUtils.isMac()) {
						message = message.replaceAll(NEWLINE, "<br/>");
					}
				} else {
					String crlf = NEWLINE;
					if (OSUtils.isMac()) {
						crlf = "<br/>";
					}
					// Service notifications are prefixed with the original send time and the
					// recipient name before the parsed text.
					message = new StringBuilder(String.valueOf(Messages.msg_sent)).append(" ")
							.append(sdf3.format(msg
									.getOriginalMsgReceivedTime()))
							.append(crlf).append(Messages.msg_to).append(" ")
							.append(msg.getRecipientDisplayName()).append(crlf)
							.append(rawMsg).toString();
				}
				String html = TranscriptWriter.getMessage(senderDisplayName,
						shortSenderDisplayName, message, false, sdf2
								.format(msg.getReceivedTime()),
						false, i > 0, null,
						true, null, data.getReceivedTime(), false);
				if (!autoSavingHistory ||
				    (autoSavingHistory && msg.getWasDelivered() == false)) {
					sb.append(NEWLINE).append(html);
				}
			}

			// Service notifications close with an end-of-notification line, emitted under the same
			// auto-save rule as the opening line.
			if (data.isSenderOfflineMsgSvc()) {
				String lastMsg = TranscriptWriter.getMessage(null, null,
						Messages.end_of_notifcation, false, "", true, false,
						null,//$NON-NLS-1$
						true, false);
				if (!autoSavingHistory ||
            (autoSavingHistory && hasUndelivered)) {
  				sb.append(NEWLINE).append(lastMsg);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Writes a group to a new chat-history transcript only when the active logging service is the
	 * file-based one, is logging, and the group is unread; otherwise it does nothing.
	 */
	public static void autoSaveToChatHistory(String selectedCommunity,
			OfflineMsgData data) {

		Person sender = data.getSender();

		IChatLoggingService ls = ImChatPlugin.getDefault()
				.getImChatController().getChatLoggingService();
		if (ls != null && ls.isLogging() && ls instanceof FileLoggingService
				&& !data.isRead()) {
			FileChatTranscript transcript = (FileChatTranscript) FileLoggingService
					.getInstance().getNewTranscript(selectedCommunity, null,
							sender, sender.getDisplayName());
			if (logger.isLoggable(Level.FINER)) {
				logger.finer(NLS.bind(LogMessages.saving_offline_msg_to_chat_history,
						transcript.getContentsFile()));
			}
			new BrowserChatTranscript().setTranscript(transcript);
			// Uses auto-save mode, so only undelivered messages reach the history; the transcript
			// is then saved and closed in that order.
			transcript.append(getHtmlContentFromMsgData(data, true));
			transcript.save();
			transcript.close();
		}
	}

	/**
	 * True when a logging service exists and reports logging, whatever its type;
	 * autoSaveToChatHistory additionally requires the file-based service.
	 */
	public static boolean isChatLogging() {
		boolean b = false;
		IChatLoggingService ls = ImChatPlugin.getDefault()
				.getImChatController().getChatLoggingService();
		if (ls != null && ls.isLogging()) {
			b = true;
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.finer(NLS.bind(LogMessages.is_auto_save_chat_history, b));
		}
		return b;
	}

	/**
	 * Builds an unsaved file transcript holding the whole group in viewer mode. Returns null when
	 * the service from getChatLoggingService(true) is absent or is not file-based.
	 */
	public static IChatTranscript getSelectedMsgTranscript(
			String selectedCommunity, OfflineMsgData data) {
		IChatTranscript transcript = null;
		Person sender = data.getSender();
		IChatLoggingService ls = ImChatPlugin.getDefault()
				.getImChatController().getChatLoggingService(true);
		if (ls != null & ls instanceof FileLoggingService) {
			FileChatTranscript fct = (FileChatTranscript) FileLoggingService
					.getInstance().createTranscript(selectedCommunity, null,
							sender, sender.getDisplayName());
			new BrowserChatTranscript().setTranscript(fct);
			fct.append(getHtmlContentFromMsgData(data, false));
			transcript = fct;
		}
		return transcript;
	}

	/**
	 * Cuts the display name to fit into 95 pixels of the bold system font.
	 * 
	 * @param displayName
	 * @return the shortened display name
	 */
	private static String shortenDisplayName(final String displayName) {
		// The one-element array carries the result out of the Runnable. syncExec blocks until the
		// Runnable has run on the display thread, which the GC needs.
		final String[] ret = { displayName };
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				GC gc = new GC(Display.getDefault());
				FontData gcFontData = Display.getDefault().getSystemFont()
						.getFontData()[0]; // Font on Displayer
				gcFontData.setStyle(SWT.BOLD);
				// The measuring font is the system font in bold at 8 points, or 12 on macOS, and
				// the name is cut to 95 pixels of it; a null name is returned unchanged.
				int size = 8;
				if (OSUtils.isMac()) {
					size = 12;
				}
				gcFontData.setHeight(size);
				Font gcFont = new Font(null, gcFontData);
				gc.setFont(gcFont);
				String shorten = ret[0];
				if (shorten != null) {
					shorten = SwtUtils.cutText(gc, shorten, 95);                            
				}
				ret[0] = shorten;
				// The font and GC are created on each call and disposed here.
				gcFont.dispose();
				gc.dispose();
			}
		});
		return ret[0];
	}

	/*
	 * Use XSL transform to get plain text from html
	 */
	public static String getPlainTextFromHtml(String htmlStr) {
		String transformFileName = OSUtils.getFilePath(ChatLoggingPlugin
				.getDefault(), "xslt/ChatXhtmlToTextTransform.xsl");
		StringReader sr = new StringReader(htmlStr);
		StringWriter sw = new StringWriter();
		try {
			// Create transformer factory
			TransformerFactory factory = TransformerFactory.newInstance();

			// Use the factory to create a transformer from the xsl file
			Transformer transformer = factory
					.newTransformer(new StreamSource(new File(
							transformFileName)));

			// Prepare the input and output
			Source source = new StreamSource(sr);
			Result result = new StreamResult(sw);

			// Apply the xsl file to the source and write the result to the
			// output
			transformer.transform(source, result);
		} catch (Throwable e) {
			// Any failure, including an unreadable stylesheet, is logged at FINE, and the writer's
			// contents so far are returned.
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, e.getMessage(), e.getStackTrace());//$NON-NLS-1$
			}
		}
		String ret = sw.toString();
		final String NEWLINE_1 = System.getProperty("line.separator");
		// Removes a no-break space that sits right before a line separator; the char and separator
		// are joined into one pattern for replaceAll.
		ret = ret.replaceAll('\u00A0' + NEWLINE_1, NEWLINE_1);		
		return ret;
	}

	private static final Logger logger = Logger.getLogger(OfflineMsgUtil.class
			.getPackage().getName());
	
	private static final String EXT_POINT = "com.ibm.collaboration.realtime.rtcadapter.offlineMsgParsers";
	
	/**
	 * Built once under the class lock, then shared and never rebuilt.
	 */
	private static ArrayList<OfflineMessageParser> offlineMsgParsers;
	
	private static synchronized List<OfflineMessageParser> getOfflineMessageParsers() {
		if (offlineMsgParsers == null) {
			offlineMsgParsers = new ArrayList<OfflineMessageParser>();
			IExtensionRegistry reg = Platform.getExtensionRegistry();
			IExtensionPoint ep = reg.getExtensionPoint(EXT_POINT);
			IExtension[] extensions = ep.getExtensions();
			for (IExtension ext : extensions) {				
				IConfigurationElement[] ces = ext.getConfigurationElements();
				for (int i = 0; i < ces.length; i++) {				
					OfflineMessageParser oMsgParser = getOfflineMessageParser(ces[i]);
					if (oMsgParser != null) {
						offlineMsgParsers.add(oMsgParser);
					}
				}
			}
		}
		return offlineMsgParsers;
	}

	/**
	 * Instantiates the class named by the parser attribute and calls init when it is
	 * Initializable. Any Throwable is logged at INFO. A creation failure returns null, which the
	 * caller skips, but if init throws, the parser already created is still returned.
	 */
	private static OfflineMessageParser getOfflineMessageParser(IConfigurationElement configElement) {
		OfflineMessageParser oMsgParser = null;
		String classname = configElement.getAttribute("parser");
		try {
			if (logger.isLoggable(Level.FINE)) {
				String namespace = configElement.getDeclaringExtension().getNamespaceIdentifier();
				logger.fine(NLS.bind(LogMessages.loadOfflineMessageParser,
						new String[] {
								classname, 
								namespace,
								PlatformUtil.getBundleStateDesc(namespace)
						} ));
			}
			oMsgParser = (OfflineMessageParser)configElement.createExecutableExtension("parser");
			if (oMsgParser instanceof Initializable) {
				((Initializable) oMsgParser).init();
			}
		} catch (Throwable ex) {
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, NLS.bind(LogMessages.info_exceptionCreateOfflineMsgParser, classname), ex);
			}
		}
		return oMsgParser;
	}
	
  /* Offline message management **********************************************/
  private static final HashMap<String, List<OfflineMsgData>> allMsgs = new HashMap<String, List<OfflineMsgData>>();
  private static final HashMap<String, OfflineMsgViewer> viewers = new HashMap<String, OfflineMsgViewer>();

  /**
   * Replaces the community's stored list, so earlier groups not present in msgs are gone. Whether
   * expired messages are dropped comes from the showOnlyUnexpiredOfflineMessage preference.
   */
  public static void handleRefreshOfflineMsgViewer(final String community,
      List<? extends OfflineMessage> msgs, final boolean onlyIfOpen) {
    final boolean removeExpiredMsg = ImChatPlugin.getDefault()
        .getPreferenceStore().getBoolean("showOnlyUnexpiredOfflineMessage");

    //group the messages by sender and day
    List<OfflineMsgData> list  = getGroupedOfflineMsg(msgs, community, removeExpiredMsg);
    //sort the list
    list = sortMsgByReceivedDate(list, false);

    allMsgs.put(community, list);

    if (logger.isLoggable(Level.FINER)) {
      logger.finer(NLS.bind(LogMessages.received_offline_messages, new Object[] {msgs.size(),
          CommunityUtil.getCommunity(community), list.size(), removeExpiredMsg}));
    }

    /**
     * auto-save offline messages to the chat history before opening the offline
     * message viewer
     */
    if (isChatLogging() && !list.isEmpty() && !list.get(0).isRead()) {
      // The list is newest first, so walking backwards saves the oldest group first. The pass runs
      // only when the newest group is unread, and autoSaveToChatHistory itself skips groups
      // already read.
      for (int k = list.size() - 1; k >= 0; k--) {
        autoSaveToChatHistory(community, list.get(k));
      }
    }
    // Computed before the job runs, so the decision reflects the viewer registry at call time;
    // getOfflineMessageViewer inside the job registers a viewer when none exists.
    final boolean viewerAlreadyOpen = viewers.get(community) != null;
    // The user is notified before the refresh only when the newest group is unread, a viewer was
    // already registered and onlyIfOpen is true. In every other case the job opens the viewer if
    // none was registered, then refreshes it.
    final boolean promptUserBeforeRefreshOfflineViewer = !list.isEmpty() && !list.get(0).isRead() && viewerAlreadyOpen && onlyIfOpen;
    // A UIJob runs runInUIThread on the display thread, which the dialog and viewer calls need.
    new UIJob("Refresh Offline Message Viewer Job") { //$NON-NLS-1$
        public IStatus runInUIThread(IProgressMonitor monitor) {
          OfflineMsgViewer offlineMsgView = getOfflineMessageViewer(community);
          if (promptUserBeforeRefreshOfflineViewer) {
            MessageDialog.openInformation(offlineMsgView.getShell(),
                Messages.new_msg_received_title,
                Messages.new_msg_received_text);
            if (logger.isLoggable(Level.FINER)) {
              logger.finer(NLS.bind(LogMessages.prompt_user_to_refresh_offline_msg_viewer, CommunityUtil.getCommunity(community)));
            }
            offlineMsgView.refreshViewer();
          } else {
            if (logger.isLoggable(Level.FINER)) {
              logger.finer(NLS.bind(LogMessages.refresh_offline_msg_viewer_without_prompt, CommunityUtil.getCommunity(community)));

            }
            // show viewer without user prompting
            if(!viewerAlreadyOpen) {
              offlineMsgView.doOpen();
            }
            offlineMsgView.refreshViewer();
          }
          return Status.OK_STATUS;
        }
      }.schedule();
  }

  /**
   * When nothing is stored, a new empty list is returned but not stored; otherwise the stored list
   * itself is returned, so changes to it change allMsgs.
   */
  public static List<OfflineMsgData> getMessagesByCommunity(String community) {
    List<OfflineMsgData> list = allMsgs.get(community);
    if (list == null) {
      list = new ArrayList<OfflineMsgData>();
    }
    return list;
  }

  /**
   * Empties the stored list in place and keeps its map entry; an unknown community is ignored.
   */
  public static void clearMessagesByCommunity(String community) {
    List<OfflineMsgData> list = allMsgs.get(community);
    if (list != null) {
      list.clear();
    }
  }

  /**
   * Creates and registers a viewer on the first request for a community, so each community has at
   * most one entry.
   */
  public static OfflineMsgViewer getOfflineMessageViewer(String community) {
    OfflineMsgViewer offlineMsgViewer = viewers.get(community);
    if (offlineMsgViewer == null) {
      offlineMsgViewer = new OfflineMsgViewer(community);
      viewers.put(community, offlineMsgViewer);
    }
    return offlineMsgViewer;
  }

  /**
   * Returns the live map, so callers can add or remove viewers directly.
   */
  public static HashMap<String, OfflineMsgViewer> getViewers() {
    return viewers;
  }
}
