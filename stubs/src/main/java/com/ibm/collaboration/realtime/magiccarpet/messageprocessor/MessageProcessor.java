/* Stand-in for the chat client's platform: the client's event bus, delivering posted events to the listeners of their codes. */
package com.ibm.collaboration.realtime.magiccarpet.messageprocessor;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCallback;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventListenerInf;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * postMessageEvent queues the event and returns at once. One daemon thread takes the events in
 * the order they were posted and hands each to the listeners registered for its code, in the order
 * they registered. A MessageEventGuiAdapter passes the event on to the display thread itself; other
 * listeners run on the bus thread. A failing listener is logged and the others still get the event.
 * Callbacks see every event (or those of their filter) before and after delivery; one answering
 * false to beforeProcessing stops delivery of that event.
 */
public class MessageProcessor {
	private static final Logger logger = Logger.getLogger(MessageProcessor.class.getName());

	private static MessageProcessor instance;

	private final Map<MessageEventCode, List<MessageEventListenerInf>> listeners = new ConcurrentHashMap<MessageEventCode, List<MessageEventListenerInf>>();
	private final List<MessageEventListenerInf> everyEventListeners = new CopyOnWriteArrayList<MessageEventListenerInf>();
	private final List<MessageEventCallback> callbacks = new CopyOnWriteArrayList<MessageEventCallback>();
	private final BlockingQueue<MessageEvent> queue = new LinkedBlockingQueue<MessageEvent>();

	private MessageProcessor() {
		Thread dispatcher = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						dispatch(queue.take());
					} catch (InterruptedException e) {
						return;
					} catch (Throwable t) {
						logger.log(Level.SEVERE, "Event dispatch failed", t); //$NON-NLS-1$
					}
				}
			}
		}, "MessageProcessor"); //$NON-NLS-1$
		dispatcher.setDaemon(true);
		dispatcher.start();
	}

	public static synchronized MessageProcessor getInstance() {
		if (instance == null) {
			instance = new MessageProcessor();
		}
		return instance;
	}

	/** A new id, unique for this run and across runs. */
	public static String generateUniqueID() {
		return UUID.randomUUID().toString();
	}

	/** Queues the event for delivery; returns before any listener sees it. */
	public void postMessageEvent(MessageEvent event) {
		if (event != null) {
			queue.add(event);
		}
	}

	/** Registers the listener for events of the code; a second registration of the same pair is ignored. */
	public void registerEventListener(MessageEventCode code, MessageEventListenerInf listener) {
		if (code == null || listener == null) {
			return;
		}
		List<MessageEventListenerInf> list = listeners.computeIfAbsent(code, c -> new CopyOnWriteArrayList<MessageEventListenerInf>());
		((CopyOnWriteArrayList<MessageEventListenerInf>) list).addIfAbsent(listener);
	}

	/** Registers the listener for every event (the client's own registration of the listeners plug-ins contribute). */
	public void registerEventListener(MessageEventListenerInf listener) {
		((CopyOnWriteArrayList<MessageEventListenerInf>) everyEventListeners).addIfAbsent(listener);
	}

	public void deRegisterEventListener(MessageEventCode code, MessageEventListenerInf listener) {
		if (code == null || listener == null) {
			return;
		}
		List<MessageEventListenerInf> list = listeners.get(code);
		if (list != null) {
			list.remove(listener);
		}
	}

	public void registerEventCallback(MessageEventCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void deRegisterEventCallback(MessageEventCallback callback) {
		callbacks.remove(callback);
	}

	private void dispatch(MessageEvent event) {
		for (MessageEventCallback callback : callbacks) {
			if (wants(callback, event)) {
				try {
					if (!callback.beforeProcessing(event)) {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("Event " + event.getMessageEventCodeString() + " stopped by " + callback.getSource()); //$NON-NLS-1$ //$NON-NLS-2$
						}
						return;
					}
				} catch (RuntimeException e) {
					logger.log(Level.WARNING, "Event callback failed: " + callback.getSource(), e); //$NON-NLS-1$
				}
			}
		}
		List<MessageEventListenerInf> list = new java.util.ArrayList<MessageEventListenerInf>(everyEventListeners);
		list.addAll(listeners.getOrDefault(event.getMessageEventCode(), List.of()));
		for (MessageEventListenerInf listener : list) {
			try {
				listener.processEvent(event);
			} catch (Throwable t) {
				logger.log(Level.WARNING, "Event listener " + listener.getClass().getName() //$NON-NLS-1$
						+ " failed for " + event.getMessageEventCodeString(), t); //$NON-NLS-1$
			}
		}
		for (MessageEventCallback callback : callbacks) {
			if (wants(callback, event)) {
				try {
					callback.afterProcessing(event);
				} catch (RuntimeException e) {
					logger.log(Level.WARNING, "Event callback failed: " + callback.getSource(), e); //$NON-NLS-1$
				}
			}
		}
	}

	private static boolean wants(MessageEventCallback callback, MessageEvent event) {
		MessageEvent[] filter = callback.getMessageEventFilter();
		if (filter == null) {
			return true;
		}
		for (MessageEvent f : filter) {
			if (f != null && event.matches(f.getMessageEventCode())) {
				return true;
			}
		}
		return false;
	}
}
