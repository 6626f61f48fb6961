package com.ibm.collaboration.realtime.chatwindow.conversation;

import com.hcl.sametime.convomap.ConvoItem;
import com.hcl.sametime.ledger.Ledger;
import com.hcl.sametime.ledger.LedgerFactory;
import com.hcl.sametime.ledger.LedgerResolver;
import com.hcl.sametime.ledger.Receipt;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindow;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatHistoryAccumulator;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatTranscriptMessage;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatWindowHistory;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatWindowHistoryUi;
import com.ibm.collaboration.realtime.chatwindow.conversation.ImHelper.Context;
import com.ibm.collaboration.realtime.chatwindow.reaction.ChatReactionManager;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.rtcadapter.RtcAdapterPlugin;
import com.ibm.collaboration.realtime.ui.util.window.WindowUtils;
import com.ibm.collaboration.realtime.util.PlatformUtil;
import com.lotus.sametime.chat.history.protocol.ChatHistoryDataMessage;
import com.lotus.sametime.chat.history.protocol.ChatHistoryMessage;
import com.lotus.sametime.chat.history.protocol.ChatHistoryTextMessage;
import com.lotus.sametime.core.types.STId;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Connects conversation items with the chat window: commits them to the ledger
 * and loads chat history into the transcript.
 */
class ConversationSync
{
	private final static Logger logger = Logger.getLogger(ConversationSync.class.getName());
	private final static Set<ConversationSync> syncs = Collections.synchronizedSet(new HashSet<>());

	private Ledger ledger;
	private Object context;
	private String community;
	private ChatWindowHistory history;
	ChatWindowScrollHandler scrolling;
	// Whether no item has been committed yet
	private AtomicBoolean isFirstCommit = new AtomicBoolean(true);

