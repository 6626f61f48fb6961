/*
 * Bridges chat requests for offline messages to the Sametime offline message service of one
 * community. The constructor fetches the service component from the community's protocol session
 * and registers for service events, which handleOfflineMessageEvent turns into viewer refreshes or
 * an error dialog. For each partner, openOfflineImChannel creates an offline Im wrapped in an
 * OfflineImHandler, kept in a map keyed by partner ID, and postOfflineMessage and
 * closeOfflineImChannel look that handler up. The handler listens on its Im and reports open,
 * timeout, failure, close and incoming text as MessageEvents posted to MessageProcessor, each
 * tagged with the conversation ID.
 */
package com.ibm.collaboration.realtime.chat.offlinemessage;

import com.hcl.sametime.ledger.LedgerFactory;
import com.hcl.sametime.ledger.Receipt;
import com.ibm.collaboration.realtime.chatwindow.conversation.Conversations;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.rtcadapter.RtcAdapterPlugin;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.constants.EncLevel;
import com.lotus.sametime.core.types.STId;
import com.lotus.sametime.core.types.STUser;
import com.lotus.sametime.im.Im;
import com.lotus.sametime.im.ImEvent;
import com.lotus.sametime.im.ImListener;
import com.lotus.sametime.offlinemessages.OfflineMessage;
import com.lotus.sametime.offlinemessages.OfflineMessageEvent;
import com.lotus.sametime.offlinemessages.OfflineMessageListener;
import com.lotus.sametime.offlinemessages.OfflineMessageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.progress.UIJob;

public class OfflineMessageSvcHandler implements OfflineMessageListener {
    /**
     * Set once in the constructor, and null when the community's protocol session is not an
     * STSession.
     */
    private final OfflineMessageService offlineMsgSvc;
    /**
     * Holds one handler per partner ID and is created lazily by getOfflineImHandlers. An entry is
     * replaced when a channel is reopened and removed by imClosed of the handler that is still
     * current.
     */
    private HashMap<String, OfflineImHandler> offlineImHandlers;
    private final String communityId;
    private final static Logger logger = Logger.getLogger(OfflineMessageSvcHandler.class.getPackage().getName());

