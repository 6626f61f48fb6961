package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.ChatPeer.ui;
import static com.ibm.collaboration.realtime.chatwindow.tests.ChatPeer.waitFor;
import static com.ibm.collaboration.realtime.chatwindow.tests.ChatPeer.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.addon.ImageFileEmbeddable;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatTranscriptMessage;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.ui.BrowserChatTranscript;
import com.ibm.collaboration.realtime.chatwindow.ui.StyledTextChatArea;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;

import chatclient.host.Host;

/** The rules and error paths one-to-one chat rests on, where the first commit went wrong. */
class OneToOneRulesTest {

	private static MessageEvent event(com.ibm.collaboration.realtime.magiccarpet.MessageEventCode code, String conv, Person partner) {
		MessageEvent e = new MessageEvent(code);
		e.setProperty("connectionUID", Host.COMMUNITY_ID);
		e.setProperty("conversationID", conv);
		e.setProperty("localID", Host.getUser());
		e.setProperty("partnerID", partner.getContactId());
		e.setProperty("partnerUID", partner.getId());
		return e;
	}

	private static Shell shell(String title) {
		waitFor("the " + title + " dialog", () -> Arrays.stream(Display.getDefault().getShells()).anyMatch(s -> title.equals(s.getText())));
		return ui(() -> Arrays.stream(Display.getDefault().getShells()).filter(s -> title.equals(s.getText())).findFirst().get());
	}

	@Test
	void anOfflineChatAskedForInTheOpenRequestGetsItsWindow() {
		Person ivy = PeopleUtil.getPerson("ivy", Host.COMMUNITY_ID);
		PeopleUtil.setCapability("ivy", Host.COMMUNITY_ID, "offlineMessage", "true");
		MessageEvent open = event(MessageEventConstants.ImTextConnectionOpen, "offline-1", ivy);
		open.setProperty("offlineChat", Boolean.TRUE);
		MessageProcessor.getInstance().postMessageEvent(open);
		MessageProcessor.getInstance().postMessageEvent(event(MessageEventConstants.ImTextConnectionOpenSuccess, "offline-1", ivy));
		ImChatWindowHandler chat = window("offline-1");
		ui(() -> {
			chat.close();
			return null;
		});
	}

	@Test
	void aSendFailureWithoutItsWindowStillWarns() {
		Person jo = PeopleUtil.getPerson("jo", Host.COMMUNITY_ID);
		MessageProcessor.getInstance().postMessageEvent(event(MessageEventConstants.ImTextSendFailed, "closed-1", jo));
		Shell warning = shell(Messages.ImChatWindowPlugIn_85);
		ui(() -> {
			warning.close();
			return null;
		});
	}

	@Test
	void theTranscriptPageHasItsHeadFromTheStart() {
		ui(() -> {
			Shell shell = new Shell();
			try {
				BrowserChatTranscript transcript = new BrowserChatTranscript();
				transcript.createControl(shell);
				assertTrue(transcript.getHeader().contains("<style"), transcript.getHeader());
			} finally {
				shell.dispose();
			}
			return null;
		});
	}

	@Test
	void textAppendedAfterBufferedHistoryGoesAtTheEnd() throws Exception {
		Shell shell = ui(() -> new Shell());
		try {
			BrowserChatTranscript transcript = ui(() -> {
				BrowserChatTranscript t = new BrowserChatTranscript();
				t.prependText("<p>old</p>", "<p>old</p>", Optional.empty(), false);
				t.createControl(shell);
				t.appendText("<p>mid</p>", "<p>mid</p>", message(), false);
				return t;
			});
			waitFor("the history flushed", () -> transcript.getInternalTranscript().indexOf("<p>old</p>") >= 0);
			Thread.sleep(500);
			ui(() -> {
				transcript.redraw();
				transcript.appendText("<p>new</p>", "<p>new</p>", message(), false);
				return null;
			});
			waitFor("the new text", () -> transcript.getInternalTranscript().indexOf("<p>new</p>") >= 0);
			assertTrue(ui(() -> transcript.getInternalTranscript()).endsWith("<p>new</p>"), transcript.getInternalTranscript());
		} finally {
			ui(() -> {
				shell.dispose();
				return null;
			});
		}
	}

	private static ChatTranscriptMessage message() {
		ChatTranscriptMessage m = new ChatTranscriptMessage("x", new Date(), "x");
		m.setLatestSignatureOfLogicalMessage("");
		return m;
	}

	@Test
	void theSendAreaKeepsTheChosenSizeAndUnreadableEmoticons() {
		ui(() -> {
			Shell shell = new Shell();
			try {
				StyledTextChatArea area = new StyledTextChatArea(shell, SWT.MULTI);
				area.setText("abc ");
				StyleRange range = new StyleRange(0, 3, null, null);
				range.font = new Font(Display.getDefault(), "Sans", 10, SWT.NORMAL);
				area.setStyleRange(range);
				area.setSelection(0, 3);
				area.changeFontSize(20);
				assertEquals(20, area.getStyleRangeAtOffset(1).font.getFontData()[0].getHeight());

				area.setSelection(4);
				area.addEmbeddableObject(new ImageFileEmbeddable("/nonexistent/smile.png", "<img src=\"smile.png\" keybrd=\":-)\" />", ":-)", ":-)") {
					public Image createDisplayImage() {
						return new Image(Display.getDefault(), 8, 8);
					}

					public void run() {
					}

					public void destroy() {
					}
				});
				String sent = Arrays.toString(area.getMixedContent());
				assertTrue(sent.contains("<img src=\"smile.png\" keybrd=\":-)\" />"), sent);
			} finally {
				shell.dispose();
			}
			return null;
		});
	}
}
