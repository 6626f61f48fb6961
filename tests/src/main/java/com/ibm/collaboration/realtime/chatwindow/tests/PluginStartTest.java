/*
 * Checks that the chat plug-in bundle is active and that, once login lets it initialize, its chat
 * window actions read from plugin.xml include invite-others. waitFor holds until
 * getChatWindowActions returns a list, which is then searched by id.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.ibm.collaboration.realtime.chatwindow.ImChatActionDescriptor;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;

class PluginStartTest {

	@Test
	void pluginStartsAndInitializesAfterLogin() throws Exception {
		Bundle bundle = ImChatPlugin.getDefault().getBundle();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertTrue(Ui.waitFor("initialize after login", ImChatPlugin.getDefault()::getChatWindowActions).stream().map(ImChatActionDescriptor::getId)
				.anyMatch("com.ibm.collaboration.realtime.chatwindow.inviteothers"::equals), "chatAction read from plugin.xml");
	}
}
