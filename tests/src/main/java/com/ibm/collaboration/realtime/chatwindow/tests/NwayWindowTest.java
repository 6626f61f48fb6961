package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.Nway.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chat.actions.InviteOthersAction;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.NewNwayParticipantList;
import com.ibm.collaboration.realtime.chatwindow.NwayParticipantList;
import com.ibm.collaboration.realtime.chatwindow.ParticipantItem;
import com.ibm.collaboration.realtime.chatwindow.ParticipantList;
import com.ibm.collaboration.realtime.chatwindow.ToggleTranscriptArea;
import com.ibm.collaboration.realtime.im.community.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;

import chatclient.host.Host;

/** The n-way window: its participant list in both forms, list extensions, the transcript toggle, and the rules. */
class NwayWindowTest {

	@BeforeEach
	void autoAcceptOn() {
		setPref("autoAcceptInvitation", true);
	}

	@AfterEach
	void preferencesBack() {
		setPref("autoAcceptInvitation", false);
		setPref("showPhotoView", false);
		setPref("showOfflineParticipants", false);
	}

	@Test
	void photoListAndItsViewMenu() throws Exception {
		setPref("showPhotoView", true);
		try (Remote bob = new Remote("p5bob"); Remote carol = new Remote("p5carol")) {
			bob.send(create("p5-place", "Photos", Host.getUser(), carol.user));
			ImChatWindowHandler nway = window("p5-place");
			waitForText(nway, "p5bob has entered the chat.");
			NewNwayParticipantList list = field(nway, "newNwayList");
			assertTrue(ui(() -> list.contains(nway.getPartnerInternal("p5bob")) && !list.contains(nway.getPartnerInternal("p5carol"))));

			viewMenu(nway, "Show All Participants");
			assertTrue(ui(() -> list.contains(nway.getPartnerInternal("p5carol"))), "the invitee not yet joined is shown");
			viewMenu(nway, "Show All Participants");
			assertFalse(ui(() -> list.contains(nway.getPartnerInternal("p5carol"))));
			viewMenu(nway, "List View");
			assertFalse(ui(() -> list.getTableViewer().isShowPhotoView()));
			ui(nway::close);
		}
	}

	@Test
	void plainClickAfterAKeyboardSelection() throws Exception {
		setPref("showPhotoView", true);
		try (Remote bob = new Remote("k6bob")) {
			bob.send(create("k6-place", "Keys", Host.getUser()));
			ImChatWindowHandler nway = window("k6-place");
			waitForText(nway, "k6bob has entered the chat.");
			ParticipantList list = Nway.<NewNwayParticipantList>field(nway, "newNwayList").getTableViewer().getParticipantList();
			ui(() -> {
				list.notifyListeners(SWT.FocusIn, new Event());
				Event down = new Event();
				down.detail = SWT.TRAVERSE_ARROW_NEXT;
				list.notifyListeners(SWT.Traverse, down);
				ParticipantItem first = list.getItem(0);
				Rectangle bounds = first.getBounds();
				Event click = new Event();
				click.button = 1;
				click.x = bounds.x + 5;
				click.y = bounds.y + bounds.height / 2;
				list.getContent().notifyListeners(SWT.MouseDown, click);
				assertEquals(List.of(first), List.of(list.getSelection()));
			});
			ui(nway::close);
		}
	}

	@Test
	void contributedListExtensionAddsItsColumn() throws Exception {
		try (Remote bob = new Remote("e7bob")) {
			bob.send(create("e7-place", "Columns", Host.getUser()));
			ImChatWindowHandler nway = window("e7-place");
			waitForText(nway, "e7bob has entered the chat.");
			NwayParticipantList list = field(nway, "nwayList");
			ui(() -> {
				Table table = list.getTableViewer().getTable();
				assertEquals(4, table.getColumnCount());
				int row = 0;
				while (table.getItem(row).getData() != nway.getPartnerInternal("e7bob"))
					row++;
				assertEquals("#e7bob", table.getItem(row).getText(3));

				table.setSelection(row);
				Rectangle cell = table.getItem(row).getBounds(3);
				Event up = new Event();
				up.button = 1;
				up.x = cell.x + 2;
				up.y = cell.y + 2;
				NwayCellClicks.clicked.clear();
				table.notifyListeners(SWT.MouseUp, up);
				assertEquals(List.of(nway.getPartnerInternal("e7bob")), NwayCellClicks.clicked);

				Composite parent = table.getParent();
				int nameWidth = table.getColumn(2).getWidth();
				parent.setSize(parent.getSize().x + 150, parent.getSize().y);
				assertTrue(table.getColumn(2).getWidth() > nameWidth, "the name column takes the new width");
			});
			ui(nway::close);
		}
	}

	@Test
	void transcriptAreaToggledInAnNwayChatOnly() throws Exception {
		try (Remote bob = new Remote("g8bob")) {
			ImChatWindowHandler p2p = openOneToOne(bob.user);
			assertNull(ui(() -> action(p2p, ToggleTranscriptArea.ID)));
			bob.send(create("g8-place", "Toggle", Host.getUser()));
			ImChatWindowHandler nway = window("g8-place");
			waitForText(nway, "g8bob has entered the chat.");
			ChatWindowAction toggle = ui(() -> action(nway, ToggleTranscriptArea.ID));
			Composite right = field(nway, "_rightSide");

			ui(toggle::run);
			assertFalse(ui(right::getVisible));
			bob.send(text("g8-place", "while hidden"));
			waitFor(() -> toggle.getToolTipText().contains("g8bob"), "the sender in the tool tip");
			ui(toggle::run);
			assertTrue(ui(right::getVisible));
			ui(nway::close);
			ui(p2p::close);
		}
	}

