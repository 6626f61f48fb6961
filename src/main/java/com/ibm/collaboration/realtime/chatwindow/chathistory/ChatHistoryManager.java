/*
 * Queues chat history queries per community, sends them to that community's native
 * ChatHistoryClient once its history service reports itself available, and routes each
 * asynchronous reply back to the caller's listener. add creates one Client per community id, and
 * that Client listens for service and response events. A Client's query methods build a Request
 * whose consumer makes the native call, put it in the shared requests set and call checkPending. A
 * request is submitted only once: execute marks it pending and arms a timeout on the shared timer.
 * Success, failure and timeout all end in complete, which removes the request and calls its
 * listener at most once; failures and timeouts pass an empty list. The Request's hashCode is at
 * once the id returned to callers, the id given to the native API and the key used to match
 * replies.
 */
package com.ibm.collaboration.realtime.chatwindow.chathistory;

import com.ibm.collaboration.realtime.chatwindow.conversation.ImHelper;
import com.ibm.collaboration.realtime.chatwindow.reaction.ChatReactionManager;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.lotus.sametime.chat.ChatService;
import com.lotus.sametime.chat.ChatSessionType;
import com.lotus.sametime.chat.history.ChatHistoryClient;
import com.lotus.sametime.chat.history.ChatHistoryListener;
import com.lotus.sametime.chat.history.ChatHistoryMessageFilter;
import com.lotus.sametime.chat.history.protocol.ChatHistoryMessage;
import com.lotus.sametime.chat.history.protocol.ChatHistoryQueryResponse;
import com.lotus.sametime.core.comparch.STSession;
import com.lotus.sametime.core.types.STId;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Manages chat history requests. When a request occurs before the local
 * service is available, it is queued so it can be processed later.
 *
 * The native API provides asynchronous methods; completed responses are
 * matched back to their queued requests and delivered to the request listener.
 */
public class ChatHistoryManager {
    private static final Logger logger = Logger.getLogger(ChatHistoryManager.class.getName());
    /**
     * Shared timer; its single background thread runs the timeout task of every request.
     */
    private static final Timer TIMER = new Timer();
    /**
     * How long a submitted request waits for a reply before run() ends it as failed with an empty
     * result.
     */
    public static final long DEFAULT_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyyMMdd HH:mm:ss.SSS");
    private static final ChatHistoryManager instance = new ChatHistoryManager();

    /**
     * Keyed by community id; only add puts entries, so there is at most one Client per id.
     */
    private Map<String, Client> clients = Collections.synchronizedMap(new HashMap<>());
    /**
     * Every queued or in-flight request of every community; a request leaves the set when it
     * completes, times out or is cancelled. Streams over it run inside synchronized (requests), as
     * the synchronized wrapper requires for iteration.
     */
    private Set<Request> requests = Collections.synchronizedSet(new HashSet<>());

    private ChatHistoryManager() {
    }

    public static ChatHistoryManager getDefault() {
        return instance;
    }

    /**
     * Disposes every client, which also cancels its requests, then forgets them all; add must be
     * called again before queries for a community return anything but 0.
     */
    public synchronized void reset() {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("reset");
        }

