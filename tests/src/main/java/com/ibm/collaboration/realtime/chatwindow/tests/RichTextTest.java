package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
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
import com.ibm.collaboration.realtime.chatwindow.ui.ToolPallete;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.rcp.jface.action.SActionContributionItem;

import chatclient.host.ServerConnection;

/** Job 12: the send area's rich text, paste, and files sent with the text. */
class RichTextTest {

	private static void runTool(StyledTextChatArea area, String id) {
		ToolPallete tools = Ui.findControl(area.getParent(), ToolPallete.class, t -> true);
		IContributionItem item = tools.getSToolBarManager().find(id);
		((SActionContributionItem) item).getAction().run();
	}

	@Test
	void boldTextAndAnInsertedLinkGoOutAsRichText() throws Exception {
		List<MessageEvent> sent = Ui.catchEvents(MessageEventConstants.ImTextSend);
		ImChatWindowHandler chat = Ui.openChat("rita", "richtext-1");
		StyledTextChatArea area = chat.getSendArea();
		Ui.sync(() -> {
			runTool(area, "toolpalette.bold");
			Ui.type(area, "Hi ");
			runTool(area, "toolpalette.bold");
		});
		Display.getDefault().asyncExec(() -> runTool(area, "com.ibm.collaboration.realtime.chatwindow.insertlink"));
		Shell dialog = Ui.shell("Insert Link");
		Ui.sync(() -> {
			Ui.findControl(dialog, Text.class, t -> t.getText().isEmpty()).setText("docs");
			Ui.findControl(dialog, Text.class, t -> t.getText().startsWith("http")).setText("http://example.org/Docs");
			Ui.click(Ui.findControl(dialog, Button.class, b -> "OK".equals(b.getText())));
		});
		Ui.sync(() -> Ui.key(area, SWT.CR, '\r'));
		Ui.waitFor("the text sent", () -> !sent.isEmpty());
		String text = String.valueOf(sent.get(0).getProperty("text"));
		assertEquals(Boolean.TRUE, sent.get(0).getProperty("isRichText"));
		assertTrue(text.matches("(?s).*(<b>|font-weight:\\s*bold).*Hi.*"), text);
		assertTrue(text.matches("(?s).*<a [^>]*href=\"http://example.org/Docs\">docs</a>.*"), text);
		Ui.close(chat);
	}

	@Test
	void pastedImageIsEmbedded() throws Exception {
		ImChatWindowHandler chat = Ui.openChat("rita", "richtext-2");
		Ui.sync(() -> {
			Clipboard clipboard = new Clipboard(Display.getDefault());
			ImageData image = new ImageData(8, 8, 24, new PaletteData(0xff0000, 0xff00, 0xff));
			clipboard.setContents(new Object[] { image }, new Transfer[] { ImageTransfer.getInstance() });
			clipboard.dispose();
			chat.getSendArea().setFocus();
			chat.getSendArea().paste();
		});
		assertTrue(Ui.get(() -> chat.getSendArea().hasEmbeddableObjects()), "image in the send area");
		Ui.close(chat);
	}

	@Test
	void embeddedFileGoesToThePartnerAndTheirFileShowsInTheChat() throws Exception {
		List<JsonObject> carolGot = Collections.synchronizedList(new ArrayList<>());
		List<MessageEvent> sent = Ui.catchEvents(MessageEventConstants.ImTextSend);
		ServerConnection carol = Ui.partner("carol", carolGot::add);
		try {
			ImChatWindowHandler chat = Ui.openChat("carol", "richtext-3");
			File file = File.createTempFile("notes", ".txt");
			Files.writeString(file.toPath(), "meeting notes");
			MessageEvent embed = Ui.event(ImChatPlugin.EmbedObject, "carol", "richtext-3");
			embed.setProperty("embeddable", new ArrayList<Embeddable>(List.of(new FileEmbeddable(file))));
			Ui.post(embed);
			Ui.waitFor("the file in the send area", () -> chat.getSendArea().hasEmbeddableObjects());
			Ui.sync(() -> Ui.key(chat.getSendArea(), SWT.CR, '\r'));
			Ui.waitFor("the file at the partner", () -> carolGot.stream().anyMatch(m -> "file".equals(m.get("op").getAsString())));
			JsonObject got = carolGot.stream().filter(m -> "file".equals(m.get("op").getAsString())).findFirst().get();
			assertEquals(file.getName(), got.get("name").getAsString());
			assertEquals("meeting notes", new String(Base64.getDecoder().decode(got.get("data").getAsString()), StandardCharsets.UTF_8));
			assertTrue(sent.stream().noneMatch(e -> "richtext-3".equals(e.getProperty("conversationID"))), "no text with the file alone");

			JsonObject back = new JsonObject();
			back.addProperty("op", "file");
			back.addProperty("to", TestApplication.USER);
			back.addProperty("conversationID", "richtext-3");
			back.addProperty("name", "reply.txt");
			back.addProperty("data", Base64.getEncoder().encodeToString("answers".getBytes(StandardCharsets.UTF_8)));
			carol.send(back);
			Ui.waitFor("the received file's note", chat::isPopupVisible);
			Ui.close(chat);
		} finally {
			carol.close();
		}
	}
}