	@Test
	void createSuccessWithoutDisplayNameIsTitledByTheInitiator() throws Exception {
		MessageEvent rejoined = new MessageEvent(MessageEventConstants.ManyToManyCreateSuccess);
		rejoined.setProperty("connectionUID", Host.COMMUNITY_ID);
		rejoined.setProperty("conversationID", "r9-place");
		rejoined.setProperty("placeID", "r9-place");
		rejoined.setProperty("localID", Host.getUser());
		rejoined.setProperty("initiator", "r9bob");
		MessageProcessor.getInstance().postMessageEvent(rejoined);
		ImChatWindowHandler nway = window("r9-place");
		assertEquals("Chat with r9bob and others", ui(() -> nway.getShell().getText()));
		ui(nway::close);
	}

	@Test
	void inviteOthersEnablementRules() throws Exception {
		try (Remote bob = new Remote("v10bob")) {
			ImChatWindowHandler p2p = openOneToOne(bob.user);
			InviteOthersAction invite = new InviteOthersAction();
			ui(() -> invite.setChatWindowHandler(p2p));
			assertTrue(ui(invite::isEnabled));

			status(bob, 3);
			assertFalse(ui(invite::isEnabled), "partner in do not disturb");
			ui(() -> p2p.setPlaceID("v10-place"));
			assertTrue(ui(invite::isEnabled), "an n-way chat stays open to invitations");
			ui(() -> p2p.setPlaceID(null));
			status(bob, 1);
			CommunityImpl community = (CommunityImpl) CommunityUtil.getCommunity(Host.COMMUNITY_ID);
			community.setLoggedIn(false);
			try {
				assertFalse(ui(invite::isEnabled), "community logged out");
			} finally {
				community.setLoggedIn(true);
			}

			PeopleUtil.getPerson("v10ext", Host.COMMUNITY_ID, true);
			ImChatWindowHandler external = openOneToOne("v10ext");
			ui(() -> invite.setChatWindowHandler(external));
			assertFalse(ui(invite::isEnabled), "external partner");
			ui(external::close);
			ui(p2p::close);
		}
	}

	@Test
	void enterAndExitRules() throws Exception {
		MessageEvent created = new MessageEvent(MessageEventConstants.ManyToManyCreateSuccess);
		created.setProperty("connectionUID", Host.COMMUNITY_ID);
		created.setProperty("conversationID", "x11-place");
		created.setProperty("placeID", "x11-place");
		created.setProperty("localID", Host.getUser());
		created.setProperty("initiator", Host.getUser());
		created.setProperty("displayName", "Rules");
		MessageProcessor.getInstance().postMessageEvent(created);
		ImChatWindowHandler nway = window("x11-place");
		PeopleUtil.updatePerson("x11ann", Host.COMMUNITY_ID, null, 1, "");
		PeopleUtil.updatePerson("x11ben", Host.COMMUNITY_ID, null, 1, "");

		post(enterExit("enter", "x11ann", null));
		post(enterExit("enter", "x11ann", null));
		post(enterExit("enter", "x11ben", null));
		waitForText(nway, "x11ben has entered the chat.");
		String text = ui(() -> nway.getTranscriptArea().getContentsIncludingHistory());
		assertEquals(text.indexOf("x11ann has entered"), text.lastIndexOf("x11ann has entered"), "one message for a second enter");

		post(enterExit("exit", "x11ann", "elsewhere"));
		PeopleUtil.updatePerson("x11ben", Host.COMMUNITY_ID, null, 0, "");
		post(enterExit("exit", "x11ben", null));
		waitForText(nway, "x11ben is offline.");
		assertEquals(1, ui(() -> nway.getParticipants().length), "an exit from another login is ignored");
		post(enterExit("exit", "x11ann", null));
		waitForText(nway, "x11ann has left the chat.");
		ui(nway::close);
	}

	private static MessageEvent enterExit(String action, String user, String loginId) {
		MessageEvent e = new MessageEvent(MessageEventConstants.ManyToManyUserEnterExit);
		e.setProperty("connectionUID", Host.COMMUNITY_ID);
		e.setProperty("conversationID", "x11-place");
		e.setProperty("action", action);
		e.setProperty("partnerID", user);
		e.setProperty("partnerUID", PeopleUtil.getPerson(user, Host.COMMUNITY_ID).getId());
		e.setProperty("partnerLoginID", loginId);
		return e;
	}

	private static void post(MessageEvent e) {
		MessageProcessor.getInstance().postMessageEvent(e);
	}

	private static void status(Remote remote, int status) throws InterruptedException {
		com.google.gson.JsonObject m = message("status", null);
		m.addProperty("status", status);
		remote.send(m);
		waitFor(() -> PeopleUtil.getPerson(remote.user, Host.COMMUNITY_ID).getStatus() == status, "status " + status);
	}

	/** Opens the view menu from the participant form's drop-down and chooses the item. */
	private static void viewMenu(ImChatWindowHandler handler, String item) {
		ui(() -> {
			Shell shell = handler.getShell();
			ToolBar dropDown = field(field(handler, "form"), "dropDownBar");
			assertTrue(dropDown.getVisible());
			dropDown.getItem(0).notifyListeners(SWT.Selection, new Event());
			for (Menu menu : Nway.<Menu[]>field(shell, "menus")) {
				if (menu == null || menu.isDisposed())
					continue;
				menu.notifyListeners(SWT.Show, new Event());
				for (MenuItem m : menu.getItems()) {
					if (item.equals(m.getText())) {
						m.setSelection(!m.getSelection());
						m.notifyListeners(SWT.Selection, new Event());
						menu.setVisible(false);
						return;
					}
				}
			}
			throw new AssertionError("no view menu item " + item);
		});
	}
}
