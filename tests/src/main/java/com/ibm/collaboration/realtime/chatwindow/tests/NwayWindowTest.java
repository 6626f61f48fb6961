/*
 * Tests the n-way chat window's own parts. These are the photo and table forms of the participant
 * list, a column added by a list extension, the transcript area toggle, the window title, and the
 * rules for entering, leaving and inviting. Most tests start a chat from a ChatPeer with
 * invitations auto-accepted; two post the client's MessageEventConstants events directly through
 * Ui.post. Private widgets are reached through Ui.field and handled on the display thread. Every
 * preference a test changes is reset to its default afterwards.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.jface.action.IAction;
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

import com.ibm.collaboration.realtime.chat.actions.InviteOthersAction;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.NewNwayParticipantList;
import com.ibm.collaboration.realtime.chatwindow.NwayParticipantList;
import com.ibm.collaboration.realtime.chatwindow.ParticipantItem;
import com.ibm.collaboration.realtime.chatwindow.ParticipantList;
import com.ibm.collaboration.realtime.chatwindow.ToggleTranscriptArea;
import com.ibm.collaboration.realtime.im.community.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.people.PeopleUtil;

import chatclient.host.Host;

/** The n-way window: its participant list in both forms, list extensions, the transcript toggle, and the rules. */
class NwayWindowTest {

	@BeforeEach
	void autoAcceptOn() {
		// Auto-accept lets Nway.startedBy return without anyone pressing Join.
		Ui.prefs().setValue("autoAcceptInvitation", true);
	}

	@AfterEach
	void preferencesBack() {
		// Each preference a test may change is reset, so tests do not depend on their order.
		for (String key : new String[] { "autoAcceptInvitation", "showPhotoView", "showOfflineParticipants" })
			Ui.prefs().setToDefault(key);
		Ui.closeAll();
	}

	@Test
	void photoListAndItsViewMenu() throws Exception {
		Ui.prefs().setValue("showPhotoView", true);
		try (ChatPeer bob = new ChatPeer("p5bob"); ChatPeer carol = new ChatPeer("p5carol")) {
			ImChatWindowHandler nway = Nway.startedBy(bob, "p5-place", "Photos", carol.name);
			NewNwayParticipantList list = Ui.field(nway, "newNwayList");
			// By default the photo list shows only those who have joined: bob, who made the place,
			// but not carol, who is only invited.
			assertTrue(Ui.get(() -> list.contains(nway.getPartnerInternal("p5bob")) && !list.contains(nway.getPartnerInternal("p5carol"))));

			// The first choice of the item adds invited people to the list; the second removes
			// them again.
			viewMenu(nway, "Show All Participants");
			assertTrue(Ui.get(() -> list.contains(nway.getPartnerInternal("p5carol"))), "the invitee not yet joined is shown");
			viewMenu(nway, "Show All Participants");
			assertFalse(Ui.get(() -> list.contains(nway.getPartnerInternal("p5carol"))));
			// Choosing List View turns the photo form off.
			viewMenu(nway, "List View");
			assertFalse(Ui.get(() -> list.getTableViewer().isShowPhotoView()));
		}
	}

	@Test
	void plainClickAfterAKeyboardSelection() throws Exception {
		Ui.prefs().setValue("showPhotoView", true);
		try (ChatPeer bob = new ChatPeer("k6bob")) {
			ImChatWindowHandler nway = Nway.startedBy(bob, "k6-place", "Keys");
			ParticipantList list = Ui.<NewNwayParticipantList>field(nway, "newNwayList").getTableViewer().getParticipantList();
			Ui.sync(() -> {
				// Focus and an arrow-key traverse make a keyboard selection first. The click
				// afterwards must still select only the item clicked.
				list.notifyListeners(SWT.FocusIn, new Event());
				Event down = new Event();
				down.detail = SWT.TRAVERSE_ARROW_NEXT;
				list.notifyListeners(SWT.Traverse, down);
				ParticipantItem first = list.getItem(0);
				Rectangle bounds = first.getBounds();
				Event click = new Event();
				click.button = 1;
				click.x = bounds.x + 5;
				// The click lands 5 pixels inside the item's left edge at half its height. For
				// example, bounds y 20 and height 40 give y 40.
				click.y = bounds.y + bounds.height / 2;
				list.getContent().notifyListeners(SWT.MouseDown, click);
				// The array from getSelection is spread into List.of, so exactly one selected
				// item, the first one, is required.
				assertEquals(List.of(first), List.of(list.getSelection()));
			});
		}
	}

