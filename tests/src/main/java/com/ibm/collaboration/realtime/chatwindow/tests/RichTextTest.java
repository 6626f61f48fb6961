package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.addon.Embeddable;
import com.ibm.collaboration.realtime.chatwindow.addon.FileEmbeddable;
import com.ibm.collaboration.realtime.chatwindow.ui.StyledTextChatArea;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;

/** Job 12: the send area's rich text, paste, and files sent with the text. */
class RichTextTest {

	private static final String ID = "com.ibm.collaboration.realtime.chatwindow.";

	/** The text sent for the conversation, waited for. */
	private static MessageEvent sent(List<MessageEvent> sent, String conversationId) throws InterruptedException {
		return Ui.waitFor("the text sent", () -> sent.stream().filter(e -> conversationId.equals(e.getProperty("conversationID"))).findFirst().orElse(null));
	}

	@Test
	void boldTextAndAnInsertedLinkGoOutAsRichText() throws Exception {
		List<MessageEvent> sent = Ui.catchEvents(MessageEventConstants.ImTextSend);
		try (ChatPeer rita = new ChatPeer("rita")) {
			ImChatWindowHandler chat = Ui.openChat("rita", "richtext-1");
			StyledTextChatArea area = chat.getSendArea();
			Ui.sync(() -> {
				Ui.toolBarAction(chat, "toolpalette.bold").run();
				Ui.type(area, "Hi ");
				Ui.toolBarAction(chat, "toolpalette.bold").run();
			});
			CompletableFuture<Void> inserting = Ui.async(Ui.toolBarAction(chat, ID + "insertlink")::run);
			Shell dialog = Ui.shell("Insert Link");
			Ui.sync(() -> {
				Ui.findControl(dialog, Text.class, t -> t.getText().isEmpty()).setText("docs");
				Ui.findControl(dialog, Text.class, t -> t.getText().startsWith("http")).setText("http://example.org/Docs");
			});
			Ui.click(Ui.get(() -> Ui.findControl(dialog, Button.class, b -> "OK".equals(b.getText()))));
			Ui.finish(inserting);
			Ui.sync(() -> Ui.key(area, SWT.CR, '\r'));
			MessageEvent text = sent(sent, "richtext-1");
			String html = String.valueOf(text.getProperty("text"));
			assertEquals(Boolean.TRUE, text.getProperty("isRichText"));
			assertTrue(html.matches("(?s).*(<b>|font-weight:\\s*bold).*Hi.*"), html);
			assertTrue(html.matches("(?s).*<a [^>]*href=\"http://example.org/Docs\">docs</a>.*"), html);
			rita.await("im.text");
			Ui.close(chat);
		}
	}

	@Test
	void pastedImageTravelsAsMixedContentAndShowsAtThePartner() throws Exception {
		List<MessageEvent> sent = Ui.catchEvents(MessageEventConstants.ImTextSend);
		try (ChatPeer max = new ChatPeer("max")) {
			ImChatWindowHandler chat = Ui.openChat("max", "richtext-2");
			Ui.sync(() -> {
				Clipboard clipboard = new Clipboard(Display.getDefault());
				ImageData image = new ImageData(8, 8, 24, new PaletteData(0xff0000, 0xff00, 0xff));
				clipboard.setContents(new Object[] { image }, new Transfer[] { ImageTransfer.getInstance() });
				clipboard.dispose();
				chat.getSendArea().setFocus();
				chat.getSendArea().paste();
				Ui.type(chat.getSendArea(), " look");
				Ui.key(chat.getSendArea(), SWT.CR, '\r');
			});
			Object content = sent(sent, "richtext-2").getProperty("text");
			assertTrue(content instanceof List, String.valueOf(content));
			max.await("im.text");

			// the same content coming in from the partner shows the image
			ImChatWindowHandler partner = Ui.openChat("max", "richtext-3");
			Ui.receive("max", "richtext-3", content);
			Ui.waitFor("the image at the partner", () -> Ui.transcript(partner).matches("(?s).*<img src=\"file:[^\"]+[.]jpg\".*look.*"));
			Ui.close(chat);
			Ui.close(partner);
		}
	}

	@Test
	void embeddedFileGoesToThePartnerAndTheirFileShowsInTheChat() throws Exception {
		List<MessageEvent> sent = Ui.catchEvents(MessageEventConstants.ImTextSend);
		try (ChatPeer carol = new ChatPeer("carol")) {
			ImChatWindowHandler chat = Ui.openChat("carol", "richtext-4");
			File file = File.createTempFile("notes", ".txt");
			file.deleteOnExit();
			Files.writeString(file.toPath(), "meeting notes");
			Ui.post(ImChatPlugin.EmbedObject, "conversationID", "richtext-4", "embeddable", new ArrayList<Embeddable>(List.of(new FileEmbeddable(file))));
			Ui.waitFor("the file in the send area", () -> chat.getSendArea().hasEmbeddableObjects());
			Ui.sync(() -> Ui.key(chat.getSendArea(), SWT.CR, '\r'));
			JsonObject got = carol.await("file");
			assertEquals(file.getName(), got.get("name").getAsString());
			assertEquals("meeting notes", new String(Base64.getDecoder().decode(got.get("data").getAsString()), StandardCharsets.UTF_8));
			assertTrue(sent.stream().noneMatch(e -> "richtext-4".equals(e.getProperty("conversationID"))), "no text with the file alone");

			carol.send(ChatPeer.message("file", "to", TestApplication.USER, "conversationID", "richtext-4", "name", "reply.txt", "data",
					Base64.getEncoder().encodeToString("answers".getBytes(StandardCharsets.UTF_8))));
			Ui.waitFor("the received file's note", chat::isPopupVisible);
			Ui.close(chat);
		}
	}
}
