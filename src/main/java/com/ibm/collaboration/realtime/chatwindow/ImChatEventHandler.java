/*
 * Receives messaging events and routes each one, by event code, through a single long if-else
 * chain to the chat controller or to the window handler of the conversation the event names. Three
 * pieces of state link the branches: openInvites keeps one invite dialog per place, the loading
 * flag ties ConversationsLoading to ConversationsSorted and holds back window display in between,
 * and the static alert-sound flag follows the mute events. Auto-reconnect spans several calls: a
 * join failure marks the handler, a delayed job posts a new open request and counts it, and an
 * open success clears the mark and the count. Some branches post new events, such as an appendText
 * response, which come back through this same method.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.chat.logging.internal.file.FileChatTranscript;
import com.ibm.collaboration.realtime.chatwindow.addon.Embeddable;
import com.ibm.collaboration.realtime.chatwindow.conversation.Util;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.core.CorePlugin;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.invitations.ChatInviteReceivedDialog;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventGuiAdapter;
import com.ibm.collaboration.realtime.magiccarpet.StandardMessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.internal.PeoplePlugin;
import com.ibm.collaboration.realtime.rtcadapter.RtcConstants;
import com.ibm.collaboration.realtime.ui.UiPlugin;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.util.LogUtils;
import com.ibm.icu.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

public class ImChatEventHandler extends MessageEventGuiAdapter
{
	static String ID = "com.ibm.collaboration.realtime.chatwindow.eventhandler";

	private final static Logger logger = Logger.getLogger(ImChatEventHandler.class.getName());

	/**
	 * Values of the EVENT_TYPE property on ImChatWindowEventResponse events; the handling branch
	 * picks replaceText or appendText on the handler from them.
	 */
	protected final static String REPLACE_TEXT = "replaceText";
	private final static String APPEND_TEXT = "appendText";
	protected final static String EVENT_TYPE = "eventType";

	/**
	 * Place IDs whose invite is being shown or answered, used to drop a second invite to the same
	 * place; every access synchronizes on the list itself.
	 */
	private final ArrayList<String> openInvites = new ArrayList<String>(10);

	/**
	 * Set by the first ConversationsLoading event and cleared by the first ConversationsSorted
	 * event with a chat window; compareAndSet makes each change happen once per cycle, and while
	 * it is set showChatWindow does not show windows.
	 */
	private AtomicBoolean loading = new AtomicBoolean();
	
	/**
	 * Static, so every instance shares it; only the "/alerts/muted" and "/alerts/unmuted" event
	 * codes change it, and it starts as true.
	 */
	private static boolean bPlayAlertSound = true;
	public static boolean isBPlayAlertSound() {
		return bPlayAlertSound;
	}

	/**
	 * Tests the event against each code in a fixed order and runs only the first branch that
	 * matches, so an event matching two codes is handled once. Most branches take the
	 * "conversationID" property to find the controller's handler. The method opens SWT dialogs and
	 * calls Display.getCurrent(), which only work on the UI thread.
	 */
	@Override
	public void guiHandleMessageEvent(MessageEvent event)
	{
		// The level check keeps the properties map from being turned into a string when FINE
		// logging is off.
		if (logger.isLoggable(Level.FINE))
			logger.fine(String.format("event [%s]\n\t%s", event.getMessageEventCodeString(), Util.toString(event.getPropertiesMap())));

		if (event.matches(MessageEventConstants.ImConnected) || event.matches(MessageEventConstants.ImDisconnected))
		{
			// When IM is connected or disconnected, find all Chat Windows with
			// the matching connection ID and update them; on disconnect they
			// are dimmed and deactivated.

			String connectionUID = (String) event.getProperty("connectionUID");

			// if connected, re-initialize the plugin
			boolean matches = event.matches(MessageEventConstants.ImConnected);
			// The plugin is re-initialized before the loop, so handlers are updated against the
			// fresh state.
			if (matches)
				ImChatPlugin.getDefault().initialize();

			for (ImChatWindowHandler handler : ImChatPlugin.getDefault().getImChatController().getConversations().values())
			{
				// only update handlers for the current connectionUID.
				if (handler != null)
				{
					// The match ignores case; a null connectionUID in the event matches no
					// handler, so nothing is updated.
					if (handler._connectionUID.equalsIgnoreCase(connectionUID))
					{
						// Status text and image are cleared on both connect and disconnect.
						handler.setStatusTextAndImage(null, null);

						// Only a disconnect dims the window and turns off rich text and the active
						// flag; a connect does not turn them back on here.
						if (matches == false)
						{
							handler.setDimmed(true);
							handler.setRichTextBytesCapable(false);
							handler.setRichTextEnabled(false);
							handler.setIsChatActive(false);
						}

						// Both chat actions get an "enabled" update in both cases, so they can
						// follow the new connection state.
						handler.updateChatAction("com.ibm.collaboration.realtime.chatwindow.inviteothers", "enabled");
						handler.updateChatAction("com.ibm.collaboration.realtime.meetings.actions.InstantMeetingChatAction", "enabled");
					}
				}
			}
		}
		else if (event.matches(MessageEventConstants.ImTextSendFailed))
		{
			// When the event carries a "message", that text is shown as is; otherwise a message is
			// built from the partner found by "partnerUID".
			String conversationId = (String) event.getProperty("conversationID");

			ImChatWindowHandler handler = ImChatPlugin.getDefault().getImChatController().getHandler(conversationId);

			String message = (String) event.getProperty("message");

			if (message != null)
			{
				// The window is disabled even for file transfer errors, which only skip the popup.
				if (handler != null)
					handler.setDisabled(true);
				
				// If we have some error about file transfer, we will not pop up this message.
				// File transfer error message should be displayed in the corresponding chat window.
				if (message.indexOf("/filetransfer/action") < 0)
				{
					// Without a handler the warning is shown over the active workbench window.
					Shell shell = handler != null ? handler.getShell() : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					MessageDialog.openWarning(shell, Messages.ImChatWindowPlugIn_85, message);
				}
			}
			else
			{
				// Retrieve person...
				String partnerUID = (String) event.getProperty("partnerUID");
				// The partner is looked up by UID only; if none is found, neither the offline
				// switch nor the warning below happens.
				Person p = PeopleUtil.getPersonById(partnerUID);

				// if offline chat is possible with this person, switch the
				// chat to offline text mode.
				if (p != null && handler != null && PeoplePlugin.getDefault().canOfflineChatWith(p))
				{
					// After this switch handler.isOfflineChat() is expected to be true, so the
					// check below skips the failure warning and the user sees only the fallback
					// notice.
					handler.switchToOfflineChat(p);
					MessageDialog.openWarning(handler.getShell(), Messages.fallbackToOfflineMsgTitle,
						NLS.bind(Messages.fallbackToOfflineMsgContent, p.getDisplayName()));
				}
				// The warning is also shown when no handler exists, using the workbench shell.
				if (p != null && (handler == null || !handler.isOfflineChat()))
				{
					if (handler != null)
						handler.setDisabled(true);

					// The display name is passed twice, once for each placeholder in the message.
					message = NLS.bind(Messages.messageSendFailed, p.getDisplayName(), p.getDisplayName());
					
					MessageDialog.openWarning(handler != null ? handler.getShell() : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.ImChatWindowPlugIn_85, message);
				}
			}
		}
		else if (event.matches(MessageEventConstants.OfflineImOpenSuccess))
		{
			// Offline chat open was successful, so hand off param from event.
			String conversationId = (String) event.getProperty("conversationID");

			// The ID is only checked for presence; the controller receives the whole event.
			if (conversationId != null)
			{
				ImChatPlugin.getDefault().getImChatController().handleOfflineTextConnectionOpened(event);
			}
		}
		else if (event.matches(MessageEventConstants.OfflineImOpenFailed) || event.matches(MessageEventConstants.ImOfflineTextSendFailed))
		{
			// Offline chat open or send failed, so hand off the event for
			// error handling
			String conversationId = (String) event.getProperty("conversationID");

			if (conversationId != null)
			{
				// Open failures and offline send failures both go to the same error handler.
				ImChatPlugin.getDefault().getImChatController().handleOfflineTextErrorMsg(event);
			}
		}
		else if (event.matches(MessageEventConstants.OfflineImClosed))
		{
			// Offline IM Channel has been closed...
			String conversationId = (String) event.getProperty("conversationID");

			if (conversationId != null)
			{
				ImChatPlugin.getDefault().getImChatController().handleOfflineChannelClosed(event);
			}
		}
		else if (event.matches(MessageEventConstants.ImOfflineTextReceived))
		{
			// Text received from an Offline IM component...
			String conversationId = (String) event.getProperty("conversationID");

			if (conversationId != null)
			{
				// Received offline text goes through the controller's offline chat logging
				// handler.
				ImChatPlugin.getDefault().getImChatController().handleOfflineMsgChatLoggingResponse(event);
			}
		}
		else if (event.matches(MessageEventConstants.ImTextConnectionOpenFailed))
		{
			String conversationId = (String) event.getProperty("conversationID");

			if (conversationId != null)
			{
				// A failed open is handled in the same way as a closed connection.
				ImChatPlugin.getDefault().getImChatController().handleTextConnectionClosed(event);
			}
		}
		else if (event.matches(MessageEventConstants.ImTextConnectionJoinFailed) || event.matches(MessageEventConstants.OfflineIMOpenTimeOut))
		{
			// The handler is found by conversation ID, or failing that by partner ID and
			// connection.
			ImChatWindowHandler imChatWindowHandler = getImChatWindowHandler(event);
			if (imChatWindowHandler != null)
			{
				boolean bShowWarning = true;
				// A set "autoConnect" meta property means an automatic reconnect is already under
				// way for this window. In that case no second warning is appended and no further
				// job is scheduled, unless the event is the failure of that reconnect itself (it
				// carries the request's "autoConnect"): then the next attempt is counted. Only
				// ImTextConnectionOpenSuccess clears the flag.
				if (imChatWindowHandler.getMetaProperty("autoConnect") != null && event.getProperty("autoConnect") == null)
				{
					if (logger.isLoggable(Level.FINE))
					{
						logger.fine(NLS.bind(LogMessages.info_alreadyShowWarning, imChatWindowHandler.getConversationId()));
					}
					
					bShowWarning = false;
				}

				// The name shown falls back to the raw partnerID when the handler has no such
				// partner.
				String partnerId = (String) event.getProperty("partnerID");

				ImChatWindowPartner partner = imChatWindowHandler.getPartnerInternal(partnerId);

				String partnerName = partner != null ? partner.getName() : partnerId;
				String warningMessage = NLS.bind(Messages.noChatConn, partnerName);
				
				// An OfflineIMOpenTimeOut event only builds the message and appends nothing; only
				// join failures lead to a warning or a reconnect.
				if (bShowWarning && event.matches(MessageEventConstants.ImTextConnectionJoinFailed))
				{
					// If the partner is unknown or cannot accept a chat, no message is appended at
					// all.
					if (partner != null && PeopleUtil.canAcceptChat(partner.getPerson()))
					{
						// The count is only read here and is raised by the job after it posts the
						// open request. With a limit of 3, counts 0, 1 and 2 schedule a job and a
						// count of 3 falls through to the manual retry link; a limit of 0 or less
						// goes straight to the link.
						int autoReconnectCount = getAutoReconnectCount(imChatWindowHandler);
						int maxAutoReconnectCount = ImChatPlugin.getDefault().getPrefAsInt("autoReconnectLimit");
						
						if (logger.isLoggable(Level.FINE)) {
							logger.fine(new StringBuilder("Auto Reconnect count: ").append(autoReconnectCount).append(", Auto Reconnect limit: ").append(maxAutoReconnectCount).toString());
						}	
													
						if (autoReconnectCount < maxAutoReconnectCount)
						{
							imChatWindowHandler.appendSystemMessage(warningMessage + " " + UiPlugin.getDefault().getSharedString("com.ibm.collaboration.realtime.imhub.reconnecting"), true);
							// With this set, later join failures that do not come from the
							// reconnect request itself append no second warning.
							imChatWindowHandler.setMetaProperty("autoConnect", true);
							if (logger.isLoggable(Level.FINE))
							{
								logger.fine(NLS.bind(LogMessages.info_showJoinFailedWarning, imChatWindowHandler.getConversationId(), partnerName));
							}
							
							// The job runs after a delay and posts ImTextConnectionOpen with
							// "autoConnect" set, so its failure is counted as the next attempt.
							scheduleAutoReconnectJob(partner.getPerson(), event);
							logger.fine("scheduleAutoReconnectJob is called");								
						}
						else
						{
							// The link's text and title are Messages.clickRetry. The meta
							// properties stay as they are, so the count remains at the limit until
							// an open success clears it.
							String appendMessage = (warningMessage + "  <a href=\"" + "http://internallinkrecon/" + "\" title=\"" + Messages.clickRetry + "\"><b>" + Messages.clickRetry + "</b></a>");
							imChatWindowHandler.appendSystemMessage(appendMessage, true);
							logger.fine("manual reconnect is called");
						}
					}
				}
			}
		}
		else if (event.matches(MessageEventConstants.ManyToManyInvite))
		{
			// pop up an invite dialog
			String connectionUID = (String) event.getProperty("connectionUID");
			// The place ID, if any, keys the duplicate-invite check in openInvites.
			String conversationId = (String) event.getProperty("conversationID");
			String placeID = (String) event.getProperty("placeID");

			// Check if we already have a window.
			ImChatWindowHandler imChatWindowHandler = ImChatPlugin.getDefault().getImChatController().getHandler(conversationId);
			// An invite for a conversation that already has a handler is ignored, and neither
			// accept nor decline is sent.
			if (imChatWindowHandler == null)
			{
				// ignore an invite to a place that already has an open invite
				if (placeID != null)
				{
					synchronized (openInvites)
					{
						if (openInvites.contains(placeID))
							return;
					}
				}

				// number of invitees, 0 if not provided
				Object numObj = event.getProperty("numofinvitees");
				// The property is cast straight to Integer; a missing value counts as 0.
				Integer numOfInvitees = numObj == null ? 0 : (Integer) numObj;

				// Retrieve person...
				String partnerUID = (String) event.getProperty("partnerUID");
				Person p = PeopleUtil.getPersonById(partnerUID);
				// if null, look the person up by partner ID and connection
				if (p == null)
				{
					String partnerID = (String) event.getProperty("partnerID");
					// When the UID lookup fails, the person is looked up by partner ID within the
					// event's connection.
					p = PeopleUtil.getPerson(partnerID, connectionUID);
				}

				if (placeID != null)
				{
					synchronized (openInvites)
					{
						// The place is added before the dialog opens, so a repeat invite that
						// arrives while it is open returns early at the check above.
						openInvites.add(placeID);
					}
				}

				// Launch or bring up chat window
				// first check if user want auto accept invitation
				int ok = 0;
				// With auto-accept on, ok stays 0 and the invite is accepted without a dialog.
				boolean autoAccept = ImChatPlugin.getDefault().getPreferenceStore().getBoolean("autoAcceptInvitation");
				if (logger.isLoggable(Level.FINE))
					logger.fine(new StringBuilder("AUTOACCEPTINVITATION is set to ").append(autoAccept).toString());
				if (autoAccept == false)
				{
					final ChatInviteReceivedDialog dialog = new ChatInviteReceivedDialog(Display.getCurrent().getActiveShell(), CommunityUtil.getCommunity(connectionUID), p);
					String inviterName = p != null ? p.getDisplayName() : partnerUID;
					// The inviter falls back to the partner UID, and the current time is formatted
					// with ICU's medium time style.
					dialog.setText(Messages.bind(Messages.ModelessYesNoDialogForInvites_2, inviterName, SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM).format(new Date())));
					dialog.setMeetingTopic((String) event.getProperty("inviteTopic"));
					// Each "&" is doubled so SWT shows it as text and not as a mnemonic marker.
					dialog.setMeetingDescription(((String) event.getProperty("inviteText")).replaceAll("&", "&&"));
					dialog.setNumParticipants(numOfInvitees);
					dialog.setOkButtonText(Messages.ImChatEventhandler_Join);
					dialog.setImage(ImageCache.getImage("images/status/ST_Logo_16x16.png"));

					// dispose the dialog together with the workbench shell
					final DisposeListener closeListener = new DisposeListener()
					{
						@Override
						public void widgetDisposed(DisposeEvent event)
						{
							dialog.getShell().dispose();
						}
					};

					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					// The listener is only attached to a live shell.
					if (shell != null && shell.isDisposed() == false)
						shell.addDisposeListener(closeListener);

					// A return code of 0 is taken as join; any other code declines.
					ok = dialog.open();

					// If the workbench window closed during the dialog, neither accept nor decline
					// is sent; only the place entry is cleared.
					if (shell.isDisposed())
					{
						// The window is closed.
						if (placeID != null)
						{
							synchronized (openInvites)
							{
								openInvites.remove(placeID);
							}
						}
						return;
					}
					
					// The listener is removed so a later disposal of the workbench shell does not
					// reach this finished dialog.
					shell.removeDisposeListener(closeListener);
				}

				if (ok == 0)
				{
					Object obj = event.getProperty("creationInfo");
					// The "creationInfo" property is passed to the controller untouched.
					ImChatPlugin.getDefault().getImChatController().acceptInvite(connectionUID, conversationId, placeID, obj);
				}
				else
				{
					ImChatPlugin.getDefault().getImChatController().declineInvite(connectionUID, conversationId);
				}

				// Removing the place after the answer lets a new invite to the same place show a
				// dialog again.
				if (placeID != null)
				{
					synchronized (openInvites)
					{
						openInvites.remove(placeID);
					}
				}
			}
		}
		else if (event.matches(MessageEventConstants.ManyToManyInviteOthers))
		{
			// update the chat title to match the title from the 
			// chat hub
			String conversationId = (String) event.getProperty("conversationID");
			// Nothing is updated unless both the handler and the invite list exist.
			String[] invitedList = (String[]) event.getProperty("inviteList");

			ImChatWindowHandler imChatWindowHandler = ImChatPlugin.getDefault().getImChatController().getHandler(conversationId);
			if(imChatWindowHandler != null && invitedList != null){
				imChatWindowHandler.setOriginalInvitees(invitedList);
				String title = (String) event.getProperty("inviteTopic");
				
				// The tabbed window may be null; the handler's name and title are still set below.
				ImChatWindow win = ImChatPlugin.getDefault().getImChatController().findTabbedWindow(conversationId);
				if(win != null)
					win.setMultiChat(imChatWindowHandler, title);
				
				imChatWindowHandler.chatDisplayName = title;
				imChatWindowHandler.setTitle(title);
				
				// Only a file-based transcript gets the new topic; other transcript types are left
				// as they are.
				IChatTranscript transcript = imChatWindowHandler.getChatTranscript(false);
				if (transcript instanceof FileChatTranscript)
				{
					((FileChatTranscript)transcript).setChatTopic(title);
					((FileChatTranscript)transcript).updateChatTopic();
					// Update the title in the history file 
					// and create a new 1-way or n-way file if it is applicable...
					((FileChatTranscript)transcript).applyNewTopicToNWayChatHistoryFile(title);
				}
			}
		}
		else if (event.matches(MessageEventConstants.ImTextConnectionOpen) || event.matches(MessageEventConstants.ManyToManyCreate))
		{
			String connectionUid = (String) event.getProperty("connectionUID");
			String conversationId = (String) event.getProperty("conversationID");
			
			if (logger.isLoggable(Level.FINE))
				logger.fine(new StringBuilder("Pre-initialize chat before opening: [").append((String) event.getProperty("partnerUID")).append(", ").append(conversationId).append("]").toString());

			// The open request is only recorded when both IDs exist; the key joins them as
			// "connectionUID:conversationID", for example "c1:conv9", and a later event with the
			// same key replaces the earlier one. ImTextConnectionClosed removes the entry.
			if ((connectionUid != null) && (conversationId != null))
			{
				synchronized (ImChatPlugin.getDefault().getImChatController()._pendingOpens)
				{
					ImChatPlugin.getDefault().getImChatController()._pendingOpens.put(new StringBuilder(connectionUid).append(":").append(conversationId).toString(), event);
				}
			}
		}
		else if (event.matches(MessageEventConstants.ImTextTyping))
		{
			// event that Im Client is in typing state.
			ImChatPlugin.getDefault().getImChatController().handleImTextTypingEvent(event);
		}
		else if (event.matches(MessageEventConstants.ManyToManyTextConnectionClosed))
		{
			String conversationId = (String) event.getProperty("conversationID");

			// The conversation is dropped from the dying many-to-many set before the close is
			// handled.
			ImChatController imChatController = ImChatPlugin.getDefault().getImChatController();
			imChatController.dyingManyToManyConversations.remove(conversationId);
			imChatController.handleTextConnectionClosed(event);
		}
		else if (event.matches(MessageEventConstants.ImTextConnectionOpenSuccess) || event.matches(MessageEventConstants.ImTextReceived)
			|| event.matches(MessageEventConstants.ManyToManyCreateSuccess) || event.matches(MessageEventConstants.ManyToManyTextReceived)
			|| event.matches(MessageEventConstants.ManyToManyTranscriptReceived))
		{
			// Trace incoming chat messages
			if (LogUtils.logChatMessagesIn())
			{
				// Only ImTextReceived and ManyToManyTextReceived produce a trace line; for the
				// other event types the buffer stays empty and nothing is logged.
				StringBuffer sb = new StringBuffer();

				if (event.matches(MessageEventConstants.ImTextReceived))
					sb.append("ImTextReceived:: arrived");
				else if (event.matches(MessageEventConstants.ManyToManyTextReceived))
					sb.append("ManyToManyTextReceived:: arrived");

				if (sb.length() > 0)
				{
					String str = (String) event.getProperty("conversationID");
					if (str != null)
						sb.append("; conversationID: ").append(str);

					str = (String) event.getProperty("partnerID");
					if (str != null)
						sb.append("; partnerID: ").append(str);

					LogUtils.LOGGER_CHAT_MSG_IN.finest(sb.toString());
				}
			}

			if (event.matches(MessageEventConstants.ImTextConnectionOpenSuccess))
			{
				// A successful open after an auto-reconnect appends the connected notice and
				// clears both meta properties, so the next series of failures counts from 0 again.
				ImChatWindowHandler imChatWindowHandler = getImChatWindowHandler(event);
				if (imChatWindowHandler != null && imChatWindowHandler.getMetaProperty("autoConnect") != null)
				{
					imChatWindowHandler.appendSystemMessage(UiPlugin.getDefault().getSharedString("com.ibm.collaboration.realtime.imhub.connected"), true);

					imChatWindowHandler.setMetaProperty("autoConnect", null);
					imChatWindowHandler.setMetaProperty("autoConnectCount", null);

					if (logger.isLoggable(Level.FINE))
					{
						logger.fine(NLS.bind(LogMessages.info_autoConnected, imChatWindowHandler.getConversationId()));
					}
				}
				
				// Keep the text message by appending it into the typing area
				if (event.getProperty("text") != null && event.getProperty("conversationID") != null
					&& (event.getProperty("notAppendIntoTyping") == null || event.getProperty("notAppendIntoTyping").equals("false")))
				{
					// The text is re-posted as an ImChatWindowEventResponse carrying the original
					// properties with eventType appendText, so it comes back through this method
					// to handler.appendText.
					MessageEvent newEvent = new MessageEvent(MessageEventConstants.ImChatWindowEventResponse);
					newEvent.setPropertiesMap(event.getPropertiesMap());
					newEvent.setProperty(EVENT_TYPE, APPEND_TEXT);
					// Rich text is always marked on for the re-posted text.
					newEvent.setProperty("hasRichText", true);
					
					if (event.getProperty("switchItalicStyle") != null)
					{
						newEvent.setProperty("switchItalicStyle", event.getProperty("switchItalicStyle"));
					}
					MessageProcessor.getInstance().postMessageEvent(newEvent);
					
					// Append text message into message typing area.
					if (logger.isLoggable(Level.FINEST))
					{
						logger.finest(LogMessages.append_text_into_typing_area);
					}
				}
			}

			// Only the persistent-chat check below can turn notification off; otherwise the window
			// is always shown.
			boolean notifyUser = true;
			if (CorePlugin.getDefault().isImPersistentChatEnabled()
				&& (event.matches(MessageEventConstants.ImTextConnectionOpenSuccess) || event.matches(MessageEventConstants.ManyToManyTextReceived)))
			{
				ImChatWindowHandler imChatWindowHandler = getImChatWindowHandler(event);
				ImChatWindowPartner partner = imChatWindowHandler != null ? imChatWindowHandler.getPartnerInternal((String) event.getProperty("partnerID")) : null;

				// For an open success no warning is logged, since handleCreateChatHandler, which
				// runs later, is where the handler gets created.
				if (imChatWindowHandler == null)
				{
					if (logger.isLoggable(Level.WARNING))
					{
						if (!event.matches(MessageEventConstants.ImTextConnectionOpenSuccess))
							logger.warning(String.format("null handler [%s]", event.getProperty("conversationID")));
					}
				}
				else if (partner == null)
				{
					if (logger.isLoggable(Level.WARNING))
					{
						logger.warning(String.format("null partner [%s]", event.getProperty("partnerID")));
					}
				}
				else
				{
					int joinState = partner.getJoinState();
					if (logger.isLoggable(Level.FINE))
						logger.fine(String.format("[%s] join state %d", partner.getContactId(), joinState));

					if (event.matches(MessageEventConstants.ImTextConnectionOpenSuccess))
					{
						// Notify only when the IM is reported as not open.
						if ((joinState == ImChatWindowPartner.NOT_JOINED) || (joinState == ImChatWindowPartner.LEFT))
						{
							Boolean obj = (Boolean) event.getProperty("isImOpen");
							if (logger.isLoggable(Level.FINE))
								logger.fine(new StringBuilder("isImOpen ").append(obj).toString());

							if ((obj != null) && (obj == false))
								notifyUser = true;
							else
								notifyUser = false;
						}
					}
					else if (event.matches(MessageEventConstants.ManyToManyTextReceived))
					{
						/*
						 * suppress the "popup" of the chat hub when the
						 * topic comes later
						 */
						if (partner.getJoinState() == ImChatWindowPartner.JOINED)
						{
							// A topic data message for a partner that has already joined, with
							// bytes present, does not raise the window.
							if ("topic".equals(event.getProperty("msgSubtype")) && "data".equals(event.getProperty("msgType")))
							{
								byte[] bytes = (byte[]) event.getProperty("bytes");
								if (bytes != null)
								{
									notifyUser = false;
									if (logger.isLoggable(Level.FINE))
									{
										String topic = null;
										try
										{
											// The topic is decoded only for the log; a decoding
											// failure leaves it null.
											topic = new String(bytes, "UTF-8");
										}
										catch (Exception e)
										{
										}
										logger.fine(String.format("new topic [%s]", topic));
									}
								}
							}
						}
					}
				}

				// Hide
				if (notifyUser == false)
					event.setProperty("_notifyUser", false);
			}

			if (logger.isLoggable(Level.FINE))
				logger.fine(String.format("%sshow/notify user", notifyUser ? "" : "DO NOT "));

			// First check and see if there is already a conversationid for this event
			// If there is not call to have handler created and associated for the conversation id
			// and if the tabbedwindow is not already created, create a new tab for this handler
			ImChatPlugin.getDefault().getImChatController().handleCreateChatHandler(event);
			
			// Launch or bring up chat window
			if (notifyUser)
				showConversationWindow(event);

			// Play received sound
			if (event.getProperty("isFileTransferReq") != null && (Boolean) event.getProperty("isFileTransferReq"))
			{
				// The sound plays only for file transfer requests; the open chat window is tried
				// first, then the controller's handler.
				String conversationId = (String) event.getProperty("conversationID");
				ImChatWindowHandler handler = ImChatPlugin.getChatWindow(conversationId);
				if (handler == null)
					handler = ImChatPlugin.getDefault().getImChatController().getHandler(conversationId);
				String userUid = (String) event.getProperty("partnerID");
				if (handler != null)
					handler.playReceiveSound(userUid);
			}
		}
		else if (event.matches(RtcConstants.ImRichTextEnabledDisabled))
		{
			// event that IM rich text ability has changed
			ImChatPlugin.getDefault().getImChatController().handleImRichTextEnabledDisabled(event);
		}
		else if (event.matches(MessageEventConstants.ManyToManyUserEnterExit))
		{
			// message from n-way chat hub that a user has entered or exited the chat
			ImChatPlugin.getDefault().getImChatController().handleNwayUserEnterExit(event);
		}
		else if (event.matches(MessageEventConstants.ImTextConnectionClosed))
		{
			// event that Im Text Connection closed.
			String connectionUid = (String) event.getProperty("connectionUID");
			String conversationId = (String) event.getProperty("conversationID");

			if ((connectionUid != null) && (conversationId != null))
			{
				String id = new StringBuilder(connectionUid).append(":").append(conversationId).toString();
				// The pending open recorded for this connection and conversation is dropped before
				// the close is handled.
				ImChatPlugin.getDefault().getImChatController()._pendingOpens.remove(id);
			}

			ImChatPlugin.getDefault().getImChatController().handleTextConnectionClosed(event);
		}
		else if (event.matches(StandardMessageEventConstants.ShutdownCommand))
		{
			// On shutdown all audio clips held by the controller's audio manager are closed.
			ImChatPlugin.getDefault().getImChatController()._audioManager.closeAllClips();
		}
		else if(event.getMessageEventCodeString().equals("/alerts/muted"))
		{
			// These two codes are matched as plain strings against the event code.
			bPlayAlertSound = false;
		}
		else if(event.getMessageEventCodeString().equals("/alerts/unmuted"))
		{
			bPlayAlertSound = true;
		}
		else if (event.matches(MessageEventConstants.ImChatWindowEventResponse))
		{
			String conversationId = (String) event.getProperty("conversationID");
			// Missing conversation ID, event type or open window makes the response a silent
			// no-op.
			if (conversationId == null)
				return;

			String eventType = (String) event.getProperty(EVENT_TYPE);
			if (eventType == null)
				return;
			
		    ImChatWindowHandler imChatWindowHandler = ImChatPlugin.getChatWindow(conversationId);
			if (imChatWindowHandler == null)
				return;
			
			boolean hasRichText = false;
			Object imRichtext = event.getProperty("hasRichText");
			// "hasRichText" may come as a Boolean or a String; a String is parsed
			// case-insensitively, so "TRUE" counts as true, and any other type counts as false.
			if (imRichtext instanceof Boolean)
			{
				hasRichText = ((Boolean)imRichtext).booleanValue();
			}
			else if (imRichtext instanceof String)
			{
				hasRichText = Boolean.valueOf((String)imRichtext);
			}
			
			// compareTo returning 0 means the strings are equal, so this picks replace or append.
			if (eventType.compareTo(REPLACE_TEXT) == 0)
			{
				String text = (String) event.getProperty("text");
				imChatWindowHandler.replaceText(text, hasRichText);
			}
			else if (eventType.compareTo(APPEND_TEXT) == 0)
			{
				String text = (String) event.getProperty("text");
				boolean switchItalicStyle = false;				
				Object obj = event.getProperty("switchItalicStyle");
				// "switchItalicStyle" is read with the same Boolean-or-String rule as
				// "hasRichText".
				if (obj instanceof Boolean)
				{
					switchItalicStyle = ((Boolean)obj).booleanValue();
				}
				else if (obj instanceof String)
				{
					switchItalicStyle = Boolean.valueOf((String)obj);
				}
				
				imChatWindowHandler.appendText(text, hasRichText, switchItalicStyle);
			}
		}
		else if (event.matches(MessageEventConstants.ImChatWindowCloseWarning))
		{
			String conversationId = (String) event.getProperty("conversationID");
			ImChatWindowHandler handler = ImChatPlugin.getChatWindow(conversationId);
			String pluginId = (String) event.getProperty("pluginID");
			if (handler == null || pluginId == null)
				return ;

			// "enabled" is unboxed directly; a supplied dialog takes precedence over the "text"
			// property.
			boolean enabled = (Boolean) event.getProperty("enabled");
			if (event.getProperty("messageDialog") != null)
				handler.setCloseWarning(pluginId, enabled, (Dialog) event.getProperty("messageDialog"));
			else
				handler.setCloseWarning(pluginId, enabled, (String) event.getProperty("text"));
		}
		else if (event.matches(MessageEventConstants.ImChatWindowFlashWindow))
		{
			String conversationId = (String) event.getProperty("conversationID");
			ImChatPlugin.getDefault().getImChatController().flashWindow(conversationId);
		}
		else if (event.matches(MessageEventConstants.ImChatWindowForceFocus))
		{
			String conversationId = (String) event.getProperty("conversationID");
			ImChatPlugin.getDefault().getImChatController().forceFocus(conversationId);
		}
		else if (event.matches(ImChatPlugin.PopupAddon))
		{
			// The controller handles the popup first; the sound comes after it.
			ImChatPlugin.getDefault().getImChatController().handlePopupAddon(event);
			
			String conversationId = (String) event.getProperty("conversationID");
			ImChatWindowHandler imChatWindowHandler = ImChatPlugin.getChatWindow(conversationId);
			if (imChatWindowHandler == null)
				imChatWindowHandler = ImChatPlugin.getDefault().getImChatController().getHandler(conversationId);
			
			String partnerId = (String) event.getProperty("partnerID");
			
			// The popup may be a modeless dialog that takes the focus immediately and hides the
			// chat window, so the sound is played last.
			if (imChatWindowHandler != null && event.getProperty("isFileTransferReq") != null && (Boolean) event.getProperty("isFileTransferReq"))
			{
				imChatWindowHandler.playReceiveSound(partnerId);
			}
		}
		else if (event.matches(ImChatPlugin.EmbedObject))
		{
			String partnerUid = (String) event.getProperty("partnerUID");
			String conversationId = (String) event.getProperty("conversationID");
			
			// Each embeddable is handed to the controller one at a time, in list order.
			ArrayList<Embeddable> embedObjects = (ArrayList<Embeddable>) event.getProperty("embeddable");
			if(embedObjects != null){
				for(Embeddable embed : embedObjects){
					ImChatPlugin.getDefault().getImChatController().handleEmbedObject(conversationId, partnerUid, embed);
				}
			}
			
			// Send directly
			if((String)event.getProperty("sendDirectly") != null){
				// Any non-null "sendDirectly" value clears the window's embedded objects and
				// empties its send area.
				if(ImChatPlugin.getChatWindow(conversationId) != null){
					ImChatPlugin.getChatWindow(conversationId).clearEmbeddedObjects(true);
					ImChatPlugin.getChatWindow(conversationId).getSendArea().setText("");
				}
			}
		}
		else if (event.matches(MessageEventConstants.ResetUser))
		{
			ImChatPlugin.getDefault().getImChatController().closeAllChatWindows();
		}
		else if(event.matches(ImChatPlugin.ChatAlertArea))
		{
			ImChatPlugin.getDefault().getImChatController().handleChatAlertAreaEvent(event);
		}
		else if(event.matches(MessageEventConstants.ManyToManyInviteDeclined))
		{
			ImChatPlugin.getDefault().getImChatController().handleNwayDeclined(event);
		}
		else if (event.matches(MessageEventConstants.LiveTextPrefUpdate))
		{
			// One UIJob is scheduled for each handler that has a transcript area; each job redraws
			// that area after a one-second delay, and as a system job it stays out of the progress
			// view.
			for (ImChatWindowHandler iwh : ImChatPlugin.getDefault().getImChatController().getConversations().values())
			{
				if (iwh != null && iwh.getTranscriptArea() != null)
				{
					UIJob job = new UIJob("Refresh Live Text in Chat Transcript")
					{
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							iwh.getTranscriptArea().redraw();
							return Status.OK_STATUS;
						}
					};
					job.setSystem(true);
					job.schedule(1000L);
				}
			}
		}
		else if (event.matches(MessageEventConstants.ImTextSent)
			|| event.matches(MessageEventConstants.ManyToMantTextSent))
		{
			// Any exception in this branch is logged at SEVERE and not passed to the caller.
			try
			{
				String conversationId = (String) event.getProperty("conversationID");
				ImChatWindowHandler imChatWindowHandler = ImChatPlugin.getChatWindow(conversationId);

				if (conversationId == null)
				{
					if (logger.isLoggable(Level.WARNING))
					{
						logger.warning(
							String.format(
								"conversationID not found in [%s]:\n\t%s",
								event.getMessageEventCodeString(),
								Util.toString(event.getPropertiesMap())));
					}
				}
				else if (imChatWindowHandler == null)
				{
					if (logger.isLoggable(Level.WARNING))
					{
						logger.warning(
							String.format(
								"null handler [%s]:\n\t%s",
								conversationId,
								Arrays.asList(ImChatPlugin.getDefault().getImChatController().getConversationIds()).stream()
									.sorted()
									.map(s -> s)
									.collect(Collectors.joining("\n\t"))));
					}
				}
				else
				{
					imChatWindowHandler.handleTextSent(event);
				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Unhandled exception", e);
			}
		}
		else if (event.matches(MessageEventConstants.ConversationsLoading))
		{
			// Only the first loading event of a cycle shows the loading state; repeats only log
			// until a sort event resets the flag.
			if (loading.compareAndSet(false, true))
			{
				Long value = (Long) event.getProperty("count");
				// A missing count is shown as -1; the value is used only in the log.
				Long count = value != null ? value : -1L;

				if (logger.isLoggable(Level.FINE))
				{
					logger.fine(String.format("%d loading", count));
				}

				ImChatController controller = ImChatPlugin.getDefault().getImChatController();
				// There is no tabbed window when chat tabs are off.
				if (controller != null && controller.getChatWindow() != null)
				{
					if (logger.isLoggable(Level.FINE))
						logger.fine("show loading");

					controller.getChatWindow().setLoading(true);
				}
				else if (logger.isLoggable(Level.WARNING))
				{
					logger.warning("null chat controller or window");
				}
			}
			else if (logger.isLoggable(Level.FINER))
			{
				logger.finer("still loading");
			}
		}
		else if (event.matches(MessageEventConstants.ConversationsSorted))
		{
			ImChatWindow chat = (ImChatWindow) event.getProperty("chat");
			if (chat == null)
			{
				if (logger.isLoggable(Level.FINE))
				{
					logger.fine("null chat window");
				}
			}
			else if (loading.compareAndSet(true, false))
			{
				if (logger.isLoggable(Level.FINE))
				{
					logger.fine("loaded");
				}

				// A missing "reacted" counts as false.
				Boolean reacted = event.getProperty("reacted") == null ? false : (Boolean) event.getProperty("reacted");
				ImChatWindowHandler handler = (ImChatWindowHandler) event.getProperty("handler");

				// After 500 ms on the UI thread, the handler the event names gets focus if it
				// reacted and the first tab otherwise, and only then is loading turned off.
				Util.execUi(
					() -> {
						if (logger.isLoggable(Level.FINE))
						{
							logger.fine("hide loading");
						}

						if (reacted)
						{
							chat.focusTab(handler);
						}
						else
						{
							chat.focusTab(chat.getHandler(0));
						}

						chat.setLoading(false);
					},
					500L);
			}
			else
			{
				if (logger.isLoggable(Level.FINE))
				{
					logger.fine("already sorted/loaded");
				}

				// Outside a loading cycle the first tab's handler is shown.
				showChatWindow(chat.getHandler(0));
			}
		}
	}

	/**
	 * Schedules a job that asks to reopen the chat connection with the
	 * given person and counts the attempt.
	 * 
	 * @param p the chat partner
	 * @param event message event
	 */
	private void scheduleAutoReconnectJob(final Person p, final MessageEvent event)
	{
		Job job = new Job("Auto Reconnect")
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				// The handler and the partner's state are checked again when the job runs, because
				// either may have changed during the delay.
				ImChatWindowHandler imChatWindowHandler = getImChatWindowHandler(event);
				if (imChatWindowHandler != null && PeopleUtil.canAcceptChat(p))
				{
					int autoReconnectCount = getAutoReconnectCount(imChatWindowHandler);

					if (logger.isLoggable(Level.FINE))
					{
						logger.fine(NLS.bind(LogMessages.info_reconnectCount, new Object[] { imChatWindowHandler.getConversationId(), p.getName(), autoReconnectCount }));
					}

					// The request carries the person's community, IDs and "autoConnect"; that flag
					// lets its own join failure past the duplicate-warning check.
					MessageEvent e = new MessageEvent(MessageEventConstants.ImTextConnectionOpen);

					// The source ID is the name of the anonymous job class, since this refers to
					// the job.
					e.setSourceID(this.getClass().getName());
					e.setProperty("connectionUID", p.getCommunityId());
					e.setProperty("partnerUID", p.getId());
					e.setProperty("partnerID", p.getContactId());
					e.setProperty("autoConnect", true);

					MessageProcessor.getInstance().postMessageEvent(e);
					// The count goes up only after the request is posted, for example from 0 to 1
					// on the first attempt.
					imChatWindowHandler.setMetaProperty("autoConnectCount", autoReconnectCount + 1);
				}

				if ((imChatWindowHandler == null) && (logger.isLoggable(Level.FINE)))
				{
					logger.fine(NLS.bind(LogMessages.info_chatHandlerIsNull, (String) event.getProperty("conversationID")));
				}

				return Status.OK_STATUS;
			}
		};
		// The request is posted 3000 ms after scheduling.
		job.schedule(3000);

		if (logger.isLoggable(Level.FINE))
			logger.fine(NLS.bind(LogMessages.info_scheduleReconnectJob, (String) event.getProperty("conversationID")));
	}

	/**
	 * Returns 0 when no attempt has been recorded yet.
	 */
	private int getAutoReconnectCount(ImChatWindowHandler handler)
	{
		Object count = handler.getMetaProperty("autoConnectCount");
		return (count != null) ? (Integer) count : 0;
	}

	/**
	 * Looks the handler up in the controller's conversation map by "conversationID" and, if
	 * absent, by "partnerID", conversation and "connectionUID"; returns null when the controller
	 * or its map is missing.
	 */
	private ImChatWindowHandler getImChatWindowHandler(MessageEvent event)
	{
		String conversationId = (String) event.getProperty("conversationID");
		ImChatController imChatController = ImChatPlugin.getDefault().getImChatController();
		if (imChatController != null && imChatController.getConversations() != null)
		{
			ImChatWindowHandler imChatWindowHandler = (ImChatWindowHandler) imChatController.getConversations().get(conversationId);
			if (imChatWindowHandler == null)
			{
				imChatWindowHandler = imChatController.getWindowByPartnerID(
					(String) event.getProperty("partnerID"),
					conversationId,
					(String) event.getProperty("connectionUID"),
					false);
			}

			return imChatWindowHandler;
		}

		return null;
	}

	/**
	 * Launch or bring up chat window as needed
	 * @param event event carrying the conversation id
	 */
	private void showConversationWindow(MessageEvent event)
	{
		showChatWindow((String) event.getProperty("conversationID"));
	}
	
	/**
	 * Shows the chat window of the given conversation, if there is one.
	 */
	private void showChatWindow(String conversationId)
	{
		// Conversations without an open chat window are only logged at WARNING.
		if(ImChatPlugin.getChatWindow(conversationId) == null)
		{
			if (logger.isLoggable(Level.WARNING))
			{
				logger.warning(String.format("null handler [%s]", conversationId));
			}
		}
		else
		{
			showChatWindow(ImChatPlugin.getChatWindow(conversationId));
		}
	}

	/**
	 * Has an effect only when persistent chat is enabled, and nothing is shown while loading is
	 * set. A handler that accepts chat under do-not-disturb gets its shell made visible; otherwise
	 * the shell is activated only if it has focus and is not minimized.
	 */
	private void showChatWindow(ImChatWindowHandler handler)
	{
		if (handler == null)
		{
			if (logger.isLoggable(Level.WARNING))
			{
				logger.warning("null handler");
			}
		}
		else if (CorePlugin.getDefault().isImPersistentChatEnabled())
		{
			if (loading.get())
			{
				if (logger.isLoggable(Level.FINE))
				{
					logger.fine("loading");
				}
			}
			else if (handler.CanAcceptChatWithDnd())
			{
				handler.getShell().setVisible(true);
			}
			else if (handler.getShell().isFocusControl() && !handler.getShell().getMinimized())
			{
				handler.getShell().setActive();
			}
		}
	}

	public boolean canBeConsumed()
	{
		return true;
	}
}
