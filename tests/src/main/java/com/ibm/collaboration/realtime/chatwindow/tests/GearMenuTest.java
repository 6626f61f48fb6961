/*
 * Tests that open chat windows through the Ui helpers and run the gear-menu, help-menu and toolbar
 * actions on the UI thread. Each test then checks the outcome against the preferences, the system
 * clipboard, the send area, or the enabled and checked state of an action. Each test opens its
 * chat with its own second argument and closes it at the end. HelpShown's static counter is shared
 * with OfflineMsgViewerTest, so the help tests read it first and expect exactly one more, whatever
 * earlier tests added.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.help.IContext;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.help.AbstractHelpUI;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ui.ToolPallete;
import com.ibm.collaboration.realtime.people.PeopleUtil;

import chatclient.host.Host;

/** Job 14: the gear menu's action sets and the chat actions contributed to the chat window. */
class GearMenuTest {

	/**
	 * Prefix of the action ids; each lookup appends a suffix such as "toolsbar" or "print".
	 */
	private static final String ID = "com.ibm.collaboration.realtime.chatwindow.";

	/** The chat action of the contribution in the test fragment. */
	public static class VideoAction implements ChatActionWindowDelegate {
		/**
		 * Does nothing: the tests only check where this action is placed and when it is enabled.
		 */
		public void run(IAction action, ChatWindowHandler chatHandler) {
		}
	}

	/** The help system's UI of the test fragment: counts the requests for the help contents. */
	public static class HelpShown extends AbstractHelpUI {
		/**
		 * Static, because the help system creates its own instance; atomic, so the test thread
		 * reads increments made inside Ui.sync on the UI thread.
		 */
		static final AtomicInteger contents = new AtomicInteger();

		public void displayHelp() {
			contents.incrementAndGet();
		}

		/**
		 * Left empty: only requests for the full help contents are counted.
		 */
		public void displayContext(IContext context, int x, int y) {
		}

		public void displayHelpResource(String href) {
		}

		public boolean isContextHelpDisplayed() {
			return false;
		}
	}

	@Test
	void helpTopicsOpensTheHelpContents() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("gina", "gear-6");
		int shown = HelpShown.contents.get();
		// Runs every action item of the help submenu, so the +1 below also proves that exactly one
		// of them opens the help contents.
		Ui.sync(() -> Arrays.stream(((IMenuManager) chat.getMenuManager().find("help")).getItems())
				.filter(ActionContributionItem.class::isInstance).forEach(i -> ((ActionContributionItem) i).getAction().run()));
		assertEquals(shown + 1, HelpShown.contents.get());
		Ui.close(chat);
	}

	@Test
	void toolsBarItemHidesAndShowsTheFormatToolbar() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("gina", "gear-1");
		IAction tools = Ui.gearAction(chat, ID + "toolsbar");
		ToolPallete pallete = Ui.get(() -> Ui.findControl(chat.getShell(), ToolPallete.class, p -> true));
		// Two runs toggle the toolbar away from its starting preference and back again, so both
		// states are checked whatever that preference was. After each run, the pallete's
		// visibility and the check mark must both follow the stored value.
		for (int i = 0; i < 2; i++) {
			Ui.sync(tools::run);
			boolean shown = ImChatPlugin.getDefault().getPrefAsBoolean("showToolsBar");
			assertEquals(shown, Ui.get(pallete::isVisible), "tool bar shown " + shown);
			assertEquals(shown, Ui.get(tools::isChecked), "check mark");
		}
		Ui.close(chat);
	}

	@Test
	void editItemsCutPasteAndClearTheSendArea() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("gina", "gear-2");
		// All in one UI step: the send area needs focus before typing, and selectall and cut act
		// on that text.
		Ui.sync(() -> {
			chat.getSendArea().setFocus();
			Ui.type(chat.getSendArea(), "draft");
			Ui.gearAction(chat, ID + "selectall").run();
			Ui.gearAction(chat, ID + "cut").run();
		});
		assertEquals("", Ui.get(chat.getSendArea()::getText));
		// The cut must have moved the text onto the system clipboard, not just deleted it.
		assertEquals("draft", Ui.get(() -> new Clipboard(Display.getDefault()).getContents(TextTransfer.getInstance())));
		Ui.sync(() -> Ui.gearAction(chat, ID + "paste").run());
		assertEquals("draft", Ui.get(chat.getSendArea()::getText));
		Ui.sync(() -> Ui.gearAction(chat, ID + "clearall").run());
		assertEquals("", Ui.get(chat.getSendArea()::getText));
		Ui.close(chat);
	}

	@Test
	void chatActionsShowWhereTheirTypePutsThem() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("gina", "gear-3");
		// A format-type action lands in the ToolPallete's toolbar, a buddy-type action in the chat
		// toolbar, and a menu-type action in the gear menu.
		assertNotNull(Ui.get(() -> Ui.findControl(chat.getShell(), ToolPallete.class, p -> true).getSToolBarManager().find(ID + "insertlink")), "format");
		assertNotNull(Ui.toolBarAction(chat, ID + "inviteothers"), "buddy");
		assertNotNull(Ui.gearAction(chat, ID + "print"), "menu");
		assertTrue(Ui.get(Ui.gearAction(chat, ID + "print")::isEnabled), "printing allowed");
		Ui.close(chat);
	}

	@Test
	void chatActionNeedsThePartnersCapabilityAndItsKindOfChat() throws Exception {
		// Id of the contribution whose delegate is VideoAction.
		String id = ID + "tests.video";
		ImChatWindowHandler without = Ui.openChat("wes", "gear-4");
		assertFalse(Ui.get(Ui.toolBarAction(without, id)::isEnabled), "partner without the capability");
		Ui.close(without);
		// The capability is set before the chat opens, so the action is already enabled when the
		// window is created.
		PeopleUtil.setCapability("vic", Host.COMMUNITY_ID, "video", "true");
		ImChatWindowHandler with = Ui.openChat("vic", "gear-5");
		assertTrue(Ui.get(Ui.toolBarAction(with, id)::isEnabled), "partner with the capability");
		Ui.sync(() -> {
			// Switching to a group chat and asking for the "enabled" state to be recomputed must
			// disable an action meant only for one-to-one chats.
			with.setMultiChat(true);
			with.updateChatAction(id, "enabled");
		});
		assertFalse(Ui.get(Ui.toolBarAction(with, id)::isEnabled), "one-to-one only");
		Ui.close(with);
	}
}
