/*
 * Brings chat history into a chat window's transcript and updates entries already shown, with each
 * action running as a background Eclipse Job in the "chathistoryjobs" family. prepend and append
 * parse history through a ChatHistoryAccumulator and drop messages whose persistent sequence
 * number (PSN) the transcript already holds. They then sort the rest by PSN, have
 * ChatWindowHistoryUiHelper build their texts, and change the transcript on the display thread.
 * This class's own reads and changes of the transcript list are made under the transcript's mutex,
 * and a PSN of -1 is treated as not yet assigned. reset removes -1 entries that duplicate a
 * committed entry, and resetOnNotification rewrites matching entries for a delete, a restore or a
 * reaction.
 */
package com.ibm.collaboration.realtime.chatwindow.chathistory;

import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatHistoryAccumulator.Message;
import com.ibm.collaboration.realtime.chatwindow.conversation.SignedChatHistoryMessage;
import com.ibm.collaboration.realtime.chatwindow.reaction.ChatReactionManager;
import com.lotus.sametime.chat.history.protocol.ChatHistoryMessage;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ChatWindowHistoryUi {

	private static final Logger logger = Logger.getLogger(ChatWindowHistoryUi.class.getName());

	/**
	 * Returns at once; parsing, deduplication and the transcript update run later on a Job thread.
	 * pullHistory is only passed on to prependText for each inserted message.
	 */
	public static void prepend(ImChatWindowHandler cwh, Object source, List<ChatHistoryMessage> messages, boolean pullHistory) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(String.format("prepend %d messages to 0x%08x", messages.size(), cwh.hashCode()));
		}
		Job prependJob = new Job("prependjob") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				ChatHistoryAccumulator accumulator = new ChatHistoryAccumulator();
				int size = messages.size();
				// The helper first narrows the raw list against the chat window, and the
				// accumulator then turns the result into the Message list that the callback
				// receives.
				accumulator.process(ChatWindowHistoryUiHelper.checkIfLastMessageAlreadyPushed(cwh, messages),
						parsedMessages -> {
							if (logger.isLoggable(Level.FINE)) {
								logger.fine(String.format("%d messages parsed from %d original messages\n\t%s\n",
										parsedMessages.size(), size,
										parsedMessages.stream().map(m -> m.toString()).collect(Collectors.joining("\n\t"))));
							}
		
							List<Message> unpushedMessages;
		
		
							// First PSN filter, against the transcript as it is now. The list can
							// still change before the display runnable runs, so the runnable
							// checks PSNs again.
							synchronized (cwh.getTranscriptArea().getMutextForTranscript()) {
								
								unpushedMessages = checkIfMessageAlreadyPushed(cwh, parsedMessages);
		
							}
		
		
							// Ascending PSN order, for example 9, 5, 7 becomes 5, 7, 9; the
							// reversal below relies on this order.
							unpushedMessages.sort((m1, m2) -> {
								return Long.compare(m1.getLatestPersistentSequnceNoOfLogicalMessage(),
										m2.getLatestPersistentSequnceNoOfLogicalMessage());
							});
		
							
							ChatWindowHistoryUiHelper.prepareMessagsForUiUpdate(unpushedMessages, cwh,
									(texts, mutatedTexts, chatTranscriptMessages) -> {
		
								// Reversed because each message is inserted at index 0
								Collections.reverse(texts);
								Collections.reverse(mutatedTexts);
								Collections.reverse(chatTranscriptMessages);
		
								// Lists arriving as 5, 7, 9 are walked as 9, 7, 5, and inserting
								// each one at index 0 leaves 5, 7, 9 at the top of the transcript.
								Iterator<String> t_iter = texts.iterator();
								Iterator<String> m_iter = mutatedTexts.iterator();
								Iterator<ChatTranscriptMessage> cm_iter = chatTranscriptMessages.iterator();
		
		
								if (cwh != null) {
									// syncExec blocks until the display thread has run the
									// runnable. The mutex is not held across this call because the
									// runnable takes it on the display thread; holding it here
									// would leave each thread waiting on the other.
									cwh.getShell().getDisplay()
											.syncExec(() -> {
		
												synchronized (cwh.getTranscriptArea().getMutextForTranscript()) {
		
													if (logger.isLoggable(Level.FINEST)) {
														logger.finest("sync history prepend");
													}
													// Built once before the loop, so it holds only the
													// PSNs present when the runnable started. Null and
													// -1 are left out, so entries without a PSN never
													// block an insert.
													Set<Long> persistentSeqNos = cwh.getTranscriptArea()
															.getChatTranscriptObjects().stream()
															.map(ChatTranscriptMessage::getLatestPersistentSequnceNoOfLogicalMessage)
															.filter(o -> o != null && o != -1)
															.collect(Collectors.toSet());
		
												    // Walks the three lists in step and stops at the end
												    // of the shortest one.
												    while (t_iter.hasNext() && m_iter.hasNext() && cm_iter.hasNext()) {
		
														ChatTranscriptMessage cm = cm_iter.next();
														// mutatedText holds the element from texts and text
														// holds the one from mutatedTexts; prependText
														// receives them in that order.
														String mutatedText = t_iter.next();
														String text = m_iter.next();
														if (!persistentSeqNos
																.contains(cm.getLatestPersistentSequnceNoOfLogicalMessage())) {
														
														// prependText runs only when the insert reports
														// success. The reduce passes the last element of the
														// reversed texts, which is the first one the helper
														// produced, or an empty Optional when texts is
														// empty.
														if(cwh.getTranscriptArea().insertChatTranscriptMessage(0, cm)){
															cwh.getTranscriptArea()
																.prependText(mutatedText, text, texts.stream().reduce((f, s) -> s),
																			pullHistory);
														}
														
														} else {
															if (logger.isLoggable(Level.FINEST)) {
																logger.finest("Not prepending due to matching PSN: "
																		+ cm.getLatestPersistentSequnceNoOfLogicalMessage());
															}
														}
													}
												    // Runs once per batch after the loop, even when
												    // nothing was inserted.
												    cwh.getTranscriptArea().insertDateHeading();
												}
											});
		
								}
		
							});;
		
					
				});
		     
		
				// Each job creates its own accumulator and disposes of it after process returns.
				accumulator.dispose();
				return Status.OK_STATUS;

			}

			@Override
			public boolean belongsTo(Object family) {
				// Lets job manager calls that take a family, such as join or cancel, reach every
				// job this class schedules.
				return "chathistoryjobs".equals(family);
			}
		};
		prependJob.schedule();
	}

	/**
	 * Runs the same parsing as prepend, but without the helper's pre-filter or any transcript, and
	 * prints the parsed messages to standard output instead of logging them.
	 */
	static void testParsingMessages(List<ChatHistoryMessage> messages) {
		ChatHistoryAccumulator accumulator = new ChatHistoryAccumulator();
		int size = messages.size();
		accumulator.process(messages,
							parsedMessages -> System.out.printf("%d messages parsed from %d original messages\n\t%s\n",
								parsedMessages.size(), size,
								parsedMessages.stream().map(m -> m.toString()).collect(Collectors.joining("\n\t"))));
		accumulator.dispose();
	}
	
	
	/**
	 * Copies a PSN onto each transcript entry whose field is still -1 and whose latest signature
	 * matches a signed history message; for example, an entry at -1 signed S takes the PSN of the
	 * history message signed S. Entries that already have a PSN or whose signature is unmatched
	 * stay unchanged. The objects are changed in place, so callers hold the transcript mutex.
	 */
	private static void setPsnIfMissing(List<ChatTranscriptMessage>myMessages, List<SignedChatHistoryMessage> historyMessages) {
		
		
		// Collectors.toMap throws IllegalStateException when two history messages share a
		// signature, and NullPointerException when a mapped message is null.
		Map<String,ChatHistoryMessage> match=historyMessages.stream().collect(Collectors.toMap(SignedChatHistoryMessage::getSignature, SignedChatHistoryMessage::getMessage));
		myMessages.stream().filter(m->m.m_LatestpersistentSequnceNo==-1)
				.filter(m->match.containsKey(m.getLatestSignatureOfLogicalMessage()))
				.forEach(m->{
				m.setLatestPersistentSequnceNoOfLogicalMessage(match.get(m.getLatestSignatureOfLogicalMessage()).getPersistentSequenceNumber());
				});
		
		
	}

	/**
	 * Follows the same flow as prepend, but adds messages at the end in ascending PSN order, with
	 * no reversal and no date heading, and on the display thread drops duplicates by signature.
	 */
	public static void append(ImChatWindowHandler hdlr, Object source, List<SignedChatHistoryMessage> immutableList) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(String.format("append %d messages to 0x%08x", immutableList.size(), hdlr.hashCode()));
		}
		Job job = new Job("appendJob") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				ChatHistoryAccumulator accumulator = new ChatHistoryAccumulator();
				int size = immutableList.size();
				
				// Before parsing, transcript entries still at -1 take the PSN of their signed
				// history copy, so the PSN filter in the callback drops those copies instead of
				// showing them twice.
				synchronized (hdlr.getTranscriptArea().getMutextForTranscript()) {
					setPsnIfMissing(hdlr.getTranscriptArea().getChatTranscriptObjects(), immutableList);
			}

				accumulator.processSignedMessages(immutableList, parsedMessages -> {
					if (logger.isLoggable(Level.FINE)) {
						logger.fine(String.format("%d messages parsed from %d original messages\n\t%s\n",
								parsedMessages.size(), size,
								parsedMessages.stream().map(m -> m.toString()).collect(Collectors.joining("\n\t"))));
					}
					
					List<Message> unpushedMessages;
					// Drops messages whose PSN the transcript already shows. Parsed messages at -1
					// are never dropped here.
					synchronized (hdlr.getTranscriptArea().getMutextForTranscript()) {
						
						
						 unpushedMessages = checkIfMessageAlreadyPushed(hdlr, parsedMessages);
					
					}

					// Sorted by ascending PSN so that lower PSNs are appended first.
					unpushedMessages.sort((m1, m2) -> {
						return Long.compare(m1.getLatestPersistentSequnceNoOfLogicalMessage(),
								m2.getLatestPersistentSequnceNoOfLogicalMessage());
					});
					

					ChatWindowHistoryUiHelper.prepareMessagsForUiUpdate(unpushedMessages, hdlr,
							(texts, mutatedTexts, chatTranscriptMessages) -> {

								Iterator<String> t_iter = texts.iterator();
								Iterator<String> m_iter = mutatedTexts.iterator();
								Iterator<ChatTranscriptMessage> cm_iter = chatTranscriptMessages.iterator();

								if (hdlr != null) {

									// As in prepend, the mutex is released before syncExec and
									// taken again inside the runnable.
									hdlr.getShell().getDisplay().syncExec(() -> {

										synchronized (hdlr.getTranscriptArea().getMutextForTranscript()) {

											if (logger.isLoggable(Level.FINEST)) {
												logger.finest("sync history append");
											}
											// Append removes duplicates by signature rather than
											// by PSN. Null or empty signatures are never counted
											// as already present. A local echo shown since the job
											// started takes its PSN here.
											setPsnIfMissing(hdlr.getTranscriptArea().getChatTranscriptObjects(), immutableList);
											// Built once before the loop, so it does not include
											// the signatures of entries appended by this loop.
											Set<String> signatures = hdlr.getTranscriptArea()
													.getChatTranscriptObjects().stream()
													.map(ChatTranscriptMessage::getLatestSignatureOfLogicalMessage)
													.filter(o -> o != null && !o.isEmpty()).collect(Collectors.toSet());


											while (t_iter.hasNext() && m_iter.hasNext() && cm_iter.hasNext()) {

												ChatTranscriptMessage cm = cm_iter.next();
												// As in prepend, mutatedText comes from texts and
												// text comes from mutatedTexts.
												String mutatedText = t_iter.next();
												String text = m_iter.next();
												if (!signatures.contains(cm.getLatestSignatureOfLogicalMessage())) {

												
													hdlr.getTranscriptArea().appendTextFromHistory(mutatedText, text, cm);
												} else {
													if (logger.isLoggable(Level.FINEST)) {
														logger.finest("Not appending due to matching signature "
																+ cm.getLatestSignatureOfLogicalMessage());
													}
												}

											}

											
										}
									});
								}

							});
				});
				accumulator.dispose();
				return Status.OK_STATUS;

			}

			@Override
			public boolean belongsTo(Object family) {
				return "chathistoryjobs".equals(family);
			}
		};

		job.schedule();

	}

	/**
	 * After a 250 ms delay, removes duplicate entries that have no PSN, and redraws only if at
	 * least one entry was removed.
	 */
	public static void reset(ImChatWindowHandler hdlr) {
		Job job = new Job("ScheduledJob") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {

				boolean update = false;
				synchronized (hdlr.getTranscriptArea().getMutextForTranscript()) {
					List<ChatTranscriptMessage> transcriptMessages = hdlr.getTranscriptArea()
							.getChatTranscriptObjects();
					int beforeSize = transcriptMessages.size();
					// An entry qualifies only if its PSN is -1 and a committed entry matches it.
					// For example, a -1 entry and a PSN 12 entry with the same message and near
					// timestamps leave only the PSN 12 entry.
					transcriptMessages.removeIf(cm -> cm.getLatestPersistentSequnceNoOfLogicalMessage() == -1
							&& wasMessageAlreadyCommited(hdlr, cm));

					if (transcriptMessages.size() != beforeSize) {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("Removed " + (beforeSize - transcriptMessages.size()) + " messages on reset");
						}
						update = true;
					} else {
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest("No messages removed on reset");
						}
					}
					if (update)
						hdlr.getTranscriptArea().reorderAndRedrawChatTranscript();
				}

				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				return "chathistoryjobs".equals(family);
			}
		};

		job.schedule(250);

	}

	/**
	 * Compares only against entries that have a PSN, so a -1 entry can never match itself.
	 * ChatWindowHistoryUiHelper.isNear decides whether the two timestamps are close, and the
	 * messages must also be equal.
	 */
	private static boolean wasMessageAlreadyCommited(ImChatWindowHandler hdlr, ChatTranscriptMessage cm) {
		return hdlr.getTranscriptArea().getChatTranscriptObjects().stream()
				.filter(t -> t.getLatestPersistentSequnceNoOfLogicalMessage() != -1)
				.filter(t -> ChatWindowHistoryUiHelper.isNear(t.getTimestamp().getTime(), cm.getTimestamp().getTime()))
				.anyMatch(with -> with.getMessage().equals(cm.getMessage()));
	}

	/**
	 * Keeps the messages whose PSN is not among the transcript's PSNs. Because -1 is left out of
	 * that list, parsed messages at -1 always pass, and an empty transcript lets every message
	 * through. The transcript list is read without locking, so the callers in this class hold its
	 * mutex.
	 */
	public static List<Message> checkIfMessageAlreadyPushed(ImChatWindowHandler hdlr, List<Message> texts) {
		List<Long> alreadyPushedPsns = hdlr.getTranscriptArea().getChatTranscriptObjects().stream()
				.filter(t -> t.getLatestPersistentSequnceNoOfLogicalMessage() != -1)
				.map(t -> t.getLatestPersistentSequnceNoOfLogicalMessage()).collect(Collectors.toList());
		return texts.stream()
				.filter(s -> !alreadyPushedPsns.contains(s.getLatestPersistentSequnceNoOfLogicalMessage()))
				.collect(Collectors.toList());
	}
	
	
	/**
	 * Finds the transcript message whose PSN equals imID and applies one of three changes. A
	 * delete saves the normal text under key PSN and the annotated text under Long.MIN_VALUE + PSN, then shows
	 * the delete placeholder. Otherwise, mirrorMutations restores those two saved texts.
	 * Otherwise, the reaction is applied. isMessageDeleted takes precedence over mirrorMutations.
	 */
	public static void resetOnNotification(ImChatWindowHandler hdlr, Long imID, String repactionString, boolean isMessageDeleted, boolean mirrorMutations) {
		
		// Logged before the null check and again right after scheduling; the second entry does not
		// mean the job has run.
		logger.log(Level.FINEST, String.format("> resetOnNotification  handler: [%s], msgId: [%s], reactionString: [%s], isMessageDeleted[%s],isMessageRestored[%s]", hdlr, imID, repactionString, isMessageDeleted, mirrorMutations));
		 // A null handler schedules nothing.
		 if(hdlr==null) {
    		    return;
    	    }

		
		Job job = new Job("ScheduledJob") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				ChatTranscriptMessage cmReplace=null;
				int indexOfChatTranscript=-1;
				boolean update = false;
				synchronized (hdlr.getTranscriptArea().getMutextForTranscript()) {
				    
				    // Default reaction markup, used when repactionString is null or empty.
				    String reactString= "<REACTION> </REACTION>";
					List<ChatTranscriptMessage> transcriptMessages = hdlr.getTranscriptArea().getChatTranscriptObjects();
					int beforeSize = transcriptMessages.size();
					
					// Scans the whole list without stopping at the first match, so every entry
					// whose PSN equals imID is changed.
					for(int indx=0; indx < transcriptMessages.size(); indx++) {
					    ChatTranscriptMessage cm=transcriptMessages.get(indx);
					    if(imID.longValue()==cm.getLatestPersistentSequnceNoOfLogicalMessage()){
    				    long mutationId=cm.getLatestPersistentSequnceNoOfLogicalMessage();
    				     
    				    if(repactionString != null && !repactionString.isEmpty())
    				        reactString=repactionString;
    				    
    				    cmReplace=cm;
    				    indexOfChatTranscript=indx;	
    				    update=true;
    				    
    				    if(isMessageDeleted) {
    				        // The saved texts are keyed by PSN and Long.MIN_VALUE + PSN, so the
    				        // annotated key never matches another message's PSN.
    				        ChatReactionManager.getDefault().addToMutationMap(mutationId, cm.getNormalText());
    				        // For PSN 42 the two keys are 42 and -9223372036854775766.
    				        ChatReactionManager.getDefault().addToMutationMap(Long.MIN_VALUE + mutationId, cm.getAnnonatedText());
                        
                            cm.setNormalText(ChatReactionManager.STR_DELETE_DEFAULT);
                            cm.setAnnonatedText(ChatReactionManager.STR_DELETE_DEFAULT);
    				    }
    				    else if(mirrorMutations) {
    				        // restore the texts saved when the message was deleted
    				        String normalText = ChatReactionManager.getDefault().restoreMessageFromMutationMap(mutationId);
                            // Both texts are set to whatever restoreMessageFromMutationMap returns
                            // for the two keys.
                            String annonatedText = ChatReactionManager.getDefault().restoreMessageFromMutationMap(Long.MIN_VALUE + mutationId);
                            cm.setNormalText(normalText);
                            cm.setAnnonatedText(annonatedText);
    				        
    				    }
    				    else {
                            // The reaction is applied to the entry's current normal and annotated
                            // texts.
                            cm.setNormalText(ChatReactionManager.replaceWithReaction(cm.getNormalText(), reactString));
                            cm.setAnnonatedText(ChatReactionManager.replaceWithReaction(cm.getAnnonatedText(),reactString));
                        
    				    }
    				    // Stores the same object back at its index; cm was already changed in
    				    // place.
    				    transcriptMessages.set(indx, cm);
					    }
					}
					
				
					if (update) {
					    // The redraw sorts and walks the list under the mutex too, and only when a message matched.
					    hdlr.getTranscriptArea().reorderAndRedrawChatTranscript2();
					}
				}
				
				return Status.OK_STATUS;
			}

			@Override
			public boolean belongsTo(Object family) {
				return "chathistoryjobs".equals(family);
			}
		};

		// The job runs after a 100 ms delay; the method returns as soon as it is scheduled.
		job.schedule(100);
		logger.log(Level.FINEST, String.format("> resetOnNotification  handler: [%s], msgId: [%s], reactionString: [%s], isMessageDeleted[%s],isMessageRestored[%s]", hdlr, imID, repactionString, isMessageDeleted, mirrorMutations));
	}
}
