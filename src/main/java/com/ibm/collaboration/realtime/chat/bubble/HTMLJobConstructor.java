/*
 * Functional interface matching the twelve-argument constructors of the HTML job classes, so a
 * style can be chosen once and built per message.
 */
package com.ibm.collaboration.realtime.chat.bubble;

import com.ibm.icu.text.DateFormat;

import java.util.Date;

@FunctionalInterface
public interface HTMLJobConstructor {
    /**
     * Parameters follow the job constructors' order, so constructor references bind directly.
     */
    AbstractHTMLJob create(
            final String text,
            final String displayName,
            final Object message,
            final boolean isMe,
            final Date when,
            final DateFormat dateFormat,
            final boolean isUser,
            final boolean isSystemMessage,
            final boolean isContinuedMessage,
            final boolean isMultiChat,
            final boolean printDatestamp,
            final boolean isGrayBackground);
}
