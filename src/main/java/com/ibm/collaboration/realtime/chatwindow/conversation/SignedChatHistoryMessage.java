package com.ibm.collaboration.realtime.chatwindow.conversation;

import com.lotus.sametime.chat.history.protocol.ChatHistoryMessage;

// Wrapper that pairs a chat history message with its signature.
public class SignedChatHistoryMessage {
    /**
     * Both fields are set only by the constructor and never reassigned. Neither is checked for
     * null.
     */
    private ChatHistoryMessage message;
    private String signature;

    // Wrap.
    public SignedChatHistoryMessage(ChatHistoryMessage message, String signature) {
        super();

        this.message = message;
        this.signature = signature;
    }

    // Unwrap.
    public ChatHistoryMessage getMessage() { return this.message; }
    public String getSignature() { return this.signature; }
}
