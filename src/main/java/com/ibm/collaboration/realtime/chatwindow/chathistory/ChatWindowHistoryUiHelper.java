package com.ibm.collaboration.realtime.chatwindow.chathistory;

import com.ibm.collaboration.realtime.chat.bubble.AbstractHTMLJob;
import com.ibm.collaboration.realtime.chat.bubble.HTMLJobFactory;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.rtcadapter.chathistory.ChatHistoryMessageParser;
import com.ibm.collaboration.realtime.servicehub.Initializable;
import com.ibm.collaboration.realtime.util.DataMessage;
import com.ibm.icu.text.DateFormat;
import com.lotus.sametime.chat.history.protocol.ChatHistoryMessage;
import com.lotus.sametime.core.types.STId;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * This class provides methods which can be reused to Do common
 * history handling operations related to Folder and non-folder
 * chat window
 *
 */
public class ChatWindowHistoryUiHelper {
	/**
	 * Lazy match takes each tag only up to its first "/>", so tags not closed with "/>" are not
	 * matched.
	 */
	private static final Pattern IMAGE_TAG_PATTERN = Pattern.compile("<img.+?/>");

	/**
	 * Matches "IMAGE$" plus a run of uppercase hex digits and a dot; "IMAGE$7DDDAA.png" becomes
	 * "42png".
	 */
	private static final Pattern IMAGE_FILE_NAME_PATTERN = Pattern.compile("IMAGE\\$([0-9]|[A-F])+\\.");

	private static final Logger logger = Logger.getLogger(ChatWindowHistoryUiHelper.class.getName());

	// Extension point providing chat history message parsers
	private static final String EXT_POINT = "com.ibm.collaboration.realtime.rtcadapter.chatHistoryMsgParser"; //$NON-NLS-1$

	/**
	 * Filled once by the synchronized getter and guarded by the class lock.
	 */
	private static ChatHistoryMessageParser historymsgparser = null;

