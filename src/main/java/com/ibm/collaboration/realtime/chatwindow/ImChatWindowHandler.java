package com.ibm.collaboration.realtime.chatwindow;

public class ImChatWindowHandler implements ChatWindowHandler {
}