	private ConversationSync(final Object context, final String community, final Ledger ledger) {
		this.context = context;
		this.community = community;
		this.ledger = ledger;
		if(logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("[%s] [%s] created %s sync", Context.toString(context), community, Context.PLACE.is(context) ? "NWAY" : "P2P"));
		}
	}

	private void dispose() {
		if(logger.isLoggable(Level.FINER)) {
			logger.finer(String.format("dispose %s sync [%s]", Context.PLACE.is(context) ? "NWAY" : "P2P", Context.toString(context)));
		}
		if(history != null) {
			history.dispose();
			history = null;
		}
		if(scrolling != null) {
			scrolling.dispose();
			scrolling = null;
		}
		ledger = null;
	}

	public static void add(final Object context, final String community, final Ledger ledger) {
		synchronized(syncs) {
			final ConversationSync sync = syncs.stream().filter(s -> s.owns(context, community)).findFirst().orElse(null);
			if(sync == null) {
				syncs.add(new ConversationSync(context, community, ledger));
			} else if(ledger != null) {
				sync.setLedger(ledger);
			}
		}
	}

	public static void remove(final String context, final String community) {
		syncs.removeIf(s -> {
			if(s.owns(context, community)) {
				s.dispose();
				return true;
			}
			return false;
		});
	}

	public static void open(final String context, final String community, final Consumer<Optional<ChatHistoryAccumulator.Message>> consumer) {
		final ConversationSync sync;
		synchronized(syncs) {
			sync = syncs.stream().filter(s -> s.owns(context, community)).findFirst().orElse(null);
		}
		if(sync != null) {
			sync.open(consumer);
		} else if(logger.isLoggable(Level.WARNING)) {
			logger.warning(String.format("[%s] [%s] sync not found for open", context, community));
		}
	}

	private void scroll(final Object context, final String community) {
		final ConversationSync sync;
		synchronized(syncs) {
			sync = syncs.stream().filter(s -> s.owns(context, community)).findFirst().orElse(null);
		}
		if(sync != null) {
			sync.scroll();
		} else if(logger.isLoggable(Level.WARNING)) {
			logger.warning(String.format("[%s] [%s] sync not found for scroll", context, community));
		}
	}

	private boolean owns(final Object otherContext, final String otherCommunity) {
		if(!Context.toString(context).equals(Context.toString(otherContext))) {
			return false;
		}
		if(!community.equals(otherCommunity)) {
			return false;
		}
		return true;
	}

	public static void commit(final ConvoItem item, final String community) {
		final ConversationSync sync;
		synchronized(syncs) {
			sync = syncs.stream().filter(s -> s.owns(item.getConvoWith(), community)).findFirst().orElse(null);
		}
		if(sync != null) {
			sync.commit(item);
		} else if(logger.isLoggable(Level.WARNING)) {
			logger.warning(String.format("[%s] [%s] sync not found%s", item.getConvoWith(), community, Util.toString(item)));
		}
	}

	public void open(final Consumer<Optional<ChatHistoryAccumulator.Message>> msgs) {
		scrolling = new ChatWindowScrollHandler();
		final int chatHistoryLimit = Conversations.getDefault().getChatHistoryLimit();
		if(chatHistoryLimit > 0) {
			history = new ChatWindowHistory(context, community, chatHistoryLimit);
		} else if (logger.isLoggable(Level.INFO)) {
			logger.info("chat history DISABLED");
		}
		//Get recent history, asynchronously when the current chat window is on top of other tabs
		Job job = new Job("get recent history job") {
			protected IStatus run(IProgressMonitor monitor){
				if (logger.isLoggable(Level.FINE)) {
					logger.fine("Get recent history for " + context);
				}					
				getRecentHistory(0,msgs);
				return Status.OK_STATUS;
			}
		};		
		
		ImHelper.getChatWindowHander(context, handler -> 
				Util.execUi(() -> {
				ImChatWindow chatwindow = ImChatPlugin.getDefault().getImChatController().findTabbedWindow(handler);
				if(chatwindow!=null && handler == chatwindow.getHandler(chatwindow.getFocusCard()) )
				{
					// Get recent history immediately when the chat window is selected tab
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("Scheduling get recent history job for selected conversation "+ context);
					}					
					 job.schedule();	
				}
				else
				{
					// Schedule when the activation listener is called
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("Queuing activation for conversation "+ context);
					}
					handler.queueActivationListener(() -> {
						if (logger.isLoggable(Level.FINE)) {
							logger.fine("Scheduling get recent history job for activated conversation "+ context);
						}					
						job.schedule();
					});
				}
			})
		);
	}
	
	public void scroll() {
		getPriorHistory();
	}

	public void setLedger(final Ledger ledger) {
		this.ledger = ledger;
	}
	public void commit(final ConvoItem item) {
		final Receipt receipt = Receipt.builder()
				.signature(item.getToken())
				.sequenceNumber(item.getSeqNum())
				.text(item.getMessage())
				.build();

		boolean firstCommitFlag = isFirstCommit.getAndSet(false);
		if (ledger == null && Util.isP2P(item)) {
			//Note: p2p may not have ledger here
			if(firstCommitFlag) {
					//create a ledger and set it with the message that is going out 
					ledger = RtcAdapterPlugin.getLedgerWith(item.getConvoWith(), () -> {
						Ledger ledger = LedgerFactory.INSTANCE.create("");
						ledger.reset(receipt);
						ImHelper.getChatWindowHander(context, handler -> ChatWindowHistoryUi.reset(handler));
						return ledger;
					});
			} else {
				ImChatWindowHandler windowHandler = ImHelper.getChatWindowHandler(context);
				if (item != null && Util.isText(item) && !windowHandler.isOfflineChat()) {
				List<SignedChatHistoryMessage> currentMsgList = Collections.singletonList(new SignedChatHistoryMessage(createHistoryMessageFromConvoItem(item), item.getToken()));
				ChatReactionManager.getDefault().runFetchReactionSummaryJob2(currentMsgList, windowHandler.getCommunityId());
				ChatWindowHistoryUi.append(windowHandler, context, currentMsgList);
				}
			}
		}
		if (ledger == null) {
			return; // There is no ledger. Can not commit
		}

		commit(receipt).thenAccept(b -> {
			if (b) {
				ImHelper.getChatWindowHander(context, handler -> {
					if(b && Util.isP2P(item)) {
						if(Util.isText(item)) {
							if (logger.isLoggable(Level.FINE)) {
								logger.fine(String.format("Ledger Commit success for signature from convo [%s] for Message [%s]", item.getToken(), item.getMessage()));
							}
							List<SignedChatHistoryMessage> currentMsgList = Collections.singletonList(new SignedChatHistoryMessage(createHistoryMessageFromConvoItem(item), item.getToken()));
							ChatReactionManager.getDefault().runFetchReactionSummaryJob2(currentMsgList, handler.getCommunityId());
							ChatWindowHistoryUi.append(handler, context, currentMsgList);
							
						} else if(Util.isImage(item)) {
							setPSNOnImage(item,handler);
						}
					}
					
				});
			} else {
				logger.info("Failed to commit: [" + item.getMessage() + "] at PSN " + item.getSeqNum() + " with signature " + item.getToken());
			}
		});

	}

	private void setPSNOnImage(ConvoItem item, ImChatWindowHandler handler) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(String.format("Signature from convoitem [%s] for image [%s]", item.getToken(), item.getSeqNum()));
		}

		synchronized(handler.getTranscriptArea().getMutextForTranscript()) {
			boolean imageFound = false;
			List<?> transcriptObjects = handler.getTranscriptArea().getChatTranscriptObjects();
			for (int i = transcriptObjects.size()-1; i >= 0; i--) {
				ChatTranscriptMessage chatTranscriptMessage = (ChatTranscriptMessage) transcriptObjects.get(i);
				if(item.getToken().equals(chatTranscriptMessage.getLatestSignatureOfLogicalMessage())){
					imageFound = true;
					if(chatTranscriptMessage.getLatestPersistentSequnceNoOfLogicalMessage() == -1) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest(String.format("Updating PSN to %s", item.getSeqNum()));
						}
						chatTranscriptMessage.setLatestPersistentSequnceNoOfLogicalMessage(item.getSeqNum());
					}
					break;
				} else if(chatTranscriptMessage.getLatestPersistentSequnceNoOfLogicalMessage() != -1) {
					break; // No need to iterate over as the PSN is found and assigned to another image
				}
			}
			if(imageFound == false) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest(String.format("Stashing PSN %s for %s", item.getSeqNum(), item.getToken()));				
				}
				handler.getTranscriptArea().addPSNForSignature(item.getToken(),item.getSeqNum());
			}
		}
	
	}

	public CompletableFuture<Boolean> commit(final Receipt receipt) {
		return ledger.commit(receipt, (from, to, advice) -> {
			if(advice.equals(LedgerResolver.Advice.RESET)) {
				if(logger.isLoggable(Level.WARNING)) {
					logger.warning("resetting ledger to " + to);
				}
				getRecentHistory(from, to)
					.thenAccept(ChatWindowHistoryUi::reset)
					.thenAccept(h -> ledger.reset(to));
			} else {
				if(from.getSequenceNumber() != null && to.getSequenceNumber() != null) {
					if(logger.isLoggable(Level.INFO)) {
						logger.info("resolve gap " + from + " " + to);
					}
					getRecentHistory(from, to);
				}
			}
		});
	}

	private void getRecentHistory(final int counts, final Consumer<Optional<ChatHistoryAccumulator.Message>> msgs) {
		if(logger.isLoggable(Level.FINE)) {
			logger.fine(String.format("get recent %s history [%s], count %d", Context.PLACE.is(context) ? "NWAY" : "P2P", Context.toString(context), counts));
		}
		ImHelper.getChatWindowHander(context, handler -> {
			if(history == null)
			{
				msgs.accept(Optional.empty());
			}
			else
			{
				history.getRecentHistory(counts, -1, -1, recent -> {
					if(logger.isLoggable(Level.FINE)) {
						logger.fine(String.format("%d recent %s messages [%s]", recent.size(), Context.PLACE.is(context) ? "NWAY" : "P2P", Context.toString(context)));
					}
					if(!recent.isEmpty())
					{
						
						final ChatHistoryAccumulator accum = new ChatHistoryAccumulator();
						accum.process(recent, list -> {
							msgs.accept(list.stream().reduce((lhs, rhs) -> rhs));
						});
						accum.dispose();
						
						ChatWindowHistoryUi.prepend(handler, context, recent, false);
					}
					else
					{
						msgs.accept(Optional.empty());
					}
				});
			}
		});
	}
	
	private CompletableFuture<ImChatWindowHandler> getRecentHistory(final Receipt from, final Receipt to) {
		if(history == null) {
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("chat history DISABLED");
			}
			return CompletableFuture.completedFuture(null);
		}

		if(logger.isLoggable(Level.FINE)) {
			logger.fine(String.format("get recent %s history [%s], from %d, to %d", Context.PLACE.is(context) ? "NWAY" : "P2P", Context.toString(context), from.getSequenceNumber(), to.getSequenceNumber()));
		}
		CompletableFuture<ImChatWindowHandler> future = new CompletableFuture<>();
		ImHelper.getChatWindowHander(context, handler -> {
			try {
				history.getHistoryBetween(from.getSequenceNumber(), to.getSequenceNumber(), list -> {
					if(logger.isLoggable(Level.FINE)) {
						logger.fine(String.format("%d recent %s messages [%s], from %d to %d", list.size(), Context.PLACE.is(context) ? "NWAY" : "P2P", Context.toString(context), from.getSequenceNumber(), to.getSequenceNumber()));
					}
					if(!list.isEmpty()) {
						final List<SignedChatHistoryMessage> shortList = list.stream().map(m -> new SignedChatHistoryMessage(m, writeChatHistoryMessage(m, to).getSignature())).collect(Collectors.toList());
						if(!Context.PLACE.is(context)) {
							ChatWindowHistoryUi.append(handler, context, shortList);
							if(logger.isLoggable(Level.FINE)) {
								logger.fine(String.format("appended %d recent %s messages [%s], from %d to %d", list.size(), Context.PLACE.is(context) ? "NWAY" : "P2P", Context.toString(context), from.getSequenceNumber(), to.getSequenceNumber()));
							}
						}
					}
					// completed for an empty range too, so that a reset goes on
					future.complete(handler);
					if(logger.isLoggable(Level.FINE)) {
						logger.fine(String.format("completed processing of %d recent %s messages [%s], from %d to %d", list.size(), Context.PLACE.is(context) ? "NWAY" : "P2P", Context.toString(context), from.getSequenceNumber(), to.getSequenceNumber()));
					}
				});
			} catch(final Throwable err) {
				future.completeExceptionally(err);
			}
		});
		return future;
	}

	private void getPriorHistory() {
		if(history == null) {
			if(logger.isLoggable(Level.FINE)) {
				logger.fine("chat history DISABLED");
			}
			return;
		}

		if(logger.isLoggable(Level.FINE)) {
			logger.fine(String.format("get prior %s history [%s]", Context.PLACE.is(context) ? "NWAY" : "P2P", Context.toString(context)));
		}
		ImHelper.getChatWindowHander(context, handler ->
			history.getPriorHistory(0, list -> {
				if(logger.isLoggable(Level.FINE)) {
					logger.fine(String.format("%d prior %s messages [%s]", list.size(), Context.PLACE.is(context) ? "NWAY" : "P2P", Context.toString(context)));
				}
				if(!list.isEmpty()) {
					ChatWindowHistoryUi.prepend(handler, context, list, true);
				}
			}));
	}

	private Receipt writeChatHistoryMessage(final ChatHistoryMessage msg, final Receipt to) {
		Receipt item = null;
		if(ledger != null) {
			if(msg.getMessageType().equals(ChatHistoryMessage.MessageType.DATA_MESSAGE)) {
				item = ledger.write(processChatHistoryDataMessage((ChatHistoryDataMessage)msg));
			} else {
				item = ledger.write(((ChatHistoryTextMessage)msg).getText());
			}
			if(msg.getPersistentSequenceNumber() == to.getSequenceNumber().longValue()) {
				ledger.commit(to);
			}
		}
		return item;
	}

	/** Un-packs the raw data message in byte[] into the data portion by removing the prologues, if any. */
	private byte[] processChatHistoryDataMessage(final ChatHistoryDataMessage msg) {
		byte[] data = null;
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(msg.getData()));
		try {
			// read from data header
			String mimeType = in.readUTF();
			String description = in.readUTF();

			data = new byte[in.available()];
			in.read(data);
		} catch (IOException e) {
			if(logger.isLoggable(Level.WARNING)) {
				logger.warning("Exception while trying to process framed message. Handling as raw");
			}
			data = msg.getData();
		}
		return data;
	}

	class ChatWindowScrollHandler
	{
		MessageEventSpy spy = new MessageEventSpy(e -> onScroll(e)).add(MessageEventConstants.ConversationScroll);

		public ChatWindowScrollHandler() {
		}

		void dispose() {
			spy.dispose();
			spy = null;
		}

		void onScroll(final MessageEvent event) {
			final Object browser = event.getProperty("browser");
			if(browser != null) {
				ImHelper.getChatWindowHander(context, handler -> handler.getShell().getDisplay().asyncExec(() -> {
					if(handler.getTranscriptArea().getBrowser().equals(browser)) {
						ConversationSync.this.scroll();
					}
				}));
			}
		}
	}

	private ChatHistoryTextMessage createHistoryMessageFromConvoItem(ConvoItem item)
	{
		
		ChatHistoryTextMessage chatHistoryTextMessage = new ChatHistoryTextMessage(item.getSessionId(), 1, item.getSeqNum(), item.getTime(), new STId(item.getUid(), community), true, item.getMessage());
		return chatHistoryTextMessage;
		
	}
	
	private static class ConversationSyncMonitor {

		MessageEventSpy spy = null;
		Map<String, Long> map = null;
		WindowUtils util = null;

		public ConversationSyncMonitor() {
			if (PlatformUtil.isNotes()) {
				return;
			}

			map = new ConcurrentHashMap<>();
			util = new WindowUtils(null);
			spy = new MessageEventSpy(event -> onEvent(event)).add(MessageEventConstants.ConversationSync,
					MessageEventConstants.ImWindowClosed);
		}

		void dispose() {
			if (spy != null) {
				spy.dispose();
				spy = null;
				map.clear();
				updateBadge();
				map = null;
				util = null;
			}
		}

		void onEvent(final MessageEvent event) {
			synchronized (this) {

				String placeid = (String) event.getProperty("placeID");
				String id = (placeid == null) ? (String) event.getProperty("partnerID") : placeid;

				if(id != null) {
					if (event.matches(MessageEventConstants.ConversationSync)) {
						final Long readBadge = (Long) event.getProperty("unread");

						if (readBadge != null) {
							map.put(id, readBadge);
						}
					} else {
						map.remove(id);
					}
				}

				updateBadge();
			}
		}

		void updateBadge() {
			long badgeNumber = map.values().stream().filter(l -> l != null).mapToLong(Long::valueOf).sum();
			util.setBadge(badgeNumber < 1 ? null : badgeNumber > 99 ? "+99" : Long.toString(badgeNumber));
		}

	}


	static private ConversationSyncMonitor syncMonitor = new ConversationSyncMonitor();

}
