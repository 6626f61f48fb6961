/*
 * Registers this listener with the shared MessageProcessor for a set of event codes and passes
 * each delivered event to the consumer given at construction. add and remove keep the local code
 * list and the processor registrations in step. dispose deregisters every tracked code, then drops
 * the consumer and the list, so add, remove or getAll called afterwards throw
 * NullPointerException.
 */
package com.ibm.collaboration.realtime.chatwindow.conversation;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventListenerInf;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MessageEventSpy implements MessageEventListenerInf {
    private static final Logger logger = Logger.getLogger(MessageEventSpy.class.getName());

    private Consumer<MessageEvent> consumer;
    /**
     * Holds each registered code at most once, and also serves as the lock for add, remove and
     * getAll.
     */
    private List<MessageEventCode> events = Collections.synchronizedList(new ArrayList<>());

    public MessageEventSpy(Consumer<MessageEvent> consumer) {
        super();
        this.consumer = consumer;
    }
    public void dispose() {
        removeAll();

        this.consumer = null;
        this.events = null;
    }

    public static MessageEventSpy create(MessageEventCode event, Consumer<MessageEvent> consumer) {
        return new MessageEventSpy(consumer)
                .add(event);
    }
    public MessageEventSpy add(MessageEventCode... event) { return add(Arrays.asList(event)); }
    public MessageEventSpy add(List<MessageEventCode> events) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("add %d events:\n\t%s"
                    , events.size()
                    , events.stream().map(event -> event.getCode()).sorted().collect(Collectors.joining("\n\t"))));
        }

        // The contains check runs lazily per element under the lock, so a code repeated in the
        // argument, or added by a concurrent call, is registered only once; add(A, A) registers A
        // a single time.
        synchronized (this.events) {
            events.stream()
                    .filter(event -> !this.events.contains(event))
                    .forEach(event -> {
                        this.events.add(event);
                        MessageProcessor.getInstance().registerEventListener(event, this);
                    });
        }

        return this;
    }
    public MessageEventSpy remove(MessageEventCode... event) { return remove(Arrays.asList(event)); }
    public MessageEventSpy remove(List<MessageEventCode> events) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("remove %d events:\n\t%s"
                    , events.size()
                    , events.stream().map(event -> event.getCode()).sorted().collect(Collectors.joining("\n\t"))));
        }

        synchronized (this.events) {
            // The filter relies on the boolean from List.remove, so only codes actually tracked
            // are deregistered; remove(A, A) deregisters A once, and untracked codes are ignored.
            events.stream()
                    .filter(event -> this.events.remove(event))
                    .forEach(event -> MessageProcessor.getInstance().deRegisterEventListener(event, this));
        }


        return this;
    }

    public MessageEventSpy removeAll() {
        // getAll returns a copy, so remove can iterate it while removing from the live list
        // without a ConcurrentModificationException.
        return remove(getAll());
    }

    public List<MessageEventCode> getAll() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static String toString(MessageEvent message) {
        return String.format("[%s]\n\t%s"
                , message.getMessageEventCodeString()
                , Util.toString(message.getPropertiesMap()));
    }

    @Override
    // MessageEventListenerInf
    public void processEvent(MessageEvent message) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(String.format("MessageEvent %s", toString(message)));
        }

        // A failing consumer is logged at WARNING instead of propagating into the processor's
        // dispatch; after dispose the null consumer fails here the same way.
        try {
            consumer.accept(message);
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.log(Level.WARNING, "MessageSpy Failed to process event", e);
            }
        }
    }

    @Override
    // MessageEventListenerInf
    public boolean canBeConsumed() {
        return false;
    }
}
