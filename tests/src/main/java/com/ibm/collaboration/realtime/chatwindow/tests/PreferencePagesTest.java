/*
 * Drives three preference pages through a live, non-blocking preference dialog. Each test changes
 * a setting through the page's own widgets, presses OK, reads the plugin's preference store, then
 * reopens the page to see the saved value shown again. It then writes the first value back, so the
 * following tests start from the same store. The helpers open a page by its id, find widgets by
 * label or by dialog button id, and fire selection events as a click does. Every widget access
 * goes through the display-thread helpers of Ui.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.alertmanager.AlertManagerPlugin;
import com.ibm.collaboration.realtime.alertmanager.notifications.preferences.NotificationsPreferences;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;

/** Job 15: the preference pages save their values, show them again and act on open chats. */
class PreferencePagesTest {

	/**
	 * Page ids handed to PreferencesUtil; the notifications page's id is the full name of its page
	 * class.
	 */
	private static final String CHAT = "com.ibm.collaboration.realtime.chatwindow.prefs";
	private static final String ALERTS = "com.ibm.collaboration.realtime.chatwindow.alertprefs";
	private static final String NOTIFICATIONS = "com.ibm.collaboration.realtime.alertmanager.notifications.preferences.NotificationsPreferences";

	private static Shell open(String page) {
		return Ui.get(() -> {
			// The dialog is created with no parent shell and opens on the page of the given id.
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, page, null, null);
			// Non-blocking, so open() returns at once and the test thread can drive the dialog; a
			// blocking open inside Ui.get would never hand control back.
			dialog.setBlockOnOpen(false);
			dialog.open();
			return dialog.getShell();
		});
	}

	private static Button check(Shell dialog, String label) {
		// Matches the exact button text and answers null when no button has it, so a wrong label
		// fails the test at its first use; call on the display thread.
		return Ui.findControl(dialog, Button.class, b -> label.equals(b.getText()));
	}

	/** Ticks or clears the box as a click does. */
	private static void set(Button box, boolean selected) {
		// setSelection alone fires no event, so the page's listeners would never see the change;
		// the Selection event that follows makes them run.
		box.setSelection(selected);
		box.notifyListeners(SWT.Selection, null);
	}

	private static void ok(Shell dialog) {
		// JFace dialogs tag each button with its id as an Integer in its data, so OK is found by
		// IDialogConstants.OK_ID whatever its text. The search runs in Ui.get and the click in a
		// separate sync.
		Ui.click(Ui.get(() -> Ui.findControl(dialog, Button.class, b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData()))));
	}

	@Test
	void chatWindowPageSavesShowsAgainAndActsOnOpenChats() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("pat", "prefs-1");
		// The starting value is read first, so the test works whichever way the store starts and
		// can put it back at the end.
		boolean stamps = ImChatPlugin.getDefault().getPrefAsBoolean("showtimestamp");
		Shell page = open(CHAT);
		Ui.sync(() -> {
			set(check(page, Messages.prefs_show_timestamps), !stamps);
			// The typing-direction combo is the one whose second item is the right-to-left label;
			// selecting index 1 chooses right-to-left.
			Ui.findControl(page, Combo.class, c -> c.indexOf(Messages.Orientation_RTL) == 1).select(1);
		});
		ok(page);
		assertEquals(!stamps, ImChatPlugin.getDefault().getPrefAsBoolean("showtimestamp"));
		// The direction is stored as an SWT style int, not as the combo index.
		assertEquals(SWT.RIGHT_TO_LEFT, ImChatPlugin.getDefault().getPrefAsInt("sendAreaGO"));
		// The header of a chat that is already open follows at once: when stamps started true it
		// is now false, so the rule must read "display:none".
		assertTrue(chat.getTranscriptArea().getHeader().contains(".tsDisplay { display:" + (stamps ? "none" : "block")), "open chat");

		Shell again = open(CHAT);
		assertEquals(!stamps, Ui.get(() -> check(again, Messages.prefs_show_timestamps).getSelection()), "timestamps shown again");
		assertEquals(1, Ui.get(() -> Ui.findControl(again, Combo.class, c -> c.indexOf(Messages.Orientation_RTL) == 1).getSelectionIndex()),
				"typing direction shown again");
		// Puts back both values that were changed above, so the store is left as the test found
		// it.
		Ui.sync(() -> {
			set(check(again, Messages.prefs_show_timestamps), stamps);
			Ui.findControl(again, Combo.class, c -> c.indexOf(Messages.Orientation_RTL) == 1).select(0);
		});
		ok(again);
		Ui.close(chat);
	}

	@Test
	void chatAlertsPageKeepsItsSoundFile() throws Exception {
		String sound = File.createTempFile("ding", ".wav").getPath();
		Shell page = open(ALERTS);
		Ui.sync(() -> {
			set(check(page, Messages.prefs_play_sound), true);
			Ui.findControl(page, Text.class, t -> t.getParent() instanceof Group).setText(sound);
		});
		ok(page);
		assertEquals(sound, ImChatPlugin.getDefault().getPref("alertsound"));
		Shell again = open(ALERTS);
		assertEquals(sound, Ui.get(() -> Ui.findControl(again, Text.class, t -> t.getParent() instanceof Group).getText()));
		assertTrue(Ui.get(() -> check(again, Messages.prefs_play_sound).getSelection()));
		Ui.sync(again::close);
	}

	@Test
	void notificationPanelsSaveAndShowTheirChoices() throws Exception {
		// Label of the checkbox, taken from the alert manager's strings and written out in full
		// because its Messages shares a simple name with the chat window's.
		String flash = com.ibm.collaboration.realtime.alertmanager.strings.Messages.notification_preferences_tab2_label16;
		// The store key that this checkbox writes.
		boolean was = AlertManagerPlugin.getDefault().getPrefAsBoolean("pref_event_0_option_2");
		Shell page = open(NOTIFICATIONS);
		Ui.sync(() -> set(check(page, flash), !was));
		ok(page);
		assertEquals(!was, AlertManagerPlugin.getDefault().getPrefAsBoolean("pref_event_0_option_2"));
		Shell again = open(NOTIFICATIONS);
		assertEquals(!was, Ui.get(() -> check(again, flash).getSelection()));
		Ui.sync(() -> set(check(again, flash), was));
		ok(again);
	}

	@Test
	void gearMenuOpensThePreferencesWhoseLinkLeadsToNotifications() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("pat", "prefs-2");
		IAction preferences = Ui.gearAction(chat, "com.ibm.collaboration.realtime.chatwindow.preferences");
		// The action opens a modal dialog, so it runs without waiting; run through sync it would
		// block until the dialog closed.
		CompletableFuture<Void> opening = Ui.async(preferences::run);
		Shell dialog = Ui.shell("Preferences");
		Ui.click(Ui.get(() -> Ui.findControl(dialog, Link.class, l -> Messages.prefs_goto_alerts.equals(l.getText()))));
		// The page switch is seen through the dialog that WorkbenchAdapter holds, not through the
		// shell.
		Ui.waitFor("the notifications page", () -> WorkbenchAdapter.getPreferencesDialog().getSelectedPage() instanceof NotificationsPreferences);
		Ui.sync(dialog::close);
		// Once the dialog is closed the action's run returns, so the future ends here; the dialog
		// reference is cleared only after that.
		Ui.finish(opening);
		Ui.waitFor("the dialog closed", () -> WorkbenchAdapter.getPreferencesDialog() == null);
		Ui.close(chat);
	}
}
