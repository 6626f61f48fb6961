package com.ibm.collaboration.realtime.chatwindow;

public interface SendFileService {
}