	@Test
	void contributedListExtensionAddsItsColumn() throws Exception {
		try (ChatPeer bob = new ChatPeer("e7bob")) {
			ImChatWindowHandler nway = Nway.startedBy(bob, "e7-place", "Columns");
			NwayParticipantList list = Ui.field(nway, "nwayList");
			Ui.sync(() -> {
				Table table = list.getTableViewer().getTable();
				// Four columns means the extension added its own; it is the one at index 3.
				assertEquals(4, table.getColumnCount());
				int row = 0;
				// The rows are searched for bob's partner object rather than assuming a position.
				// If he is missing, getItem fails past the last row.
				while (table.getItem(row).getData() != nway.getPartnerInternal("e7bob"))
					row++;
				assertEquals("#e7bob", table.getItem(row).getText(3));

				// The row is selected and the click list cleared before the mouse-up inside cell
				// 3, so only this click can be recorded.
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
				// Widening the table's parent by 150 pixels must give the extra width to the name
				// column at index 2.
				parent.setSize(parent.getSize().x + 150, parent.getSize().y);
				assertTrue(table.getColumn(2).getWidth() > nameWidth, "the name column takes the new width");
			});
		}
	}

	@Test
	void transcriptAreaToggledInAnNwayChatOnly() throws Exception {
		try (ChatPeer bob = new ChatPeer("g8bob")) {
			ImChatWindowHandler p2p = Ui.openChat(bob.name, "p2p-" + bob.name);
			// A one-to-one window has no transcript toggle at all, so the lookup gives null.
			assertNull(Ui.toolBarAction(p2p, ToggleTranscriptArea.ID));
			ImChatWindowHandler nway = Nway.startedBy(bob, "g8-place", "Toggle");
			IAction toggle = Ui.toolBarAction(nway, ToggleTranscriptArea.ID);
			Composite right = Ui.field(nway, "_rightSide");

			Ui.sync(toggle::run);
			assertFalse(Ui.get(right::getVisible));
			bob.send(Nway.text("g8-place", "while hidden"));
			// While the area is hidden, a peer's text puts the sender's name in the toggle's tool
			// tip.
			Ui.waitFor("the sender in the tool tip", () -> toggle.getToolTipText().contains("g8bob"));
			Ui.sync(toggle::run);
			assertTrue(Ui.get(right::getVisible));
		}
	}

	@Test
	void createSuccessWithoutDisplayNameIsTitledByTheInitiator() throws Exception {
		// With no displayName in the event, the title is built from the initiator: "Chat with
		// r9bob and others".
		Ui.post(MessageEventConstants.ManyToManyCreateSuccess, "conversationID", "r9-place", "placeID", "r9-place", "localID", Host.getUser(),
				"initiator", "r9bob");
		ImChatWindowHandler nway = Ui.window("r9-place");
		assertEquals("Chat with r9bob and others", Ui.get(() -> nway.getShell().getText()));
	}

	@Test
	void inviteOthersEnablementRules() throws Exception {
		try (ChatPeer bob = new ChatPeer("v10bob")) {
			ImChatWindowHandler p2p = Ui.openChat(bob.name, "p2p-" + bob.name);
			// The action is made directly and bound to a window, so its enablement is checked
			// without the tool bar.
			InviteOthersAction invite = new InviteOthersAction();
			Ui.sync(() -> invite.setChatWindowHandler(p2p));
			assertTrue(Ui.get(invite::isEnabled));

			// Partner status 3 disables inviting, as the assertion message says.
			bob.status(3);
			assertFalse(Ui.get(invite::isEnabled), "partner in do not disturb");
			// Setting a place id makes the window count as an n-way chat, which stays open to
			// invitations whatever the partner's status.
			Ui.sync(() -> p2p.setPlaceID("v10-place"));
			assertTrue(Ui.get(invite::isEnabled), "an n-way chat stays open to invitations");
			Ui.sync(() -> p2p.setPlaceID(null));
			bob.status(1);
			CommunityImpl community = (CommunityImpl) CommunityUtil.getCommunity(Host.COMMUNITY_ID);
			// The finally block restores the login even if the check fails, so later tests still
			// see a logged-in community.
			community.setLoggedIn(false);
			try {
				assertFalse(Ui.get(invite::isEnabled), "community logged out");
			} finally {
				community.setLoggedIn(true);
			}

			// The person is made through getPerson with true, and an action bound to a chat with
			// that person must be disabled.
			PeopleUtil.getPerson("v10ext", Host.COMMUNITY_ID, true);
			ImChatWindowHandler external = Ui.openChat("v10ext", "p2p-v10ext");
			Ui.sync(() -> invite.setChatWindowHandler(external));
			assertFalse(Ui.get(invite::isEnabled), "external partner");
		}
	}

