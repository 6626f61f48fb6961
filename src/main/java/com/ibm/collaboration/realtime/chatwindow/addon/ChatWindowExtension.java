/*
 * Lets an object keep and return the chat window handler it works with.
 */
package com.ibm.collaboration.realtime.chatwindow.addon;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;

public interface ChatWindowExtension {
    ChatWindowHandler getChatWindowHandler();
    void setChatWindowHandler(ChatWindowHandler handler);
}
