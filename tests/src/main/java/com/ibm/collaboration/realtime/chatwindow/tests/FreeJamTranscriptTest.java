package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.Session.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;

class FreeJamTranscriptTest {

	@AfterEach
	void close() {
		closeAll();
	}

	@Test
	void joinedGroupChatReplaysTheTranscriptItWasSent() {
		post(MessageEventConstants.ManyToManyCreateSuccess, "conversationID", "jam-1", "placeID", "jam-place", "displayName", "Jam",
				"localID", TestApplication.USER, "initiator", "olga");
		waitFor(() -> ImChatPlugin.getChatWindow("jam-1") != null, "group chat");
		ImChatWindowHandler chat = ImChatPlugin.getChatWindow("jam-1");
		post(MessageEventConstants.ManyToManyTranscriptReceived, "conversationID", "jam-1", "text",
				"<transcript><chatitem who=\"olga\" when=\"2024.03.01 09:30:00 GMT\">first</chatitem>"
						+ "<chatitem who=\"pia\" when=\"2024.03.01 09:31:00 GMT\">second</chatitem></transcript>");
		waitFor(() -> chat.getTranscript().size() >= 4, "replayed transcript");
		List<String> texts = chat.getTranscript().stream().map(item -> item[1] + ":" + item[2]).collect(Collectors.toList());
		assertEquals(List.of(":--begin transcript--", "olga:first", "pia:second", ":--end transcript--"), texts);
	}
}