	@Test
	void enterAndExitRules() throws Exception {
		// Here the tester is the initiator, so no invitation is shown and the window opens from
		// the event alone.
		Ui.post(MessageEventConstants.ManyToManyCreateSuccess, "conversationID", "x11-place", "placeID", "x11-place", "localID", Host.getUser(),
				"initiator", Host.getUser(), "displayName", "Rules");
		ImChatWindowHandler nway = Ui.window("x11-place");
		// Both partners are marked online with status 1 before they enter.
		PeopleUtil.updatePerson("x11ann", Host.COMMUNITY_ID, null, 1, "");
		PeopleUtil.updatePerson("x11ben", Host.COMMUNITY_ID, null, 1, "");

		enterExit("enter", "x11ann", null);
		enterExit("enter", "x11ann", null);
		// ben's line, posted after both of ann's enters, is waited for first, so both enters have
		// been handled. Equal first and last positions then mean ann's line appears at most once.
		enterExit("enter", "x11ben", null);
		Ui.waitForText(nway, "x11ben has entered the chat.");
		String text = Ui.get(() -> nway.getTranscriptArea().getContentsIncludingHistory());
		assertEquals(text.indexOf("x11ann has entered"), text.lastIndexOf("x11ann has entered"), "one message for a second enter");

		// An exit carrying a login id, "elsewhere", comes from another login and must leave ann in
		// the chat.
		enterExit("exit", "x11ann", "elsewhere");
		// ben is set offline before his exit, so the window reports him as offline rather than as
		// having left.
		PeopleUtil.updatePerson("x11ben", Host.COMMUNITY_ID, null, 0, "");
		enterExit("exit", "x11ben", null);
		Ui.waitForText(nway, "x11ben is offline.");
		// Checked after ben's offline line shows, so both exits have been handled.
		assertEquals(1, Ui.get(() -> nway.getParticipants().length), "an exit from another login is ignored");
		enterExit("exit", "x11ann", null);
		Ui.waitForText(nway, "x11ann has left the chat.");
	}

	private static void enterExit(String action, String user, String loginId) {
		// partnerLoginID is null for an exit from the partner's own login.
		Ui.post(MessageEventConstants.ManyToManyUserEnterExit, "conversationID", "x11-place", "action", action, "partnerID", user,
				"partnerUID", PeopleUtil.getPerson(user, Host.COMMUNITY_ID).getId(), "partnerLoginID", loginId);
	}

	/** Opens the view menu from the participant form's drop-down and chooses the item. */
	private static void viewMenu(ImChatWindowHandler handler, String item) {
		Ui.sync(() -> {
			Shell shell = handler.getShell();
			// The drop-down tool bar sits in the private form field of the window handler.
			ToolBar dropDown = Ui.field(Ui.field(handler, "form"), "dropDownBar");
			assertTrue(dropDown.getVisible());
			// Selecting the drop-down's first item opens the view menu among the shell's menus.
			dropDown.getItem(0).notifyListeners(SWT.Selection, new Event());
			// The shell's menus array can hold null and disposed entries, which are skipped.
			for (Menu menu : Ui.<Menu[]>field(shell, "menus")) {
				if (menu == null || menu.isDisposed())
					continue;
				// Show lets the menu fill in its items before they are searched.
				menu.notifyListeners(SWT.Show, new Event());
				for (MenuItem m : menu.getItems()) {
					if (item.equals(m.getText())) {
						// The check state is flipped first, as a real click would, then Selection
						// runs the item's handler, and the menu is hidden.
						m.setSelection(!m.getSelection());
						m.notifyListeners(SWT.Selection, new Event());
						menu.setVisible(false);
						return;
					}
				}
			}
			// No menu held the item, so the test fails with its name.
			throw new AssertionError("no view menu item " + item);
		});
	}
}
