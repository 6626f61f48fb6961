/*
 * Checks one-to-one chat rules and error paths through the plug-in's message events and SWT
 * widgets. An offline chat requested in the open event gets a window, and a send failure with no
 * window still shows a warning shell. The browser transcript has its style header as soon as it is
 * created, text appended after buffered history lands at the end, and the send area resizes a
 * selected font and keeps emoticons whose image cannot be read. Widget work goes through Ui's sync
 * and get helpers because SWT widgets may only be touched on the display thread.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatTranscriptMessage;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.ui.BrowserChatTranscript;
import com.ibm.collaboration.realtime.chatwindow.ui.StyledTextChatArea;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.people.PeopleUtil;

import chatclient.host.Host;

/** The rules and error paths one-to-one chat rests on, where the first commit went wrong. */
class OneToOneRulesTest {

	@Test
	void anOfflineChatAskedForInTheOpenRequestGetsItsWindow() throws Exception {
		// ivy gets the offlineMessage capability before anything is posted. The open event also
		// carries offlineChat, and after the success event for the same id a window named
		// offline-1 must exist to be closed.
		PeopleUtil.setCapability("ivy", Host.COMMUNITY_ID, "offlineMessage", "true");
		MessageEvent open = Ui.event(MessageEventConstants.ImTextConnectionOpen, "ivy", "offline-1");
		open.setProperty("offlineChat", Boolean.TRUE);
		Ui.post(open);
		Ui.post(Ui.event(MessageEventConstants.ImTextConnectionOpenSuccess, "ivy", "offline-1"));
		Ui.close(Ui.window("offline-1"));
	}

	@Test
	void aSendFailureWithoutItsWindowStillWarns() throws Exception {
		// No window for closed-1 was ever opened. The test passes only if the warning shell found
		// by Messages.ImChatWindowPlugIn_85 appears, and that shell is then closed.
		Ui.post(Ui.event(MessageEventConstants.ImTextSendFailed, "jo", "closed-1"));
		Ui.sync(Ui.shell(Messages.ImChatWindowPlugIn_85)::close);
	}

	@Test
	void theTranscriptPageHasItsHeadFromTheStart() {
		Ui.sync(() -> {
			Shell shell = new Shell();
			try {
				BrowserChatTranscript transcript = new BrowserChatTranscript();
				transcript.createControl(shell);
				assertTrue(transcript.getHeader().contains("<style"), transcript.getHeader());
			} finally {
				shell.dispose();
			}
		});
	}

	@Test
	void textAppendedAfterBufferedHistoryGoesAtTheEnd() throws Exception {
		Shell shell = Ui.get(Shell::new);
		try {
			BrowserChatTranscript transcript = Ui.get(() -> {
				BrowserChatTranscript t = new BrowserChatTranscript();
				// History is prepended before createControl, so it can only sit in a buffer. mid
				// is appended while that buffer may still be pending.
				t.prependText("<p>old</p>", "<p>old</p>", Optional.empty(), false);
				t.createControl(shell);
				t.appendText("<p>mid</p>", "<p>mid</p>", message(), false);
				return t;
			});
			// The flush counts as finished only when old is in the page, the private isSetting
			// flag is false and tempBufferText is null. Appending before this point would not test
			// the after-flush case.
			Ui.waitFor("the buffered history flushed", () -> transcript.getInternalTranscript().contains("<p>old</p>")
					&& !Ui.<Boolean>field(transcript, "isSetting") && Ui.field(transcript, "tempBufferText") == null);
			Ui.sync(() -> {
				transcript.redraw();
				transcript.appendText("<p>new</p>", "<p>new</p>", message(), false);
			});
			Ui.waitFor("the new text", () -> transcript.getInternalTranscript().contains("<p>new</p>"));
			String html = Ui.get(transcript::getInternalTranscript);
			// new must be the very last text, after both old and mid.
			assertTrue(html.endsWith("<p>new</p>"), html);
		} finally {
			Ui.sync(shell::dispose);
		}
	}

	/**
	 * Builds a minimal transcript message with an empty logical-message signature, enough to serve
	 * as appendText's third argument.
	 */
	private static ChatTranscriptMessage message() {
		ChatTranscriptMessage m = new ChatTranscriptMessage("x", new Date(), "x");
		m.setLatestSignatureOfLogicalMessage("");
		return m;
	}

	@Test
	void theSendAreaKeepsTheChosenSizeAndUnreadableEmoticons() {
		Ui.sync(() -> {
			Shell shell = new Shell();
			try {
				StyledTextChatArea area = new StyledTextChatArea(shell, SWT.MULTI);
				area.setText("abc ");
				StyleRange range = new StyleRange(0, 3, null, null);
				// The first three characters get a 10-point font, so changeFontSize has an
				// existing style to change. Offset 1 lies inside that range, and its height must
				// read 20 afterwards.
				range.font = new Font(Display.getDefault(), "Sans", 10, SWT.NORMAL);
				area.setStyleRange(range);
				area.setSelection(0, 3);
				area.changeFontSize(20);
				assertEquals(20, area.getStyleRangeAtOffset(1).font.getFontData()[0].getHeight());

				// The caret moves past the trailing space before the emoticon is inserted. Its
				// image path does not exist, yet getMixedContent must still carry the img markup
				// with keybrd unchanged.
				area.setSelection(4);
				area.addEmbeddableObject(Ui.emoticon("/nonexistent/smile.png", "<img src=\"smile.png\" keybrd=\":-)\" />"));
				String sent = Arrays.toString(area.getMixedContent());
				assertTrue(sent.contains("<img src=\"smile.png\" keybrd=\":-)\" />"), sent);
			} finally {
				shell.dispose();
			}
		});
	}
}
