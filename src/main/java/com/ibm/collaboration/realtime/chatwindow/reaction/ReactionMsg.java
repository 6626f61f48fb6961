package com.ibm.collaboration.realtime.chatwindow.reaction;

public class ReactionMsg {
}
