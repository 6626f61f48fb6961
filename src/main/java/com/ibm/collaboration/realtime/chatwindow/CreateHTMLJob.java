package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.bubble.AbstractHTMLJob;
import com.ibm.collaboration.realtime.chatwindow.template.TranscriptWriter;
import com.ibm.collaboration.realtime.ui.LiveTextProvider;
import com.ibm.collaboration.realtime.ui.LiveTextProviderUtil;
import com.ibm.collaboration.realtime.util.LiveTextCoreUtils;
import com.ibm.icu.text.DateFormat;

import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A class that runs a job for generating the HTML of a transcript message
 * 
 */
public class CreateHTMLJob extends AbstractHTMLJob {

	/**
	 * Constructor
	 * 
	 * @param displayName
	 *            the display name to associate the message with
	 * @param message
	 *            the HTML to transform
	 * @param person
	 *            the person object if applicable
	 * @param isUser
	 *            true if the user sent
	 * @param theDate
	 *            the date to set
	 * @param dateFormat
	 *            format of the date to draw
	 * @param isOtherPartyEmpty
	 *            false if the other party is not empty
	 * @param evaluateNewLines
	 *            true to evaluate new lines
	 * @param isMe
	 *            true if the message came from the user
	 * @param isGrayBackground
	 *            true if the transcript output should have a gray background for the message
	 * @param messageIsContinued
	 *            true if the message is continued and doesn't have a header
	 * @param isSystemMessage
	 *            true if this was a system generated message or false otherwise
	 */
	public CreateHTMLJob(String displayName, String message, Object person, boolean isUser, Date theDate,
			DateFormat dateFormat, boolean isOtherPartyEmpty, boolean evaluateNewLines, boolean isMe, boolean isGrayBackground,
			boolean messageIsContinued, boolean isSystemMessage) {
		super("CreateHTMLJob", displayName, message, person, isUser, theDate, dateFormat, isOtherPartyEmpty, evaluateNewLines, isMe,
				isGrayBackground, messageIsContinued, isSystemMessage);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		if (createHtmlInitialContent(message, isMe) != 0) {
			cancel(); // cancel if the content could not be created
			return Status.CANCEL_STATUS;
		}
		// The suffix picks the message style. With color index 2, another party gets "other2" or
		// "otherCont2", while the user always gets "myself" or "myselfCont" with no index.
		String isImMeSuffix = "";
		if (getColorIndex() > 0) {
			isImMeSuffix = String.valueOf(getColorIndex());
		}

		if (isContinuedMessage) {
			if (isUser) {
				isImMeSuffix = "myselfCont";
			} else {
				isImMeSuffix = "otherCont" + isImMeSuffix;
			}
		} else {
			if (isUser) {
				isImMeSuffix = "myself";
			} else {
				isImMeSuffix = "other" + isImMeSuffix;
			}
		}

		// the text before it is wrapped into the message template
		String textString = null;
		
		// textAnnotated keeps the plain text in case live text is off
		if (isSystemMessage) {
			// System messages never get live text annotation.
			textString = text;
			textAnnotated = text;
		} else {
			textString = text;
			textAnnotated = text;
			// Annotation applies only when live text is enabled and a provider exists; otherwise
			// textAnnotated stays equal to text.
			if (LiveTextCoreUtils.liveTextEnabled()) {
				LiveTextProvider provider = LiveTextProviderUtil.getLiveTextProvider();
				if (provider != null) {
					textAnnotated = provider.annotateHTML(text);
				}
			}
		}

		String dateStr = null;
		// A missing date gives an empty date string.
		if (when == null) {
			dateStr = "";
		} else {
			dateStr = escapeText(dateFormat.format(when));
		}

		// The transcript entry keeps the date, the name, the text without HTML, and the user flag
		// as "true" or "false".
		this.transcriptObject = new Object[] { when, displayName, deHTMLize(text), isUser ? "true" : "false" };
		String expansion = "";
		// the expansion is what we want the bubble to point towards
		if (isFirstMessage) {
			// Both branches make the same call. The first message and any non-continued one get an
			// expansion; continued messages get none.
			expansion = TranscriptWriter.getExpansion(isFirstMessage, isGrayBackground);
		} else if (!isContinuedMessage) {
			expansion = TranscriptWriter.getExpansion(isFirstMessage, isGrayBackground);
		}

		// if person is available, add avatar and presence to the message
		if (person != null) {
			// Annotated and plain text are wrapped the same way so both forms match. The person
			// variant adds avatar and presence.
			textAnnotated = expansion + TranscriptWriter.getMessage(displayName, shortened, textAnnotated, isUser, dateStr,
					isSystemMessage, isContinuedMessage, isImMeSuffix, adjustDirection, person, when, isGrayBackground);
			text = expansion + TranscriptWriter.getMessage(displayName, shortened, text, isUser, dateStr, isSystemMessage,
					isContinuedMessage, isImMeSuffix, adjustDirection, person, when, isGrayBackground);
		} else {
			textAnnotated = expansion + TranscriptWriter.getMessage(displayName, shortened, textAnnotated, isUser, dateStr,
					isSystemMessage, isContinuedMessage, isImMeSuffix, adjustDirection, isGrayBackground);
			text = expansion + TranscriptWriter.getMessage(displayName, shortened, text, isUser, dateStr, isSystemMessage,
					isContinuedMessage, isImMeSuffix, adjustDirection, isGrayBackground);
		}

		// The datestamp header is prepended to both forms, ahead of the expansion.
		if (printDatestamp) {
			textAnnotated = TranscriptWriter.getMessage(null, null, null, false, null, false, false, null, false, null, when,
					isGrayBackground)
					+ textAnnotated;
			text = TranscriptWriter.getMessage(null, null, null, false, null, false, false, null, false, null, when, isGrayBackground)
					+ text;
		}

		// textString is the text from before template wrapping, passed along with both wrapped
		// forms.
		formTranscriptMessageObject(displayName, when, textString, textAnnotated, text, isSystemMessage);

		return Status.OK_STATUS;
	}

}