	/**
	 * Prepares message for UI update
	 *
	 * @param history History messages to render
	 * @param handler Chat Window Handler
	 * @param cb callback which will be used to push messages in to transcript of Chat Window.
	 */
	public static void prepareMessagsForUiUpdate(List<ChatHistoryAccumulator.Message> history, ImChatWindowHandler handler, IChatHistoryConsumer<List<String>, List<ChatTranscriptMessage>> cb) {
		// With a null handler nothing is rendered and the callback is never called.
		if (handler != null) {
			// One rule shared by every job in this batch, so the jobs never run at the same time.
			final MutexForSynchronizingJob rule = new MutexForSynchronizingJob();

			final List<String> tempbuffer = new ArrayList<String>();
			final List<String> tempbufferannotaed = new ArrayList<String>();
			final List<ChatTranscriptMessage> transcriptMessagesList = new ArrayList<ChatTranscriptMessage>();

			// Entries are null for senders with an empty id.
			final List<Person> persons = history.stream().map((message) -> ChatWindowHistoryUiHelper.resolvePersonFromSTID(message.getSender(), handler.getCommunityId())).collect(Collectors.toList());
			String lastSenderId = null;
			String lastDate = null;
			for (ChatHistoryAccumulator.Message message : history) {
				String id = message.getSender().getId();
				// Case-insensitive lookup; a message whose sender resolved to null finds no match
				// and is skipped entirely.
				Optional<Person> match = persons.stream().filter((candidate) -> (candidate != null && candidate.getContactId().equalsIgnoreCase(id))).findFirst();
				if (match.isPresent()) {
					final Person person = match.get();
					final boolean me = PeopleUtil.isMe(person);

					final DateFormat dateFormatFromPrefs = ImChatPlugin.getDefault().getDateFormatFromPrefs(false, true);
					boolean isContinuationMessage = false;
					// A message continues the previous block when its sender equals the last
					// rendered sender, ignoring case.
					if (lastSenderId != null) {
						if (lastSenderId.equalsIgnoreCase(message.getSender().getId())) {
							isContinuationMessage = true;
						} else {
							isContinuationMessage = false;
							lastSenderId = message.getSender().getId();
						}
					} else {
						// First message in the chat
						if (person != null) {
							isContinuationMessage = false;
							lastSenderId = person.getContactId();
						}
					}

					Object messageobj = null;

					// Several fragments pass the list, one fragment passes the fragment itself, no
					// fragments pass null.
					if (message.fragments.size() > 1) {
						messageobj = message.fragments;
					} else if (message.fragments.size() == 1) {
						messageobj = message.fragments.get(0);
						if (messageobj instanceof DataMessage) {
							// A lone data message is passed on as the whole fragment list.
							messageobj = message.fragments;
						}
					}

					boolean richText = false;
					// Multi-party chats always render as rich text.
					if (handler.isMultiChat()) {
						richText = true;
					} else {
						richText = handler.isRichTextEnabled();
					}

					final AbstractHTMLJob job = HTMLJobFactory.createDefaultFactory().create(person.getDisplayName(), person.getDisplayName(), messageobj, me, message.getTimestamp(), dateFormatFromPrefs, false, isContinuationMessage, richText, false, false, false);
					job.setMurexrule(rule);
					job.setGrayBackground(true);
					job.setIsFirstMessage(false);
					job.setPerson(person);
					job.setIsMe(me);
					job.setTranscriptDir(handler.getImageDirPath());
					job.setIsFileTransferMessage(false);
					job.setImagesLazyLoadingEnabled(true);
					job.setPersistentSequenceNoForMessage(message.getLatestPersistentSequnceNoOfLogicalMessage());
					job.setSignature(message.getLatestSignatureOfLogicalMessage());
					if (HTMLJobFactory.getDefaultJobType().equals(HTMLJobFactory.JobType.CLASSIC)) {
						// syncExec blocks until the name is shortened on the UI thread.
						handler.getShell().getDisplay().syncExec(() -> {
							job.setShortenedName(handler.shortenNameIfNoWrap(person.getDisplayName()));
						});
					}
					// A date stamp goes on the first message and on each change of day, e.g. 23:59
					// then 00:01 the next day.
					if (HTMLJobFactory.getDefaultJobType().equals(HTMLJobFactory.JobType.CLASSIC)) {
						if (lastDate != null && !lastDate.equals(convertDate(message.getTimestamp().getTime()))) {
							job.setPrintDatestamp(true);
							lastDate = convertDate(message.getTimestamp().getTime());
						}
						else if (lastDate == null) {
							job.setPrintDatestamp(true);
							lastDate = convertDate(message.getTimestamp().getTime());
						}
					}
					// Runs when the job finishes and appends its output to the batch buffers.
					final JobChangeAdapter listener = new JobChangeAdapter() {
						@Override
						public void done(final IJobChangeEvent event) {
							try {
								final AbstractHTMLJob job = (AbstractHTMLJob) event.getJob();
								job.removeJobChangeListener(this);
								Object[] transcriptObject = job.getTranscriptObject();
								handler.getTranscript().add(transcriptObject);
								if ((job.getText() != null) && transcriptObject != null) {
									tempbuffer.add(job.getText());
									tempbufferannotaed.add(job.getTextAnnotated());
								}
								if (job.getTranscriptMessage() != null) {
									transcriptMessagesList.add(job.getTranscriptMessage());
								}
							} catch (final Throwable e) {
								// Don't let exceptions propagate up from the job.
								logger.severe(String.format("Exception while processing history messages [%s]", e.getMessage()));
							}
						}
					};
					job.addJobChangeListener(listener);
					job.schedule();
					try {
						// Waiting on each job keeps the buffers in history order; an interrupt is
						// printed and the loop goes on.
						job.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// The two text lists always have equal length; the transcript message list can differ
			// from them.
			cb.accept(tempbuffer, tempbufferannotaed, transcriptMessagesList);
		}
	}

	/**
	 * Resolves STID to Person
	 *
	 * @param id STID whose value to be resolved to Person
	 * @param TargetCommunityID community to look the person up in
	 * @return Person object, or null for an empty id
	 */
	protected static Person resolvePersonFromSTID(final STId id, String TargetCommunityID) {
		// An empty id yields null, which drops that message from rendering.
		if (id.getId().isEmpty()) {
			return null;
		}
		final Person person = PeopleUtil.getPerson(id.getId(), TargetCommunityID);
		return person;
	}

	/**
	 * Near in terms of timeStamp
	 *
	 * @param timeStamp time 1
	 * @param timeStamp1 time 2
	 * @return true if the times are less than two seconds apart
	 */
	public static boolean isNear(long timeStamp, long timeStamp1) {
		// Strictly less than: 1999 ms apart is near, 2000 ms is not.
		if (Math.abs(timeStamp - timeStamp1) < 2000) {
			return true;
		}
		return false;
	}

	/* This regrex to remove random numbers from image file name, so that correct comparison of emoji's can be made.
	 * On creating IMAGE TAG, a random text is appended to differentiate between multiple
	 * html images, for example "files\\chat5AE76FEF.files\\IMAGE$7DDDAA\\image3.png", here 7DDDAA is the random string
	 * which has to be removed. This string will be different every time, for the same emoji instance. Hence comparison
	 * fails always.
	 * */

	/**
	 * Checks if the image tag is an emoji
	 *
	 * @param imagepath image tag
	 * @return true if the tag carries a keyboard shortcut attribute
	 */
	private static boolean isEmojiImage(String imagepath) {
		// Only emoji image tags carry a keyboard shortcut attribute.
		return imagepath.contains("keybrd=\""); //$NON-NLS-1$
	}

	/**
	 * Checks if all the images associated with the message is same
	 *
	 * @param contentOfNewHistMessage message will all TAGs
	 * @param contentOfLocalMessage message will all TAGs
	 * @return true if both contents are considered the same
	 */
	private static boolean isSameContent(String contentOfNewHistMessage, String contentOfLocalMessage) {
		// Identical strings need no tag-by-tag comparison.
		if (contentOfNewHistMessage.equals(contentOfLocalMessage)) {
			return true;
		}
		final Matcher leftMatcher = IMAGE_TAG_PATTERN.matcher(contentOfNewHistMessage);
		final Matcher rightMatcher = IMAGE_TAG_PATTERN.matcher(contentOfLocalMessage);

		boolean areEqual = true;
		// The loop runs only when both contents have at least one image tag.
		boolean areEndsReached = !(leftMatcher.find() && rightMatcher.find());
		while (areEqual && !areEndsReached) {
			final MatchResult leftMatchResult = leftMatcher.toMatchResult();
			final MatchResult rightMatchResult = rightMatcher.toMatchResult();

			final String imagepathLeft = contentOfNewHistMessage.substring(leftMatchResult.start(), leftMatchResult.end());
			final String imagepathRight = contentOfLocalMessage.substring(rightMatchResult.start(), rightMatchResult.end());

			final boolean isLeftEmojiImage = isEmojiImage(imagepathLeft);
			final boolean isRightEmojiImage = isEmojiImage(imagepathRight);

			if (isLeftEmojiImage && isRightEmojiImage) {
				// Both names get the same placeholder, so only the random hex part is ignored.
				areEqual = IMAGE_FILE_NAME_PATTERN.matcher(imagepathLeft).replaceAll("42").equals(IMAGE_FILE_NAME_PATTERN.matcher(imagepathRight).replaceAll("42")); //$NON-NLS-1$
			} else {
				// Two non-emoji images count as equal without comparing their paths; an emoji
				// against a non-emoji never does.
				areEqual = !isLeftEmojiImage && !isRightEmojiImage;
			}
			if (areEqual) {
				// find(int) resets the matcher and searches from that index.
				final boolean findMoreLeft = leftMatcher.find(leftMatchResult.end());
				final boolean findMoreRight = rightMatcher.find(rightMatchResult.end());

				areEndsReached = !(findMoreLeft && findMoreRight);
				// When one side runs out of tags, the contents match only if the other has run out
				// too.
				areEqual = areEndsReached ? findMoreLeft == findMoreRight : areEqual;
			}
		}

		if (areEqual) {
			// Text outside the image tags must then match exactly.
			leftMatcher.reset();
			rightMatcher.reset();

			areEqual = leftMatcher.replaceAll("").equals(rightMatcher.replaceAll(""));
		}
		return areEqual;
	}

	/**
	 * Checks if the messages are valid for comparison
	 *
	 * @param message message to check
	 * @return true if the message and its sender, timestamp and text are present
	 */
	private static boolean isValidForCompare(ChatTranscriptMessage message) {
		// A message missing any of these fields never compares as the same.
		if (message == null || message.getsender() == null || message.getTimestamp() == null || message.getMessage() == null) {
			return false;
		}
		return true;
	}

	/** This method compares history message from community and message from local transcript file with same senders.
	 *
	 * @param newHistMessage history message
	 * @param localTranscriptMessage local transcript message
	 * @return true if both are considered the same message
	 */
	public static boolean isSameMessage(ChatTranscriptMessage newHistMessage, ChatTranscriptMessage localTranscriptMessage) {
		if (isValidForCompare(newHistMessage) && isValidForCompare(localTranscriptMessage)) {
			// Same sender, under two seconds apart and same content, with emoji file names
			// normalised.
			if (newHistMessage.getsender().equals(localTranscriptMessage.getsender()) &&
					isNear(newHistMessage.getTimestamp().getTime(), localTranscriptMessage.getTimestamp().getTime())) {
				if (isSameContent(newHistMessage.getMessage(), localTranscriptMessage.getMessage())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This method is to handle the scenario of same message may be present on community history and local transcript.
	 * Removes the last message of the list if it is already shown in the transcript.
	 *
	 * @param handler Chat window handler
	 * @param newHistoryList Above message will be removed from this list
	 * @return copy of the list, without the last message if it was already shown
	 */
	public static List<ChatHistoryMessage> checkIfLastMessageAlreadyPushed(ImChatWindowHandler handler, List<ChatHistoryMessage> newHistoryList) {
		// Works on a copy, so the caller's list is left unchanged; the list must not be empty.
		final List<ChatHistoryMessage> retValue = new ArrayList<>(newHistoryList);

		// The transcript holds the sender's display name.
		final Person lastSender = resolvePersonFromSTID(retValue.get(retValue.size() - 1).getSender(), handler.getCommunityId());
		final String sender = lastSender != null ? lastSender.getDisplayName() : "";
		final long timestamp = retValue.get(retValue.size() - 1).getTimeStamp();

		// The last message counts as shown if a transcript entry has the same sender, is under two
		// seconds apart and has a sequence number other than -1.
		boolean isLastMessagePrinted = handler.getTranscriptArea().getChatTranscriptObjects()
				.stream()
				.filter(transcriptObject -> sender.equals(transcriptObject.getsender()) && isNear(transcriptObject.getTimestamp().getTime(), timestamp))
				.filter(transcriptMessage -> transcriptMessage.getLatestPersistentSequnceNoOfLogicalMessage() != -1L)
				.findFirst()
				.map(it -> true).orElse(false);
		if (handler != null && isLastMessagePrinted) {
			// Only the last element is ever removed.
			retValue.remove(retValue.size() - 1);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Removed last message"); //$NON-NLS-1$
			}
		} else {
			final ChatHistoryMessage pSN = retValue.get(retValue.size() - 1);
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("Last message PSN = " + pSN.getPersistentSequenceNumber()); //$NON-NLS-1$
			}
		}
		return retValue;

	}

	/** This method gets all the Message parser extensions of Chat History and keeps the parser created
	 * from the last configuration element.
	 *
	 * @return the cached parser
	 */
	public static synchronized ChatHistoryMessageParser getChatMessageParsers() {
		// If no parser could be created, the field stays null and the lookup runs again on the
		// next call.
		if (historymsgparser == null) {
			IExtensionPoint extPoint = Platform.getExtensionRegistry().getExtensionPoint(EXT_POINT);
			IExtension[] extensions = extPoint.getExtensions();

			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.INFO, String.format("No of extension found [%d]", extensions.length)); //$NON-NLS-1$
			}
			for (final IExtension extension : extensions) {
				final IConfigurationElement[] configElement = extension.getConfigurationElements();
				for (int j = 0; j < configElement.length; j++) {
					// Each element overwrites the previous one, so the last element wins, even
					// when it yields null.
					historymsgparser = getChatHistoryMessageParser(configElement[j]);
				}
			}
		}
		return historymsgparser;
	}

	/** This method creates parser based on the extension config element.
	 *
	 * @param element Configuration element of the extension
	 * @return the parser, or null if it could not be created
	 */
	private static ChatHistoryMessageParser getChatHistoryMessageParser(IConfigurationElement element) {
		ChatHistoryMessageParser parser = null;
		final String extName = element.getAttribute("parser");
		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.INFO, String.format("[%s] parser attribute from extension point", extName));
		}
		try {
			// Instantiates the class named by the "parser" attribute; Initializable parsers are
			// initialised before use.
			parser = (ChatHistoryMessageParser) element.createExecutableExtension("parser");
			if (parser instanceof Initializable) {
				((Initializable) parser).init();
			}
		} catch (final Throwable t) {
			// Any failure, errors included, is logged and null is returned.
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.INFO, String.format("Exception occured while creating [%s] reason [%s]", extName, t));
			}
		}
		return parser;
	}

	/** This method converts the timestamp to date format ("dd MM yyyy")
	 *
	 * @param timestamp time in milliseconds
	 * @return formatted date
	 */
	public static String convertDate(long timestamp) {
		Date date = new Date(timestamp);
		// A new formatter per call, since SimpleDateFormat is not thread-safe; uses the default
		// time zone, e.g. 0L gives "01 01 1970" in UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy");
		return sdf.format(date);
	}
}
