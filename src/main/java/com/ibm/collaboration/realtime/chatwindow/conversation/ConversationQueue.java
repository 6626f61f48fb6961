/*
 * Delivers conversation items from one community's ConvoMap to a caller-supplied function, one at
 * a time, on a dedicated daemon thread. The constructor starts that thread, registers as a
 * ConvoMap listener and calls init. A successful initStatus starts updates, and each UPDATE event
 * is optionally trimmed by age and count, then appended to a blocking deque that run drains.
 * Removal events close matching chat windows, except those whose names the message-event monitor
 * has recorded in the shared removed set. A timed job reacts if no update arrives within a
 * preference-controlled delay, and dispose tears everything down.
 */
package com.ibm.collaboration.realtime.chatwindow.conversation;

import com.hcl.sametime.convomap.ConvoItem;
import com.hcl.sametime.convomap.ConvoMap;
import com.hcl.sametime.convomap.ConvoMapAdapter;
import com.hcl.sametime.convomap.ConvoMapEvent;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.core.CorePlugin;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.lotus.sametime.core.comparch.STSession;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ConversationQueue extends ConvoMapAdapter implements Runnable {
	
	private static final Logger logger = Logger.getLogger(ConversationQueue.class.getName());

	/**
	 * Startup sleep used by run only on Windows, before the first poll.
	 */
	private static final long QUEUE_POLL_DELAY = 2000L;
	/**
	 * Upper bound on each poll wait, so the loop rechecks whether queue is still set at least this
	 * often.
	 */
	private static final long QUEUE_POLL_TIMEOUT = 5000L;
	/**
	 * Fallback delay in ms for EmptyUpdateMonitor when the convomapInitializationDelay preference
	 * is absent.
	 */
	private static final long DEFAULT_EMPTY_UPDATE_TIMEOUT = 10000L;
	
	private String communityId;
	/**
	 * Returns true when the item was handled; false makes run push the item back onto the head of
	 * the deque.
	 */
	private Function<ConvoItem,Boolean> listener;
	
	private ConvoMap convoMap;
	private Thread thread;
	/**
	 * Set to null by dispose, which is one of the two ways the run loop ends.
	 */
	private LinkedBlockingDeque<ConvoItem> queue = new LinkedBlockingDeque<ConvoItem>();
	
	private ConversationActionMonitor resetMonitor;

	/**
	 * Flips to true on the first UPDATE event and never back; acceptsEmptyUpdates reports its
	 * negation.
	 */
	private AtomicBoolean updatesReceived = new AtomicBoolean();
	/**
	 * Names removed through a ConversationRemove message event; onConvoRemoved consumes each entry
	 * once and skips closing the window for it.
	 */
	private Set<String> removed = new HashSet<String>();
	
	private EmptyUpdateMonitor emptyUpdateMonitor = null;
	
	private AtomicBoolean disposed = new AtomicBoolean();
	
	public ConversationQueue(String communityId, Function<ConvoItem,Boolean> listener) {
		if(logger.isLoggable(Level.FINE))
			logger.fine(String.format("conversation queue [%s]",communityId));
		this.communityId = communityId;
		this.listener = listener;
		// The thread starts before convoMap exists; run touches only queue and listener, so it
		// does not need the map.
		this.thread = new Thread(this,String.format("conversation queue [%s]",communityId));
		this.thread.setDaemon(true);
		this.thread.start();
		try {
			// Any failure here is printed and swallowed, so convoMap or emptyUpdateMonitor can
			// stay null while the instance is still returned.
			convoMap = new ConvoMap((STSession)CommunityUtil.getCommunity(communityId).getRtcSession().getProtocolSession());
			convoMap.addListener(this);
			// Created before init, so that an answer to init that comes at once finds it.
			this.emptyUpdateMonitor = new EmptyUpdateMonitor();
			convoMap.init();
		} catch(Exception e) {
			e.printStackTrace();
		}
		this.resetMonitor = new ConversationActionMonitor();
	}
	
	public synchronized void dispose() {
		// compareAndSet makes every call after the first a logged no-op.
		if(!disposed.compareAndSet(false, true)) {
			if(logger.isLoggable(Level.WARNING))
				logger.warning("already disposed");
			return;
		}
		if(logger.isLoggable(Level.FINE))
			logger.fine("dispose");

		try {
			try {
				// Interrupting makes a pending poll throw InterruptedException, which breaks the
				// run loop.
				thread.interrupt();
			} catch (Exception e) {}
		} finally {
			thread = null;
		}
		try {
			// Runs while convoMap is still set, so the monitor's empty-map check can still call
			// complete(false) here.
			emptyUpdateMonitor.dispose();
		} catch(Exception e) {
		} finally {
			emptyUpdateMonitor = null;
		}
		queue.clear();
		// Nulling the deque also stops the run loop at its next check if the interrupt did not
		// land in a poll.
		queue = null;
		
		this.convoMap.removeListener(this);
		this.convoMap.stopUpdates();
		this.convoMap.shutdown();
		this.convoMap = null;
		this.resetMonitor.dispose();
		this.resetMonitor = null;
	}
	
	public ConvoMap getConvoMap() {
		return convoMap;
	}
	
	public long getSize() {
		return queue.size();
	}
	
	public boolean acceptsEmptyUpdates() {
		return !updatesReceived.get();
	}
	
	@Override
	public synchronized void initStatus(ConvoMapEvent event) {
		if(disposed.get()) {
			if(logger.isLoggable(Level.WARNING))
				logger.warning("already disposed");
			return;
		}
		if(logger.isLoggable(Level.FINE))
			logger.fine(String.format("convo map %sinitialized",(event.isSuccess()?"":"NOT ")));

		if(event.isSuccess()) {
			if(logger.isLoggable(Level.FINE))
				logger.fine("convo map initialized...start updates");
			// Updates are requested only after a successful init; on failure nothing starts and
			// the empty-update job, if scheduled, fires later.
			convoMap.startUpdates();
		}
	}
	
	@Override
	public synchronized void onConvoRemoved(ConvoMapEvent event) {
		if(disposed.get()) {
			if(logger.isLoggable(Level.WARNING))
				logger.warning("already disposed");
			return;
		}
		// removed.remove returns true and clears the entry for names recorded by
		// ConversationActionMonitor, so only other removals reach the window lookup.
		event.getUpdateSet().stream()
		  .filter(item-> !removed.remove(item.getConvoWith()))
		  .forEach(item->{
			  if(logger.isLoggable(Level.FINER))
				  logger.finer(String.format("convo removed [%s]",item.getConvoWith()));
			  // The handler is null when no window exists for the item; otherwise it is closed on
			  // the UI thread.
			  ImHelper.getChatWindowHander(Util.createContext(item,communityId),handler->{
				  if(logger.isLoggable(Level.FINER))
					  logger.finer(String.format("chat window 0x%08x [%s]",(handler!=null)?handler.hashCode():0,item.getConvoWith()));
				  if(handler!=null)
					  Util.execUi(()->handler.close());
			  });
		});
	}
	
	@Override
	public synchronized void onConvoMapUpdate(ConvoMapEvent event) {
		if(disposed.get()) {
			if(logger.isLoggable(Level.WARNING))
				logger.warning("already disposed");
			return;
		}
		if(logger.isLoggable(Level.FINER))
			logger.finer(String.format("convo map update [%s]",event.getType()));

		if(ConvoMapEvent.Type.UPDATE == event.getType()) {
			// If the alwayFilterChats preference was never set, filtering defaults to on.
			boolean filter = ImChatPlugin.getDefault().getPluginPreferences().contains("alwayFilterChats")?ImChatPlugin.getDefault().getPrefAsBoolean("alwayFilterChats"):true;
			Set<ConvoItem> items = event.getUpdateSet();
			// The first UPDATE always turns filtering on and cancels the empty-update job; for
			// example, 40 items with maxChats 25 queue only the 25 newest.
			if(updatesReceived.compareAndSet(false, true)) {
				emptyUpdateMonitor.dispose();
				filter = true;
			} else {
				if( items.size() > 5 ) {
					if(logger.isLoggable(Level.WARNING))
						logger.warning(String.format("received %d updates AFTER initializing",items.size()));
				}
			}
			// A set of zero or one item is never filtered, so a single update is queued even if it
			// is older than maxAge.
			filter = filter && items.size()>1;
			if(logger.isLoggable(Level.FINE))
				logger.fine(String.format("filtering %s",(filter?"ON":"OFF")));
			if(filter)
				items = filterUpdates(items);
		
			if(logger.isLoggable(Level.FINER))
				logger.finer(String.format("%d items; %d are null",items.size(),items.stream().filter(item-> item==null).count()));
			
			if(logger.isLoggable(Level.FINER))
				logger.finer(String.format("queue %d items%s",items.size(),items.stream().map(item->Util.toString(item)).collect(Collectors.joining("\n"))));
			else if(logger.isLoggable(Level.FINE))
				logger.fine(String.format("queue %d items",items.size()));
			
			synchronized(queue) {
				queue.addAll(items);
				if(logger.isLoggable(Level.FINE))
					logger.fine(String.format("%d queued",queue.size()));
			}
			
		}
	}

	/**
	 * Keeps only items newer than maxAge days, newest first, capped at maxChats.
	 */
	private Set<ConvoItem> filterUpdates(Set<ConvoItem> items) {
		int maxChats = ImChatPlugin.getDefault().getPrefAsInt("maxChats");
		// Non-positive preferences fall back to 25 chats and 90 days.
		maxChats = maxChats>0?maxChats:25;
		int maxAge = ImChatPlugin.getDefault().getPrefAsInt("maxChatAge");
		maxAge = maxAge>0?maxAge:90;
		// With 90 days the cutoff is now minus 7,776,000,000 ms.
		long baseDate = new Date().getTime()-TimeUnit.MILLISECONDS.convert(maxAge,TimeUnit.DAYS);
		
		if(logger.isLoggable(Level.FINE))
			logger.fine(String.format("%d chats limited to %d and %d days; %d p2p, %d nway",items.size(),maxChats,maxAge,
					items.stream().filter(item-> Util.isP2P(item) ).count(),
					items.stream().filter(item-> Util.isNway(item) ).count()));
		
		// Items at or before the cutoff are dropped; the sort only selects which ones survive the
		// limit, because collecting into a Set discards that order.
		Set<ConvoItem> result = items.stream()
				.filter(item->item.getTime()>baseDate)
				.sorted(Comparator.comparing(ConvoItem::getTime).reversed())
				.limit(maxChats)
				.collect(Collectors.toSet());

		if(logger.isLoggable(Level.FINE))
			logger.fine(String.format("return %d chats; %d p2p, %d nway",result.size(),
					result.stream().filter(item-> Util.isP2P(item) ).count(),
					result.stream().filter(item-> Util.isNway(item) ).count()));

			return result;
	}
	
	@Override
	public void run() {
		if(disposed.get()) {
			if(logger.isLoggable(Level.WARNING))
				logger.warning("already disposed");
			return;
		}
		if(logger.isLoggable(Level.FINE))
			logger.fine("event queue started");
		
		// On Windows the first poll waits QUEUE_POLL_DELAY, 2000 ms.
		if(Platform.getOS().equals(Platform.OS_WIN32)) {
			if(logger.isLoggable(Level.FINE))
				logger.fine(String.format("[%s] event queue delay, %dms",Platform.getOS(),QUEUE_POLL_DELAY));
			try {
				Thread.sleep(QUEUE_POLL_DELAY);
			} catch (InterruptedException e) {
				// An interrupt during this sleep is only printed; the loop still starts and runs
				// until queue is nulled.
				e.printStackTrace();
			}
		}
		
		while(queue != null) {
			try {
				if(logger.isLoggable(Level.FINEST))
					logger.finest("poll event queue");
				// Returns null after QUEUE_POLL_TIMEOUT so the loop condition is re-evaluated.
				ConvoItem item = queue.poll(QUEUE_POLL_TIMEOUT, TimeUnit.MILLISECONDS);
				if(item != null) {
					if(listener.apply(item)) {
						if(logger.isLoggable(Level.FINE))
							logger.fine("event consumed");
					} else {
						if(logger.isLoggable(Level.FINE))
							logger.fine("event requeued");
						// push puts the item at the head, so it is retried before any later item.
						queue.push(item);
					}
				} else {
					if(logger.isLoggable(Level.FINEST))
						logger.finest("event queue poll timeout");
				}
			} catch (InterruptedException e) {
				// Interruption is the normal stop signal from dispose.
				break;
			} catch (Exception e) {
				// Any other failure, including one thrown by the listener, is printed only when
				// SEVERE is loggable, and the loop keeps running.
				if(logger.isLoggable(Level.SEVERE))
					e.printStackTrace();
			}
		}
		
		if(logger.isLoggable(Level.FINE))
			logger.fine("event queue stopped");
	}
	
	/**
	 * Reacts to ConversationReset and ConversationRemove message events by marking read or
	 * removing entries in convoMap.
	 */
	class ConversationActionMonitor {

		MessageEventSpy spy;
		
		public ConversationActionMonitor() {
			spy = new MessageEventSpy(event->onMessageEvent(event))
				.add(MessageEventConstants.ConversationReset,
					MessageEventConstants.ConversationRemove);
		}
		
		void dispose() {
			spy.dispose();
			spy = null;
		}
		
		public void onMessageEvent(MessageEvent event) {
			String convoWith = (String)event.getProperty("partnerID");
			String community = (String)event.getProperty("communityID");
			String placeId = (String)event.getProperty("placeID");
			
			String conversationWith = null;
			// placeID wins and is used for any community; partnerID is used only when it and
			// communityID are non-empty and the community matches this queue's.
			if(placeId!=null) {
				conversationWith = placeId;
			} else {
				if(convoWith!=null && !convoWith.isEmpty() && community!=null && !community.isEmpty()) {
					if(communityId.equals(community)) {
						conversationWith = convoWith;
					}
				}
			}
			if(conversationWith!=null) {
				if(event.getMessageEventCode().equals(MessageEventConstants.ConversationReset)) {
					if(logger.isLoggable(Level.FINER))
						logger.finer(String.format("reset conversation [%s]\n\t%s",conversationWith,MessageEventSpy.toString(event)));
					else if(logger.isLoggable(Level.FINE))
						logger.fine(String.format("reset conversation [%s]",conversationWith));
					// Reset marks the conversation read rather than removing it.
					convoMap.markRead(conversationWith);
				} else {
					if(logger.isLoggable(Level.FINER))
						logger.finer(String.format("remove conversation [%s]\n\t%s",conversationWith,MessageEventSpy.toString(event)));
					else if(logger.isLoggable(Level.FINE))
						logger.fine(String.format("remove conversation [%s]",conversationWith));
					// Recorded before convoMap.remove so that onConvoRemoved finds the name and
					// leaves the window open.
					removed.add(conversationWith);
					convoMap.remove(conversationWith);
				}
			}
		}
	}
	
	/**
	 * One-shot timer: if it fires before the first UPDATE event, complete(true) disables
	 * persistent chat.
	 */
	private class EmptyUpdateMonitor {
		
		private AtomicBoolean disposed = new AtomicBoolean();
		private Job job = null;
		
		EmptyUpdateMonitor() {
			// A delay of zero or less schedules nothing.
			long delay = Platform.getPreferencesService().getLong("com.ibm.collaboration.realtime.chatwindow", "convomapInitializationDelay",DEFAULT_EMPTY_UPDATE_TIMEOUT, null);
			if(delay>0) {
				if(logger.isLoggable(Level.FINER))
					logger.finer(String.format("schedule empty comvomap monitor, delay %dms",delay));
				job = new Job("empty convomap monitor") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						if(logger.isLoggable(Level.WARNING))
							logger.warning("empty update timeout");
						// Reached only when the delay expired before dispose cancelled the job.
						complete(true);
						return Status.OK_STATUS;
					}
				};
				job.schedule(delay);
			} else {
				if(logger.isLoggable(Level.FINE))
					logger.fine("empty comvomap monitor NOT scheduled");
			}
		}
		
		/**
		 * Idempotent through its own disposed flag, separate from the outer one.
		 */
		synchronized void dispose() {
			if(!disposed.compareAndSet(false, true))
				return;
			if(logger.isLoggable(Level.FINE))
				logger.fine("cancel empty convomap monitor");
			try {
			// When no job was scheduled, job is null and the resulting exception is swallowed.
			job.cancel();
			} catch(Exception e) {
			} finally {
				job = null;
			}
			// Cancelling with an empty map still fires the sorted notification, without disabling
			// persistent chat.
			if(convoMap!=null && convoMap.getConversations().length==0) {
				complete(false);
			}
		}
		
		void complete(boolean disablePersistent) {
			// Both the timeout path and the empty-map path notify with null.
			ImHelper.fireConversationSorted(null);
			if(disablePersistent) {
				if(logger.isLoggable(Level.WARNING))
					logger.warning("disabling persistent chat!");
				CorePlugin.getDefault().forceDisablePersistentChat();
			}
		}
	}
}
