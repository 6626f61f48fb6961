/*
 * Renders one chat message as bubble-style HTML inside a job. After the inherited setup succeeds,
 * it picks a bubble style class and a name class and optionally annotates the raw text with live
 * text. It then builds reaction markup and passes the plain and annotated text separately through
 * getCssSpecificStyleRetrostyle and the message template. The two results land in text and
 * textAnnotated and go to formTranscriptMessageObject along with the unstyled original.
 */
package com.ibm.collaboration.realtime.chat.bubble;

import com.ibm.collaboration.realtime.chatwindow.reaction.ChatReactionManager;
import com.ibm.collaboration.realtime.chatwindow.template.TranscriptWriter;
import com.ibm.collaboration.realtime.ui.LiveTextProvider;
import com.ibm.collaboration.realtime.ui.LiveTextProviderUtil;
import com.ibm.collaboration.realtime.util.LiveTextCoreUtils;
import com.ibm.icu.text.DateFormat;

import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CreateHTMLForRetroStyleJOB extends AbstractHTMLJob {

    private static final Logger logger = Logger.getLogger(CreateHTMLForRetroStyleJOB.class.getName());

    public CreateHTMLForRetroStyleJOB(final String text, final String displayName, final Object message, final boolean isMe, final Date when,
            final DateFormat dateFormat, final boolean isUser, final boolean isSystemMessage, final boolean isContinuedMessage, final boolean isMultiChat,
            final boolean printDatestamp, final boolean isGrayBackground)
    {
        super("CreateHTMLForRetroStyleJOB", text, displayName, message, isMe, when, dateFormat, isUser, isSystemMessage, isContinuedMessage,
                isMultiChat, printDatestamp, isGrayBackground);
    }

    @Override
    protected IStatus run(final IProgressMonitor monitor) {
        // Any nonzero setup result cancels the job before any field is changed.
        if (this.createHtmlInitialContent(message, isMe)!=0) {
            this.cancel();
            return Status.CANCEL_STATUS;
        }
        String style;
        // The unstyled text is kept here for formTranscriptMessageObject.
        final String otherType = this.text;
        String color = "";
        if (getColorIndex()>0) {
            color += getColorIndex();
        }
        // Pick the bubble style for this message
        if (isContinuedMessage) {
            // The bubble style follows isUser even in group chats. Example: color index 2 for a
            // message from someone else gives other2, or otherCont2 when continued.
            style = isUser ? "myselfCont" : "otherCont" + color;
        } else {
            style = isUser ? "myself" : "other" + color;
        }

        String name;
        // Group chats pick the own-name class from isMe, one-to-one chats from isUser; the color
        // suffix applies only to others, so index 2 gives name_other2.
        if (isMultiChat) {
            name = isMe ? "name" : "name_other" + color;
        } else {
            name = isUser ? "name" : "name_other" + color;
        }

        // Stays null for system messages, when live text is off, or when no provider exists; that
        // null later decides whether a separate annotated copy is styled.
        String annotated = null;
        if (!isSystemMessage && LiveTextCoreUtils.liveTextEnabled()) {
            LiveTextProvider provider = LiveTextProviderUtil.getLiveTextProvider();
            if (provider != null) {
                annotated = provider.annotateHTML(this.text);
            }
        }

        // Compute the chat transcript object
        this.transcriptObject = new Object[] {when, displayName, deHTMLize(this.text), isUser ? "true" : "false"};

        // A null timestamp yields an empty date string instead of calling the formatter.
        final String date = when == null ? "" : escapeText(dateFormat.format(when));
        // Style each message
        boolean isLocal = isMe;
        // In group chats isUser is overwritten with isMe from here on, so the styling and
        // templates below see that flag, while style, name and transcriptObject above used the
        // earlier value.
        if (isMultiChat) {
            isUser = isLocal;
        }
        // Empty prefix placed in front of both template results.
        String result = "";

        // This empty REACTION element is used when reactions are disabled, when no usable sequence
        // number is set, or when the manager returns null.
        String reactions="<REACTION> </REACTION>";
        if(ChatReactionManager.getDefault().isChatReactionEnabled() ) {
            // Reactions are fetched only for a persistent sequence number other than -1; a missing
            // community id is taken from the person when one exists.
            if(persistentSequenceNo!=null && persistentSequenceNo!=-1) {
                communityId = (communityId == null) ? ((getPerson() != null) ? getPerson().getCommunityId() : null) : communityId;
                reactions = ChatReactionManager.getDefault().createHtmlContentForReactionsWithCss(persistentSequenceNo, communityId);
            }
            // Replaces a null from the reaction manager, so the styling call below never receives
            // null reactions.
            if(reactions==null) {
                reactions="<REACTION> </REACTION>";
            }
        }

        // add the message-specific CSS styling
        StringBuffer cssSpecificRetroStyle = TranscriptWriter.getCssSpecificStyleRetrostyle(isUser, this.text, name, displayName, date, printDatestamp, when,
                isSystemMessage, isContinuedMessage, reactions);
        // Logged only at FINEST, with the style buffer formatted into the message.
        logger.log(Level.FINEST, String.format("cssSpecificStyleRetrostyle: [%s]", cssSpecificRetroStyle));
        if (cssSpecificRetroStyle.length() != 0) {
            this.text = cssSpecificRetroStyle.toString();
        }
        // Without live text the annotated version restarts from the styled text; otherwise the
        // annotated text is styled the same way, so both versions get identical wrapping below.
        textAnnotated = this.text;
        if (annotated != null) {
            StringBuffer cssAnnotated = TranscriptWriter.getCssSpecificStyleRetrostyle(isUser, annotated, name, displayName, date, printDatestamp,
                    when, isSystemMessage, isContinuedMessage, reactions);
            // If styling the annotated copy yields nothing, the raw annotated text is used
            // unstyled.
            textAnnotated = cssAnnotated.length() != 0 ? cssAnnotated.toString() : annotated;
        }

        // wrap the styled text in the message template
        if (person != null) {
            // With a person the retro template is used, otherwise the generic one; both renderings
            // get the same arguments.
            textAnnotated = result + TranscriptWriter.getMessageForRetroStyle(displayName, shortened, textAnnotated, isUser, date, isSystemMessage,
                    isContinuedMessage, style, adjustDirection, person, when, isGrayBackground);
            this.text = result + TranscriptWriter.getMessageForRetroStyle(displayName, shortened, this.text, isUser, date, isSystemMessage, isContinuedMessage,
                    style, adjustDirection, person, when, isGrayBackground);
        } else {
            textAnnotated = result + TranscriptWriter.getMessage(displayName, shortened, textAnnotated, isUser, date, isSystemMessage, isContinuedMessage,
                    style, adjustDirection, isGrayBackground);
            this.text = result + TranscriptWriter.getMessage(displayName, shortened, this.text, isUser, date, isSystemMessage, isContinuedMessage,
                    style, adjustDirection, isGrayBackground);
        }

        // Hands over the original text plus both finished renderings.
        this.formTranscriptMessageObject(displayName, when, otherType, textAnnotated, this.text, isSystemMessage);
        return Status.OK_STATUS;
    }
}