        synchronized (clients) {
            clients.values().forEach(client -> client.dispose());
            clients.clear();
        }
    }

    /**
     * The check and the put share the map's lock, so concurrent adds for one id build only one
     * Client and register only one native listener. A repeated add is ignored.
     */
    public void add(String comId) {
        synchronized (clients) {
            if (!clients.containsKey(comId)) {
                clients.put(comId, new Client(comId));

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("[%s] added, %d clients", comId,
                            clients.size()));
                }
            }
        }
    }

    /**
     * Disposing after removal cancels the client's outstanding requests, so their listeners are
     * never called.
     */
    public void remove(String comId) {
        final Client client = clients.remove(comId);

        if (client != null) {
            client.dispose();

            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("[%s] removed, %d clients", comId,
                        clients.size()));
            }
        }
    }

    /**
     * Returns the handle for cancel, or 0 when no client was added for comId, in which case scan
     * is never called. Throws IllegalArgumentException when context is neither a user id nor a
     * place. The sequence query is used only when beforeSeq and afterSeq are both positive.
     */
    public int querySince(
            String comId,
            Object context,
            final long since,
            final int maxCount,
            long beforeSeq,
            long afterSeq,
            Consumer<List<ChatHistoryMessage>> scan)
            throws IllegalArgumentException {
        final Client client = clients.get(comId);
        Request request = null;

        if (client != null) {
            request = client.querySince(context, since, maxCount, beforeSeq, afterSeq, scan);
        }

        return request != null ? request.id() : 0;
    }

    /**
     * Forward query between two sequence numbers; the client adds one to beforeSeq before choosing
     * the native call.
     */
    public int queryBetween(
            String comId,
            Object context,
            long beforeSeq,
            long afterSeq,
            Consumer<List<ChatHistoryMessage>> scan)
            throws IllegalArgumentException {
        final Client client = clients.get(comId);
        Request request = null;

        if (client != null) {
            request = client.queryBetween(context, beforeSeq, afterSeq, scan);
        }

        return request != null ? request.id() : 0;
    }

    /**
     * Reverse query for up to maxCount messages below sinceSeq; it always uses the plain,
     * non-sequence native call.
     */
    public int queryBefore(
            String comId,
            Object context,
            long sinceSeq,
            int maxCount,
            Consumer<List<ChatHistoryMessage>> scan)
            throws IllegalArgumentException {
        final Client client = clients.get(comId);
        Request request = null;

        if (client != null) {
            request = client.queryBefore(context, sinceSeq, maxCount, scan);
        }

        return request != null ? request.id() : 0;
    }

    /**
     * Returns true only if the request was still queued or in flight. Afterwards its timeout is
     * disarmed and its listener dropped, so a late native reply is logged as not found and
     * ignored. No native call is made to stop a query already sent.
     */
    public boolean cancel(int requestId) {
        Request request = null;

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("[0x%x] cancel request", requestId));
        }

        synchronized (requests) {
            request = requests.stream().filter(req -> req.id() == requestId)
                    .findFirst().orElse(null);

            if (request != null) {
                request.dispose();
                requests.remove(request);
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("[0x%x] not found", requestId));
                }
            }
        }

        return request != null ? true : false;
    }

    /**
     * Runs execute on every request not yet submitted, across all communities and not just the
     * caller's. Requests whose community is unavailable are skipped by execute and stay
     * unsubmitted, so a later call, for example from serviceAvailable, retries them.
     */
    private void checkPending() {
        synchronized (requests) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("%d/%d pending",
                        requests.stream().filter(request -> request.pending())
                        .count(), requests.size()));
            }

            requests.stream().filter(request -> !request.pending())
                    .forEach(request -> request.execute());
        }
    }

    /**
     * Every request ends here. Finding it by id, cancelling its timeout and removing it all happen
     * under one lock, so a reply that races a timeout reaches the listener only once. with is
     * handed the listener and decides what to pass it.
     */
    private void complete(int requestId,
            Consumer<Consumer<List<ChatHistoryMessage>>> with) {
        Request request = null;

        synchronized (requests) {
            request = requests.stream().filter(req -> req.id() == requestId)
                    .findFirst().orElse(null);

            if (request == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("[0x%x] request not found",
                            requestId));
                }
            } else {
                request.cancel();
                requests.remove(request);

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("[0x%x] complete in %dms",
                            requestId, request.et()));
                }
            }
        }

        // The listener runs after the requests lock is released, so its code does not hold up
        // queries, completions and timeouts that need that lock.
        if (request != null) {
            try {
                with.accept(request.listener);
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * A response with a non-zero code is handled as an error, so the listener gets an empty list;
     * comId is passed on for the reaction summary fetch.
     */
    private void onSuccess(ChatHistoryQueryResponse response, String comId) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("[0x%x] chat history success, response 0x%x",
                    response.getRequestId(), response.getResponseCode()));
        }

        if (response.getResponseCode() != 0) {
            onError(response.getRequestId(), response.getResponseCode());
        } else {
            complete(response.getRequestId(), consumer -> {
                List<ChatHistoryMessage> messages = response.getMessages();

                // A null list becomes an empty one, so listeners never receive null.
                if (messages == null) {
                    messages = Collections.emptyList();
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("[0x%x] %d messages received",
                            response.getRequestId(), messages.size()));
                }

                try {
                    // The reaction summary job starts before the listener sees the list; if it
                    // throws, the listener is skipped and the exception is only printed.
                    ChatReactionManager.getDefault().runJobFetchReactionSummary(messages, comId);
                    consumer.accept(messages);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            });
        }
    }

    /**
     * Handles native failures, non-zero success codes and timeouts, which use Integer.MIN_VALUE.
     * In each case the listener receives an empty list, so callers see the same result as for an
     * empty history.
     */
    private void onError(int requestId, int responseCode) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format(
                    "[0x%x] chat history error, reason 0x%x", requestId,
                    responseCode));
        }

        complete(requestId, consumer -> {
            try {
                consumer.accept(Collections.emptyList());
            } catch (Exception err) {
                err.printStackTrace();
            }
        });
    }

    /**
     * One query. Its TimerTask role is the timeout, time stays 0 until execute submits it,
     * consumer makes the native call and listener receives the result.
     */
    private class Request extends TimerTask {
        ChatHistoryManager.Client owner;
        Consumer<List<ChatHistoryMessage>> listener;
        Consumer<Request> consumer;
        AtomicLong time = new AtomicLong();

        Request() {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("[0x%x] new request", id()));
            }
        }

        /**
         * Disarms the timeout and drops references; only cancel calls it, and cancel also removes
         * the request from the set.
         */
        void dispose() {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("[0x%x] dispose request", id()));
            }

            cancel();

            owner = null;
            listener = null;
            consumer = null;
        }

        /**
         * True once execute has set time. checkPending relies on this so it never submits a
         * request twice or schedules the same TimerTask again, which Timer rejects.
         */
        boolean pending() {
            if (time.get() != 0) {
                return true;
            }

            return false;
        }

        /**
         * Milliseconds since submission; meaningful only once pending() is true.
         */
        long et() {
            return System.currentTimeMillis() - time.get();
        }

        /**
         * The identity hash doubles as the native request id and the caller's handle; replies are
         * matched back by this value.
         */
        int id() {
            return hashCode();
        }

        /**
         * Does nothing while the community is unavailable, so the request stays queued for a later
         * checkPending.
         */
        void execute() {
            if (!owner.available.get()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(
                            String.format("[0x%x] chat history NOT available [%s]",
                                    id(), owner.comId));
                }
            } else {
                // time is set before scheduling, so pending() is already true while the native
                // call runs. If consumer throws, the request stays pending and ends by timeout.
                time.set(System.currentTimeMillis());
                TIMER.schedule(this, DEFAULT_TIMEOUT);

                try {
                    consumer.accept(this);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }

        /**
         * Runs on the timer thread DEFAULT_TIMEOUT after execute and ends the request through
         * onError, so the listener gets an empty list.
         */
        @Override
        public void run() {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("[0x%x] timeout after %dms [%s]",
                        id(), et(), owner.comId));
            }

            onError(id(), Integer.MIN_VALUE);
        }

        /**
         * Stops only the timeout; it has no effect on a native query already sent.
         */
        public boolean cancel() {
            return super.cancel();
        }
    }

    /**
     * Wraps one community's native history client. available mirrors the serviceAvailable and
     * serviceUnavailable events and decides whether execute may submit.
     */
    private class Client implements ChatHistoryListener {
        String comId;
        ChatHistoryClient client;
        /**
         * Starts false, so queries made before the first serviceAvailable stay queued.
         */
        AtomicBoolean available = new AtomicBoolean();

        Client(String id) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("[%s] new client", id));
            }

            comId = id;


            // The chat component is loaded on the community's session before the chat service is
            // asked for a history client; this object is then registered to receive service and
            // response events.
            final Community community = (Community) CommunityUtil.getCommunity(comId);
            final STSession session = (STSession) community.getRtcSession().getProtocolSession();

            session.loadComponents(new String[] { "com.lotus.sametime.chat.ChatComp" });

            final ChatService chatService = (ChatService) session.getCompApi("com.lotus.sametime.chat.ChatComp");
            client = chatService.createChatHistoryClient();
            client.addListener(this);
        }

        /**
         * Stops listening, then cancels every request this client owns.
         */
        void dispose() {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("[%s] dispose client", comId));
            }

            if (client != null) {
                client.removeListener(this);
                client = null;
            }

            synchronized (requests) {
                // Owned requests are copied to a list first because cancel removes them from the
                // set being streamed; cancel takes the requests lock again, which Java allows
                // because the lock is reentrant.
                requests.stream().filter(request -> request.owner == this)
                        .collect(Collectors.toList())
                        .forEach(request -> cancel(request.id()));
            }
        }

        Request querySince(Object context, long since, int maxCount,
                long beforeSeq, long afterSeq, Consumer<List<ChatHistoryMessage>> scan)
                throws IllegalArgumentException {
            // since and maxCount form an initial reverse filter; the sequence bounds pass through
            // unchanged.
            return query(context, ChatHistoryMessageFilter.createInitialReverseFilter(maxCount, since), beforeSeq, afterSeq, scan);
        }

        Request queryBetween(Object context, long beforeSeq, long afterSeq, Consumer<List<ChatHistoryMessage>> scan)
                throws IllegalArgumentException {
            ChatHistoryMessageFilter filter = new ChatHistoryMessageFilter();
            filter.setDirection(ChatHistoryMessageFilter.Direction.FORWARD);
            // beforeSeq + 1 decides the native call: beforeSeq 0 and afterSeq 50 become 1 and 50
            // and use the sequence query, while beforeSeq -1 becomes 0 and falls back to the plain
            // query.
            return query(context, filter, beforeSeq + 1, afterSeq, scan);
        }

        Request queryBefore(
                Object context,
                long sinceSeq,
                int maxCount,
                Consumer<List<ChatHistoryMessage>> scan)
                throws IllegalArgumentException {
            // The filter starts one below sinceSeq, and passing -1 for both bounds forces the
            // plain query.
            return query(context, ChatHistoryMessageFilter.createSubsequentReverseFilter(
                    sinceSeq - 1, maxCount, 0L), -1, -1, scan);
        }

        /**
         * The consumer captures context, filter and bounds and reads the client field only when
         * execute runs it. If this method throws, nothing has been queued.
         */
        Request query(Object context, ChatHistoryMessageFilter filter, long beforeSeq, long afterSeq, Consumer<List<ChatHistoryMessage>> listener)
                throws IllegalArgumentException {
            Request request = new Request();

            request.owner = this;
            request.listener = listener;

            // A user id context sends a two-way query with the STId, a place context sends an
            // n-way query with the place string, and anything else throws.
            if (ImHelper.Context.ID.is(context)) {
                request.consumer = req -> {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(String.format("submit P2P request; [0x%x]", req.id()));
                    }
                    // The sequence variant needs both bounds positive: 12 and 40 use it, while 0
                    // or -1 on either side selects the plain query.
                    if(beforeSeq > 0 && afterSeq > 0) {
                        client.queryTwoWayMessagesWithSequenceNumber(req.id(),
                                    (STId) context,
                                    beforeSeq,
                                    afterSeq,
                                    ChatSessionType.INSTANT_MESSAGING,
                                    filter,
                                    false);
                    } else {
                        client.queryTwoWayMessages(req.id(),
                                (STId) context,
                                ChatSessionType.INSTANT_MESSAGING,
                                filter,
                                false);
                    }

                };
            } else if (ImHelper.Context.PLACE.is(context)) {
                request.consumer = req -> {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(String.format("submit NWAY request; [0x%x]", req.id()));
                    }

                    if(beforeSeq > 0 && afterSeq > 0) {
                        client.queryNWayMessagesWithSequenceNumber(req.id(),
                                (String) context,
                                beforeSeq,
                                afterSeq,
                                ChatSessionType.INSTANT_MESSAGING,
                                filter,
                                false);
                    } else {
                        client.queryNWayMessages(req.id(),
                                (String) context,
                                ChatSessionType.INSTANT_MESSAGING,
                                filter,
                                false);
                    }
                };
            } else {
                throw new IllegalArgumentException(String.format("unknown context type [%s]",
                        context.getClass().getName()));
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format(
                        "queue request; [0x%x] [%s] [%s] [%d] [%d] [%s] [%s] [%s]",
                        request.id(),
                        context,
                        filter.getDirection(),
                        filter.getOffset(),
                        filter.getSize(),
                        DATE_FORMAT.format(new Date(filter.getNotBefore())),
                        DATE_FORMAT.format(new Date(filter.getNotAfter())),
                        comId));
            }

            // The request is added before checkPending, so an available community submits it at
            // once; otherwise it waits for serviceAvailable.
            requests.add(request);
            checkPending();

            return request;
        }

        // ChatHistoryListener overrides

        @Override
        public void serviceAvailable() {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("[%s] chat history available", comId));
            }

            // compareAndSet only detects a repeat for logging; checkPending runs either way.
            if (!available.compareAndSet(false, true)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format("[%s] chat history was already available", comId));
                }
            }

            checkPending();
        }

        @Override
        public void serviceUnavailable(int reason) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format(
                        "[%s] chat history NOT available, reason 0x%x", comId,
                        reason));
            }

            // Requests already sent keep waiting for a reply or their timeout; new ones stay
            // queued until the service is available again.
            if (!available.compareAndSet(true, false)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine(String.format(
                            "[%s] chat history was already NOT available", comId));
                }
            }
        }

        /**
         * Every failure callback, with or without sequence numbers, goes to onError and every
         * received callback to onSuccess; the request id alone finds the request.
         */
        @Override
        public void twoWayMessagesResponseFailed(int requestId, int responseCode) {
            onError(requestId, responseCode);
        }

        @Override
        public void twoWayMessagesResponseReceived(ChatHistoryQueryResponse response) {
            onSuccess(response, comId);
        }

        @Override
        public void nWayMessagesResponseFailed(int requestId, int responseCode) {
            onError(requestId, responseCode);
        }

        @Override
        public void nWayMessagesResponseReceived(ChatHistoryQueryResponse response) {
            onSuccess(response, comId);
        }

        @Override
        public void nWayMessagesResponseReceivedWithSequenceNumber(ChatHistoryQueryResponse response) {
            onSuccess(response, comId);
        }

        @Override
        public void twoWayMessagesResponseReceivedWithSequenceNumber(ChatHistoryQueryResponse response) {
            onSuccess(response, comId);
        }

        @Override
        public void twoWayMessagesResponseFailedWithSequenceNumber(int requestId, int responseCode) {
            onError(requestId, responseCode);
        }

        @Override
        public void nWayMessagesResponseFailedWithSequenceNumber(int requestId, int responseCode) {
            onError(requestId, responseCode);
        }
    }
}