    public OfflineMessageSvcHandler(String communityId) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(NLS.bind(LogMessages.initializeOfflineMsgService, communityId));
        }
        this.communityId = communityId;
        CommunityInternal commu = CommunityUtil.getCommunity(communityId);
        Object protocolSession = commu.getRtcSession().getProtocolSession();
        // Only an STSession exposes the offline message component. Any other session leaves the
        // service null and registers no listener.
        if (protocolSession instanceof STSession) {
            offlineMsgSvc = (OfflineMessageService) ((STSession) protocolSession)
                    .getCompApi("com.lotus.sametime.offlinemessages.OfflineMessageComp");
            // This registration is what routes service events to handleOfflineMessageEvent.
            offlineMsgSvc.addOfflineMessageListener(this);
        } else {
            offlineMsgSvc = null;
        }
    }

    /**
     * Synchronized so that concurrent first callers share one map instead of each creating their
     * own.
     */
    private synchronized HashMap<String, OfflineImHandler> getOfflineImHandlers() {
        if (offlineImHandlers == null) {
            offlineImHandlers = new HashMap<String, OfflineImHandler>();
        }
        return offlineImHandlers;
    }

    /**
     * Sends the text over the partner's open offline Im and announces it as sent. When there is no
     * handler or its Im is not open, it posts ImOfflineTextSendFailed with an error naming the
     * partner instead. The event must carry partnerID, text, conversationID and a Boolean
     * isRichText, because isRichText is unboxed directly.
     */
    public void postOfflineMessage(MessageEvent message) {
        String partnerID = (String) message.getProperty("partnerID");
        String text = (String) message.getProperty("text");
        boolean isRichText = (Boolean) message.getProperty("isRichText");

        OfflineImHandler offlineImHandler = getOfflineImHandlers().get(partnerID);
        if (offlineImHandler != null) {
            Im im = offlineImHandler.getIm();
            if (im.isOpen()) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(NLS.bind(LogMessages.sendOfflineMessage, text));
                }
                im.sendText(true, text);

                // Writes the sent text to the partner's ledger, passing a factory that creates a
                // new ledger. The resulting receipt travels with the ImTextSent event.
                Receipt receipt = RtcAdapterPlugin.getLedgerWith(partnerID, () -> LedgerFactory.INSTANCE.create(""))
                        .write(text);

                MessageEvent textSendEvent = new MessageEvent(MessageEventConstants.ImTextSent);
                textSendEvent.setProperty("receipt", receipt);
                String cid = (String) message.getProperty("conversationID");
                textSendEvent.setProperty("conversationID", cid);
                // The same text is stored under richText or plainText according to the flag, and
                // isMixedContent mirrors that flag.
                if (isRichText) {
                    textSendEvent.setProperty("richText", text);
                } else {
                    textSendEvent.setProperty("plainText", text);
                }
                textSendEvent.setProperty("isMixedContent", isRichText);
                MessageProcessor.getInstance().postMessageEvent(textSendEvent);
                // Returning here keeps the failure event below from also being posted.
                return;
            }
        }

        // offlineImHandler == null OR offlineIm is not open
        MessageEvent offlineIMFail = new MessageEvent(MessageEventConstants.ImOfflineTextSendFailed);
        String cid = (String) message.getProperty("conversationID");
        offlineIMFail.setProperty("conversationID", cid);

        // Looks up the partner's display name in this handler's community to build the error text.
        String errorMsg = NLS.bind(Messages.error_offlineMsgNoOpenImFound, PeopleUtil.getPerson(partnerID, communityId)
                .getDisplayName());
        offlineIMFail.setProperty("title", Messages.error_offlineMsgServiveErrorTitle);
        offlineIMFail.setProperty("errorMsg", errorMsg);
        MessageProcessor.getInstance().postMessageEvent(offlineIMFail);

    }

    /**
     * Creates a new offline Im unless the partner already has an open one. An open one is reused:
     * it is rebound to the given conversation and reported as OfflineImOpenSuccess at once. On the
     * create path, success is reported later by the handler's imOpened.
     */
    public void openOfflineImChannel(String partnerID, String conversationId) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(NLS.bind(LogMessages.openOfflineMsgChannel, partnerID));
        }

        OfflineImHandler imHandler = getOfflineImHandlers().get(partnerID);
        // A handler whose Im was cleared on close, or whose Im is not open (including one still
        // opening), is treated as unusable and replaced.
        if ((imHandler == null) || (imHandler.getIm() == null || !imHandler.getIm().isOpen())) {
            if (imHandler != null) {
                // Stops the replaced handler's pending timer so the abandoned attempt posts no
                // OfflineIMOpenTimeOut.
                imHandler.cancelTimeoutMonitor();
            }

            // Now create the offline im conversation
            Im offlineIm = offlineMsgSvc.createOfflineIm(
                    new STUser(new STId(partnerID, ""), "", ""),
                    EncLevel.ENC_LEVEL_RC2_40, 1);
            // The handler subscribes itself to the new Im in its constructor, before open is
            // called below, so the open callbacks reach it.
            imHandler = new OfflineImHandler(offlineIm, conversationId, partnerID);
            // The map entry is replaced before open. As a result, imClosed from an older Im finds
            // a different current handler and leaves this entry alone.
            getOfflineImHandlers().put(partnerID, imHandler);
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(NLS.bind(LogMessages.openOfflineIMChannel, partnerID));
            }

            offlineIm.open();
            // Bounds the wait for imOpened or openImFailed by the configured buffer timeout.
            imHandler.runTimeoutMonitor();
        } else {
            imHandler.setConversationID(conversationId);
            MessageEvent imOpenSuccessEvent = new MessageEvent(MessageEventConstants.OfflineImOpenSuccess);
            imOpenSuccessEvent.setProperty("conversationID", conversationId);
            MessageProcessor.getInstance().postMessageEvent(imOpenSuccessEvent);
        }

    }

    /**
     * Only closes an Im that is open. Removing the map entry and posting OfflineImClosed happen in
     * the handler's imClosed callback.
     */
    public void closeOfflineImChannel(String partnerID) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(NLS.bind(LogMessages.closeOfflineMsgChannel, partnerID));
        }

        OfflineImHandler offlineImHandler = getOfflineImHandlers().get(partnerID);

        if (offlineImHandler != null) {
            Im offlineIm = offlineImHandler.getIm();
            if (offlineIm != null && offlineIm.isOpen()) {
                offlineIm.close(0);
            }
        }
    }

    public OfflineMessageService getOfflineMessageService() {
        return this.offlineMsgSvc;
    }

    /**
     * Listens on one partner's offline Im and turns its lifecycle callbacks into MessageEvents.
     * Because setConversationID can change conversationID when the channel is reused, later events
     * carry the latest conversation.
     */
    private class OfflineImHandler implements ImListener {
        private Im im;
        private String conversationID;
        /**
         * Set only by the timer task. Once it is true, a late imOpened closes the Im instead of
         * reporting success.
         */
        private boolean isTimeout = false;
        private Timer timeoutMonitor = null;
        private final String partnerID;

        public OfflineImHandler(Im im, String convID, String partnerID) {
            this.im = im;
            this.partnerID = partnerID;
            conversationID = convID;
            this.im.addImListener(this);
        }

        /**
         * Skipped after the timer has fired. It does nothing before runTimeoutMonitor has run or
         * when the timeout is 0.
         */
        private void cancelTimeoutMonitor() {
            if (!isTimeout && timeoutMonitor != null) {
                timeoutMonitor.cancel();
            }
        }

        /**
         * A preference value of 0 disables the timeout. Otherwise the value is in seconds, so 30
         * schedules the task at 30000 ms.
         */
        public void runTimeoutMonitor() {
            int timeout = RtcAdapterPlugin.getMessageBufferTimeoutSeconds();
            if (timeout != 0) {
                timeoutMonitor = new Timer("OfflineIMTimeoutTimer");
                timeoutMonitor.schedule(new TimerTask() {
                    public void run() {
                        // Set before posting, so any imOpened arriving after this point closes the
                        // Im rather than signalling success.
                        isTimeout = true;
                        if (logger.isLoggable(Level.SEVERE)) {
                            logger.severe(NLS.bind(LogMessages.err_openOfflineMsgImTimeout, partnerID));
                        }
                        MessageEvent offlineIMTimeoutEvent = new MessageEvent(
                                MessageEventConstants.OfflineIMOpenTimeOut);
                        offlineIMTimeoutEvent.setProperty("conversationID", conversationID);
                        offlineIMTimeoutEvent.setProperty("partnerID", partnerID);
                        MessageProcessor.getInstance().postMessageEvent(offlineIMTimeoutEvent);
                    }
                }, timeout * 1000);
            }
        }

        public Im getIm() {
            return im;
        }

        public void setConversationID(String convID) {
            conversationID = convID;
        }

        /**
         * Data on an offline Im is only logged as a warning and then dropped.
         */
        public void dataReceived(ImEvent event) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(NLS.bind(LogMessages.warn_dataReceivedByOfflineIM, partnerID));
            }
            return;
        }

        /**
         * Only the handler still registered for the partner detaches its listener, removes the map
         * entry and clears its Im. A superseded handler skips this step so it cannot remove its
         * replacement. Both kinds of handler post OfflineImClosed, setting reopen to false when
         * reopenClosedOfflineIm rejects the reason and leaving reopen unset otherwise.
         */
        public void imClosed(ImEvent event) {
            OfflineImHandler currentHandler = getOfflineImHandlers().get(partnerID);
            if (currentHandler == this) {
                if (logger.isLoggable(Level.FINE)) {
                    int code = event.getReason();
                    logger.fine(NLS.bind(LogMessages.closeIMChannel, partnerID, Integer.toHexString(code)));
                }

                im.removeImListener(this);
                OfflineMessageSvcHandler.this.getOfflineImHandlers().remove(partnerID);
                im = null;
            }

            cancelTimeoutMonitor();
            MessageEvent closeOfflineIM = new MessageEvent(MessageEventConstants.OfflineImClosed);
            closeOfflineIM.setProperty("conversationID", conversationID);

            if (!reopenClosedOfflineIm(event.getReason())) {
                closeOfflineIM.setProperty("reopen", Boolean.FALSE);
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(LogMessages.reopenImChannel);
                }
            }

            MessageProcessor.getInstance().postMessageEvent(closeOfflineIM);
            return;
        }

        /**
         * Returns false for the fixed reason checked first and for any code listed,
         * comma-separated, in the rtcadapter skip-reopen preference. Otherwise it returns true.
         * Example: with the preference "-1,abc,42" and errorCode 42, the -1 token does not match,
         * abc is logged as invalid and skipped, and 42 returns false.
         */
        private boolean reopenClosedOfflineIm(int errorCode) {
            /*
             * No need to reopen offline IM channel when it is closed by communication library.
             */
            if (-2147483082 == errorCode) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(LogMessages.offlineChannelClosedByCL);
                }

                return false; // Need not to reopen the offline IM when it is closed by communication library.
            }

            /*
             * Error codes listed in the preference do not reopen the offline IM.
             */
            IPreferencesService prefService = Platform.getPreferencesService();
            // Read with a null default, so an unset preference yields null, the loop is skipped,
            // and the method returns true.
            String offlineImErrors = prefService.getString("com.ibm.collaboration.realtime.rtcadapter",
                    RtcAdapterPlugin.PREF_SKIP_REOPEN_OFFLINE_IM_ERROR_CODES, null, null);
            if (offlineImErrors != null && offlineImErrors.length() > 0) {
                // Tokens are not trimmed, so an entry with a space after the comma fails to parse
                // and is skipped as invalid.
                StringTokenizer st = new StringTokenizer(offlineImErrors, ",");
                while (st.hasMoreTokens()) {
                    String imErrorStr = st.nextToken();

                    try {
                        int code = Integer.parseInt(imErrorStr);
                        if (errorCode == code) {
                            // No need to reopen this offline im channel.
                            if (logger.isLoggable(Level.FINE)) {
                                logger.fine(
                                        NLS.bind(
                                                LogMessages.willNotReopenOfflineIm,
                                                code));
                            }
                            return false;
                        }
                    } catch (NumberFormatException e) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine(NLS.bind(LogMessages.invalidSkipReopenOfflineImErrorCode, imErrorStr));
                        }
                    }

                }
            }

            return true;
        }

        /**
         * Reports success and stops the timer unless the timeout has already fired. In that case
         * the late-opened Im is closed instead.
         */
        public void imOpened(ImEvent event) {
            if (!isTimeout) {
                cancelTimeoutMonitor();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(NLS.bind(LogMessages.offlineMsgImOpenSuccess, partnerID));
                }

                MessageEvent offlineIMSucess = new MessageEvent(MessageEventConstants.OfflineImOpenSuccess);
                offlineIMSucess.setProperty("conversationID", conversationID);
                MessageProcessor.getInstance().postMessageEvent(offlineIMSucess);
            } else {
                im.close(0);
            }

        }

        /**
         * Logs the failure, stops the timer and posts OfflineImOpenFailed. The reason code picks
         * the text: one code gives the service-unavailable text, two codes give the not-allowed
         * text naming the partner, one code gives the recipient-limit text naming the partner, and
         * any other code gives the unknown-error text.
         */
        public void openImFailed(ImEvent event) {
            STUser partnerSTUser = event.getIm().getPartner();
            // The event's Im may have no partner, in which case an empty ID is logged.
            String partnerUID = partnerSTUser == null ? "" : partnerSTUser.getId().getId();
            int code = event.getReason();
            String reasonCodeStr = Integer.toHexString(code);
            logger.warning(NLS.bind(LogMessages.warn_openOfflineMsgImFail, partnerUID, reasonCodeStr));

            cancelTimeoutMonitor();

            MessageEvent offlineIMFailed = new MessageEvent(MessageEventConstants.OfflineImOpenFailed);
            offlineIMFailed.setProperty("conversationID", conversationID);
            String errorMsg = null;
            switch (event.getReason()) {
                case -2147483635:
                    errorMsg = Messages.error_offlineMsgServiceUnavailable;
                    break;
                case -2147483642:
                case -2147482622:
                    errorMsg = NLS.bind(Messages.error_offlineMsgNotAllowed, PeopleUtil.getPerson(partnerID,
                            communityId).getDisplayName());
                    break;
                case -2147482623:
                    errorMsg = NLS.bind(
                            Messages.error_offlineMsgRecipientLimitExceeded,
                            PeopleUtil.getPerson(partnerID, communityId).getDisplayName());
                    break;
                default:
                    errorMsg = Messages.error_offlineMsgServiceUnknownError;
                    break;
            }
            offlineIMFailed.setProperty("title", Messages.error_offlineMsgServiceNotAvaiTitle);
            offlineIMFailed.setProperty("errorMsg", errorMsg);
            MessageProcessor.getInstance().postMessageEvent(offlineIMFailed);
        }

        /**
         * Forwards text arriving on the offline channel as ImOfflineTextReceived, marked with
         * useSequentialWorkItemThread and msgType text. The text property is omitted when the text
         * is null.
         */
        public void textReceived(ImEvent event) {
            if (logger.isLoggable(Level.FINEST)) {
                String logMsg = NLS.bind(LogMessages.receiveOfflineMsgServerResponse, event.getText());
                logger.finest(logMsg);
            }

            MessageEvent msgEvent = new MessageEvent(MessageEventConstants.ImOfflineTextReceived);
            msgEvent.setProperty("conversationID", conversationID);

            String text = event.getText();
            if (text != null) {
                msgEvent.setProperty("text", text);
            }
            msgEvent.setProperty("useSequentialWorkItemThread", Boolean.TRUE);

            msgEvent.setProperty("partnerID", partnerID);
            msgEvent.setProperty("msgType", "text");

            MessageProcessor.getInstance().postMessageEvent(msgEvent);
        }

    }

    /**
     * Does nothing while offline warnings are disabled in Conversations. For event type 5, the
     * carried messages are copied into a typed list and passed, with the pushed-by-server flag, to
     * OfflineMsgUtil to refresh the viewer. Type 6 logs errors and shows an information dialog.
     * Other types are ignored.
     */
    public void handleOfflineMessageEvent(OfflineMessageEvent event) {
        if (Conversations.getDefault().disableOfflineWarning()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("offline warnings DISABLED");
            }
            return;
        }

        CommunityInternal community = CommunityUtil.getCommunity(communityId);
        switch (event.getType()) {
            case 5:
                List newOfflineMessages = event.getOfflineMessages();
                if (logger.isLoggable(Level.FINE)) {
                    String logMsg = NLS
                            .bind(LogMessages.receiveOfflineMessageFromServer,
                                    new Object[] { newOfflineMessages.size(),
                                            community.getAlias(),
                                            event.pushedByServer() });
                    logger.fine(logMsg);
                }

                ArrayList<OfflineMessage> offlineMessages = new ArrayList<OfflineMessage>(
                        newOfflineMessages.size());
                // Copies the untyped List into a typed ArrayList, casting each element to
                // OfflineMessage.
                for (Iterator it = newOfflineMessages.iterator(); it.hasNext();) {
                    OfflineMessage offlineMessage = (OfflineMessage) it.next();
                    offlineMessages.add(offlineMessage);
                }

                OfflineMsgUtil.handleRefreshOfflineMsgViewer(communityId, offlineMessages, event.pushedByServer());
                break;

            case 6:
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe(NLS.bind(LogMessages.err_queryOfflineMessageFailed,
                            community.getAlias()));
                }

                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning(NLS.bind(LogMessages.warn_cannotReceiveOfflineMessage,
                            CommunityUtil.getCommunity(communityId)));
                }

                // Runs as a UIJob because the dialog must be opened on the SWT UI thread. The
                // shell comes from this community's offline message viewer.
                UIJob job = new UIJob("Refresh Offline Message Viewer With Error Job") {
                    @Override
                    public IStatus runInUIThread(IProgressMonitor monitor) {

                        MessageDialog.openInformation(OfflineMsgUtil.getOfflineMessageViewer(communityId).getShell(),
                                Messages.error_offlineMsgServiveErrorTitle,
                                Messages.error_offlineMsgQueryMsgFailed);
                        return Status.OK_STATUS;
                    }
                };
                job.schedule();
                break;

        }

    }

}
