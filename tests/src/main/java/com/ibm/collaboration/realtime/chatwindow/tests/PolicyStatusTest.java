/*
 * Checks that policy changes and partner status events reach an open chat window. Turning off file
 * transfer disables the window's invite-others tool item, and flipping the reaction policy changes
 * the reaction manager's setting. A partner status update sets the partner's login id, and the
 * rich-text event turns rich text off with a system message and back on.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.reaction.ChatReactionManager;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.im.community.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.rtcadapter.RtcConstants;

import chatclient.host.Host;

class PolicyStatusTest {

	@AfterEach
	void close() {
		Ui.closeAll();
	}

	@Test
	void policyChangeReachesOpenWindowsAndThePlugin() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("hal", "pol-1");
		ToolItem invite = (ToolItem) Ui.toolBarItem(chat, Nway.INVITE_OTHERS).getWidget();
		CommunityImpl community = (CommunityImpl) CommunityUtil.getCommunity(Host.COMMUNITY_ID);
		PolicyCache policies = PolicyCache.getInstance();
		boolean reactions = ChatReactionManager.getDefault().isEnabled();
		// The community is marked logged out during the policy changes. finally logs it in again,
		// sets both policies to null and puts back the saved reaction preference.
		community.setLoggedIn(false);
		try {
			assertTrue(Ui.get(invite::isEnabled));
			// AllowFileTransfer false must disable invite-others, showing that the window's
			// actions are checked again when a policy changes.
			policies.setPolicy(Host.COMMUNITY_ID, "AllowFileTransfer", Boolean.FALSE);
			Ui.waitFor("the window's actions checked again", () -> !invite.isEnabled());
			// The reaction policy is set opposite to the current setting, so the wait sees a
			// change whichever way it started.
			policies.setPolicy(Host.COMMUNITY_ID, "im.chatReactionEnabled", !reactions);
			Ui.waitFor("reaction manager's setting", () -> ChatReactionManager.getDefault().isEnabled() != reactions);
		} finally {
			community.setLoggedIn(true);
			for (String key : new String[] { "AllowFileTransfer", "im.chatReactionEnabled" })
				policies.setPolicy(Host.COMMUNITY_ID, key, null);
			ChatReactionManager.getDefault().getPreferences().setValue(ChatReactionManager.REACTION_PREF_ENABLED, reactions);
		}
	}

	@Test
	void partnerStatusUpdateAndRichTextSwitch() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("ida", "stat-1");
		Ui.post(MessageEventConstants.PartnerStatusUpdate, "conversationID", "stat-1", "partnerID", "ida", "partnerLoginID", "ida@desk");
		// The partnerLoginID from the status event must be stored on the partner ida.
		Ui.waitFor("partner's login id", () -> "ida@desk".equals(chat.getPartnerInternal("ida").getPersonLoginId()));

		Ui.post(RtcConstants.ImRichTextEnabledDisabled, "conversationID", "stat-1", "partnerID", "ida", "richTextEnabled", Boolean.FALSE);
		Ui.waitFor("rich text off", () -> !chat.isRichTextEnabled());
		// Transcript items are arrays whose third element holds the text, and the
		// rich-text-disabled system message must appear in one of them.
		Ui.waitFor("system message", () -> chat.getTranscript().stream().anyMatch(item -> String.valueOf(item[2]).contains(Messages.richTextMessagingDisabled)));
		Ui.post(RtcConstants.ImRichTextEnabledDisabled, "conversationID", "stat-1", "partnerID", "ida", "richTextEnabled", Boolean.TRUE);
		Ui.waitFor("rich text on", chat::isRichTextEnabled);
	}
}
