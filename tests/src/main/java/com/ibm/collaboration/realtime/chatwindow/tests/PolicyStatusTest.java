package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.Session.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.reaction.ChatReactionManager;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.im.community.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.rtcadapter.RtcConstants;

import chatclient.host.Host;

class PolicyStatusTest {

	@AfterEach
	void close() {
		closeAll();
	}

	@Test
	void policyChangeReachesOpenWindowsAndThePlugin() {
		PeopleUtil.setCapability("hal", Host.COMMUNITY_ID, "offlineMessage", "true");
		ImChatWindowHandler chat = open("hal", "pol-1");
		ToolItem invite = ui(() -> toolItem(chat.getShell(), "Invite others to this chat"));
		CommunityImpl community = (CommunityImpl) CommunityUtil.getCommunity(Host.COMMUNITY_ID);
		PolicyCache policies = PolicyCache.getInstance();
		boolean reactions = ChatReactionManager.getDefault().isEnabled();
		post(MessageEventConstants.ImTextConnectionClosed, "conversationID", "pol-1");
		waitFor(() -> !chat.isChatActive(), "partner left");
		community.setLoggedIn(false);
		try {
			assertTrue(ui(invite::isEnabled));
			policies.setPolicy(Host.COMMUNITY_ID, "AllowFileTransfer", Boolean.FALSE);
			waitFor(() -> !invite.isEnabled(), "the window's actions checked again");
			policies.setPolicy(Host.COMMUNITY_ID, "im.enableOfflineMessages", Boolean.TRUE);
			waitFor(chat::isOfflineChat, "the ended chat turned into an offline chat");
			policies.setPolicy(Host.COMMUNITY_ID, "im.chatReactionEnabled", !reactions);
			waitFor(() -> ChatReactionManager.getDefault().isEnabled() != reactions, "reaction manager's setting");
		} finally {
			community.setLoggedIn(true);
			for (String key : new String[] { "AllowFileTransfer", "im.enableOfflineMessages", "im.chatReactionEnabled" })
				policies.setPolicy(Host.COMMUNITY_ID, key, null);
			ChatReactionManager.getDefault().getPreferences().setValue(ChatReactionManager.REACTION_PREF_ENABLED, reactions);
			PeopleUtil.setCapability("hal", Host.COMMUNITY_ID, "offlineMessage", null);
		}
	}

	@Test
	void partnerStatusUpdateAndRichTextSwitch() {
		ImChatWindowHandler chat = open("ida", "stat-1");
		post(MessageEventConstants.PartnerStatusUpdate, "conversationID", "stat-1", "partnerID", "ida", "partnerLoginID", "ida@desk");
		waitFor(() -> "ida@desk".equals(chat.getPartnerInternal("ida").getPersonLoginId()), "partner's login id");

		post(RtcConstants.ImRichTextEnabledDisabled, "conversationID", "stat-1", "partnerID", "ida", "richTextEnabled", Boolean.FALSE);
		waitFor(() -> !chat.isRichTextEnabled(), "rich text off");
		waitFor(() -> chat.getTranscript().stream().anyMatch(item -> String.valueOf(item[2]).contains(Messages.richTextMessagingDisabled)),
				"system message");
		post(RtcConstants.ImRichTextEnabledDisabled, "conversationID", "stat-1", "partnerID", "ida", "richTextEnabled", Boolean.TRUE);
		waitFor(chat::isRichTextEnabled, "rich text on");
	}

	static ToolItem toolItem(Composite parent, String toolTip) {
		for (Control c : parent.getChildren()) {
			if (c instanceof ToolBar bar)
				for (ToolItem item : bar.getItems())
					if (toolTip.equals(item.getToolTipText()))
						return item;
			if (c instanceof Composite composite) {
				ToolItem item = toolItem(composite, toolTip);
				if (item != null)
					return item;
			}
		}
		return null;
	}
}
