/* Stand-in for the chat client's platform: the client application's event handler; it counts the chat windows the plug-ins report open and closed. */
package com.ibm.collaboration.realtime.application;

import java.util.concurrent.atomic.AtomicInteger;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

public class RTCEventHandler extends MessageEventAdapter {

	private static final AtomicInteger openChatWindows = new AtomicInteger();

	private static final RTCEventHandler instance = new RTCEventHandler();

	/** Host side: starts counting (at login). */
	public static void start() {
		MessageProcessor.getInstance().registerEventListener(MessageEventConstants.ImWindowOpened, instance);
		MessageProcessor.getInstance().registerEventListener(MessageEventConstants.ImWindowClosed, instance);
	}

	@Override
	public boolean handleMessageEvent(MessageEvent event) {
		if (event.matches(MessageEventConstants.ImWindowOpened))
			openChatWindows.incrementAndGet();
		else
			openChatWindows.updateAndGet(n -> Math.max(0, n - 1));
		return false;
	}

	/** The client's count of open chat windows for its exit prompt. */
	public static int getOpenChatWindowCount() {
		return openChatWindows.get();
	}
}
