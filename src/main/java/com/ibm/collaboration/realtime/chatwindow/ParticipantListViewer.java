package com.ibm.collaboration.realtime.chatwindow;

public class ParticipantListViewer {
}
