/*
 * Checks the chat transcript from three sides: the gear menu toggles for timestamps, datestamps
 * and emoticons, the transcript file the chat-logging service writes, and the alert area in the
 * transcript page. Messages come in as posted IM events, and results are read from the
 * transcript's header, its HTML, its contents file or a script run in the page. Every check polls
 * with Ui.waitFor, since the window updates on its own schedule.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.action.IAction;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;

/** Job 13: the transcript's view toggles, its file through the chat-logging service, the chat alert area. */
class TranscriptTest {

	private static final String ID = "com.ibm.collaboration.realtime.chatwindow.";

	/** Runs the gear menu item and answers its check mark, which follows the preference. */
	private static boolean toggle(ImChatWindowHandler chat, String item, String pref) {
		// The action runs on the display thread; afterwards its check mark must equal the stored
		// preference, and the new value is answered.
		IAction action = Ui.gearAction(chat, ID + item);
		Ui.sync(action::run);
		assertEquals(ImChatPlugin.getDefault().getPrefAsBoolean(pref), Ui.get(action::isChecked), item + " check mark");
		return ImChatPlugin.getDefault().getPrefAsBoolean(pref);
	}

	@Test
	void gearMenuTogglesTimestampsDatestampsAndEmoticons() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("tom", "transcript-1");
		// An img with a keybrd attribute, the form in which an emoticon arrives.
		String smiley = "<img src=\"" + Ui.image().toURI() + "\" keybrd=\":-)\" alt=\":-)\">";
		Ui.receive("tom", "transcript-1", "see " + smiley + " you");
		Ui.waitFor("the message", () -> chat.getTranscriptArea().getInternalTranscript().contains("you"));
		// Two rounds flip every toggle twice, so each state is checked once and the preferences
		// end as they began.
		for (int i = 0; i < 2; i++) {
			boolean shown = toggle(chat, "timestamp", "showtimestamp");
			// Timestamps and datestamps switch through a CSS display rule in the transcript
			// header, read straight after the toggle.
			assertTrue(chat.getTranscriptArea().getHeader().contains(".tsDisplay { display:" + (shown ? "block" : "none")), "timestamps " + shown);
			shown = toggle(chat, "datestamp", "showdatestamp");
			assertTrue(chat.getTranscriptArea().getHeader().contains(".dsDisplay { display:" + (shown ? "block" : "none")), "datestamps " + shown);
			shown = toggle(chat, "emoticons", "showemoticons");
			boolean hidden = !shown;
			// Emoticons change the transcript body instead, so this polls until their ":-)" text
			// form is present exactly when they are hidden.
			Ui.waitFor("emoticons " + (shown ? "shown" : "hidden"),
					() -> chat.getTranscriptArea().getInternalTranscript().contains("emoticontext\">:-)") == hidden);
		}
		Ui.close(chat);
	}

	@Test
	void transcriptIsWrittenThroughTheChatLoggingService() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("tom", "transcript-2");
		Ui.receive("tom", "transcript-2", "kept for later");
		// The file the transcript's contents are written to.
		File file = chat.getTranscriptArea().getTranscript().getContentsFile();
		// Polled, because the file appears and fills later; a read that fails while it is written
		// counts as not yet.
		Ui.waitFor("the transcript file", () -> {
			try {
				return file.isFile() && Files.readString(file.toPath()).contains("kept for later");
			} catch (java.io.IOException e) {
				return false;
			}
		});
		Ui.close(chat);
	}

	@Test
	void chatAlertAreaShowsAndHidesOnRequest() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("tom", "transcript-3");
		// A ChatAlertArea event with a title and description shows the alert.
		MessageEvent show = Ui.event(ImChatPlugin.ChatAlertArea, "tom", "transcript-3");
		show.setProperty("title", "Heads up");
		show.setProperty("description", "Server restarts at noon");
		Ui.post(show);
		// The script answers an empty string when no chatAlert element is left, which is what the
		// hide check waits for.
		String alert = "var a = document.getElementById('chatAlert'); return a ? a.textContent : '';";
		Ui.waitFor("the alert", () -> String.valueOf(Ui.page(chat, alert)).contains("Server restarts at noon"));
		MessageEvent hide = Ui.event(ImChatPlugin.ChatAlertArea, "tom", "transcript-3");
		// The same event code with enable false hides the alert.
		hide.setProperty("enable", Boolean.FALSE);
		Ui.post(hide);
		Ui.waitFor("the alert gone", () -> "".equals(Ui.page(chat, alert)));
		Ui.close(chat);
	}
}
