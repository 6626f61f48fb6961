/*
 * Runs as a job that turns one chat message into two HTML renderings: a plain one kept in text and
 * a live-text-annotated one kept in textAnnotated. After the inherited setup succeeds, it picks a
 * CSS style name and applies the messenger-specific style. It then wraps both strings in the same
 * TranscriptWriter templates so they stay parallel, and passes the results on to
 * formTranscriptMessageObject.
 */
package com.ibm.collaboration.realtime.chat.bubble;

import com.ibm.collaboration.realtime.chatwindow.template.TranscriptWriter;
import com.ibm.collaboration.realtime.ui.LiveTextProvider;
import com.ibm.collaboration.realtime.ui.LiveTextProviderUtil;
import com.ibm.collaboration.realtime.util.LiveTextCoreUtils;
import com.ibm.icu.text.DateFormat;

import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CreateHTMLForMessengerStyleJob extends AbstractHTMLJob {
    public CreateHTMLForMessengerStyleJob(final String text, final String displayName, final Object message, final boolean isMe, final Date when,
            final DateFormat dateFormat, final boolean isUser, final boolean isSystemMessage, final boolean isContinuedMessage, final boolean isMultiChat,
            final boolean printDatestamp, final boolean isGrayBackground)
    {
        super("CreateHTMLForMessengerStyleJob", text, displayName, message, isMe, when, dateFormat, isUser, isSystemMessage, isContinuedMessage,
                isMultiChat, printDatestamp, isGrayBackground);
    }

    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        // A nonzero result from the initial setup cancels the job and returns the cancel status
        // before any styling happens.
        if (this.createHtmlInitialContent(message, isMe)!=0) {
            this.cancel();
            return Status.CANCEL_STATUS;
        }

        // The text before any styling is kept for the third argument of
        // formTranscriptMessageObject.
        final String otherType = this.text;
        String color = "";
        // Only a positive color index is appended, so zero or negative leaves plain names such as
        // other or otherCont.
        if (getColorIndex()>0) {
            color += getColorIndex();
        }

        String style = "other" + color;
        // One-to-one chats choose the own-message style from isUser, group chats from isMe.
        // Example: color index 3 for a message from someone else gives other3, or otherCont3 when
        // continued.
        if (!isMultiChat) {
            if (isContinuedMessage)
                style = isUser ? "myselfCont" : "otherCont" + color;
            else
                style = isUser ? "myself" : "other" + color;
        } else {
            if (isContinuedMessage)
                style = isMe ? "myselfCont" : "otherCont" + color;
            else
                style = isMe ? "myself" : "other" + color;
        }

        // add the message-specific style data.
        final StringBuffer messangerSpecificStyle = TranscriptWriter.getMessangerSpecificStyle(isUser, this.text, isSystemMessage, isMultiChat, isMe, when);
        // An empty style result leaves the text unchanged rather than blanking it.
        if (messangerSpecificStyle.length() != 0) {
            this.text = messangerSpecificStyle.toString();
        }
        // The annotated copy starts from the styled text and stays equal to it for system
        // messages, when live text is off, or when no provider exists.
        textAnnotated = this.text;
        if (!isSystemMessage && LiveTextCoreUtils.liveTextEnabled()) {
            LiveTextProvider provider = LiveTextProviderUtil.getLiveTextProvider();
            if (provider != null) {
                textAnnotated = provider.annotateHTML(this.text);
            }
        }

        // Compute the chat transcript object
        this.transcriptObject = new Object[] {when, displayName, deHTMLize(this.text), isUser ? "true" : "false"};

        // A null timestamp yields an empty date string instead of calling the formatter.
        final String date = when == null ? "" : escapeText(dateFormat.format(when));
        // Style each message
        if (person != null) {
            // With a person the messenger template is used, otherwise the generic one; both
            // strings get identical arguments so they differ only in annotation.
            textAnnotated = TranscriptWriter.getMessageForMessengerStyle(displayName, shortened, textAnnotated, isUser, date, isSystemMessage,
                    isContinuedMessage, style, adjustDirection, person, when, isGrayBackground, isMe, isMultiChat);
            this.text = TranscriptWriter.getMessageForMessengerStyle(displayName, shortened, this.text, isUser, date, isSystemMessage,
                    isContinuedMessage, style, adjustDirection, person, when, isGrayBackground, isMe, isMultiChat);
        } else {
            textAnnotated = TranscriptWriter.getMessage(displayName, shortened, textAnnotated, isUser, date, isSystemMessage, isContinuedMessage,
                    style, adjustDirection, isGrayBackground);
            this.text = TranscriptWriter.getMessage(displayName, shortened, this.text, isUser, date, isSystemMessage,
                    isContinuedMessage, style, adjustDirection, isGrayBackground);
        }
        // Prepends a separate date block, built from just the timestamp and background flag, to
        // both renderings.
        if (printDatestamp) {
            // Include a different timestamp for this message
            textAnnotated = TranscriptWriter.getMessage(null, null, null, false, null, false, false, null, false, null, when, isGrayBackground)
                    + textAnnotated;
            this.text = TranscriptWriter.getMessage(null, null, null, false, null, false, false, null, false, null, when, isGrayBackground)
                    + this.text;
        }
        // Hands over the unstyled original together with both finished renderings.
        this.formTranscriptMessageObject(displayName, when, otherType, textAnnotated, this.text, isSystemMessage);

        return Status.OK_STATUS;
    }
}
