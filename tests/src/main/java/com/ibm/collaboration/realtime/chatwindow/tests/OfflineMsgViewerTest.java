package com.ibm.collaboration.realtime.chatwindow.tests;

import static com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.await;
import static com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.chatWith;
import static com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.click;
import static com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.find;
import static com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.shell;
import static com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chat.offlinemessage.OfflineMsgData;
import com.ibm.collaboration.realtime.chat.offlinemessage.OfflineMsgGearMenu;
import com.ibm.collaboration.realtime.chat.offlinemessage.OfflineMsgUtil;
import com.ibm.collaboration.realtime.chat.offlinemessage.OfflineMsgViewer;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.tests.OfflineTesting.Peer;
import com.ibm.collaboration.realtime.chatwindow.ui.SendButton;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.lotus.sametime.offlinemessages.OfflineMessage;

import chatclient.host.Host;

class OfflineMsgViewerTest {

	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static final String ME = TestApplication.USER;

	@AfterEach
	void closeAll() {
		ImChatPlugin.getDefault().getPreferenceStore().setToDefault("replyWithOfflineMessageContent");
		ui(() -> {
			OfflineMsgViewer viewer = OfflineMsgUtil.getViewers().get(Host.COMMUNITY_ID);
			if (viewer != null)
				viewer.close();
			for (String p : List.of("zed"))
				if (chatWith(p) != null)
					chatWith(p).close();
		});
	}

	/** The viewer's shell once its first rows are those wanted (by sender), closing the prompts of new messages on the way. */
	private static Shell viewerShowing(String... senders) throws InterruptedException {
		return await("the viewer showing " + Arrays.toString(senders), () -> ui(() -> {
			Shell prompt = shell(Messages.new_msg_received_title);
			if (prompt != null)
				prompt.close();
			Shell s = shell(Messages.offlineMsgViewerTitle);
			List<String> rows = s != null ? rows(s) : List.of();
			return rows.size() >= senders.length && rows.subList(0, senders.length).equals(Arrays.asList(senders)) ? s : null;
		}));
	}

	private static List<String> rows(Shell viewer) {
		return Arrays.stream(find(viewer, Table.class).get(0).getItems()).map(i -> i.getText(1)).collect(Collectors.toList());
	}

	private static OfflineMsgData group(String sender) {
		return OfflineMsgUtil.getMessagesByCommunity(Host.COMMUNITY_ID).stream()
				.filter(d -> sender.equals(d.getSender().getContactId())).findFirst().get();
	}

	@Test
	void viewerShowsStoredMessagesGroupedBySenderNewestFirstAndHidesExpired() throws Exception {
		long now = System.currentTimeMillis();
		try (Peer zoe = new Peer("zoe", true); Peer adam = new Peer("adam", true)) {
			zoe.sendOffline(ME, "gone by now", now - 3600000);
			zoe.sendOffline(ME, "first from zoe", now + DAY);
			zoe.sendOffline(ME, "second from zoe", now + DAY);
			Thread.sleep(50);
			adam.sendOffline(ME, "from adam", now + 2 * DAY);
			// pushed by the server while this user is logged in: the viewer opens by itself
			viewerShowing("adam", "zoe");
		}
		ui(() -> OfflineMsgUtil.getViewers().get(Host.COMMUNITY_ID).close());
		// the main window's menu item Chat > Offline Messages asks the server again
		ui(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("chatclient.host.offlineMessages", null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		viewerShowing("adam", "zoe");
		assertEquals(List.of("first from zoe", "second from zoe"), group("zoe").getMessages().stream().map(OfflineMessage::getMessage).collect(Collectors.toList()));
	}

	private static OfflineMessage message(String sender, String text, long received, long expires) {
		return new OfflineMessage(sender, sender, ME, text, new Date(received), new Date(received), new Date(expires), false);
	}

	private static long daysAgoAt(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c.getTimeInMillis();
	}

	private static MenuItem item(Menu menu, String label) {
		menu.notifyListeners(SWT.Show, new Event());
		return Arrays.stream(menu.getItems()).filter(i -> i.getText().replace("&", "").startsWith(label.replace("&", ""))).findFirst().get();
	}

	private static void choose(MenuItem item) {
		item.setSelection(true);
		item.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void groupsBySenderAndDayKeepRecentlyExpiredAndSortByDateOrPerson() throws Exception {
		long now = System.currentTimeMillis();
		List<OfflineMessage> messages = new ArrayList<>();
		messages.add(message("rita", "three days ago", daysAgoAt(3, 10), now + DAY));
		messages.add(message("rita", "yesterday morning", daysAgoAt(1, 9), now + DAY));
		messages.add(message("rita", "yesterday evening", daysAgoAt(1, 17), now + DAY));
		messages.add(message("ann", "two days ago", daysAgoAt(2, 12), now + DAY));
		messages.add(message("mia", "expired five minutes ago", now - 3600000, now - 5 * 60000));
		messages.add(message("tom", "expired twenty minutes ago", now - 3600000, now - 20 * 60000));
		OfflineMsgUtil.handleRefreshOfflineMsgViewer(Host.COMMUNITY_ID, messages, false);
		List<OfflineMsgData> groups = OfflineMsgUtil.getMessagesByCommunity(Host.COMMUNITY_ID);
		assertEquals(List.of(1, 2, 1, 1), groups.stream().map(d -> d.getMessages().size()).collect(Collectors.toList()));
		Shell viewer = viewerShowing("mia", "rita", "ann", "rita");
		ui(() -> {
			TableItem unread = find(viewer, Table.class).get(0).getItem(1);
			assertNotEquals(0, unread.getFont(2).getFontData()[0].getStyle() & SWT.BOLD, "unread group in bold");
			Menu menu = (Menu) field(find(viewer, OfflineMsgGearMenu.class).get(0), "menu");
			Menu view = item(menu, Messages.menu_view).getMenu();
			choose(item(view, Messages.byPerson));
			assertEquals(List.of("ann", "mia", "rita", "rita"), rows(viewer));
			item(view, Messages.byPerson).setSelection(false);
			choose(item(view, Messages.byDate));
			assertEquals(List.of("mia", "rita", "ann", "rita"), rows(viewer));
		});
	}

	private static Object field(Object o, String name) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void replyByDoubleClickReachesTheSenderWhenItLogsIn() throws Exception {
		try (Peer zed = new Peer("zed", true)) {
			zed.sendOffline(ME, "ring me", System.currentTimeMillis() + DAY);
			viewerShowing("zed");
		}
		await("zed logged out", () -> PeopleUtil.getPerson("zed", Host.COMMUNITY_ID).getStatus() == 0);
		ui(() -> find(shell(Messages.offlineMsgViewerTitle), Table.class).get(0).notifyListeners(SWT.MouseDoubleClick, new Event()));
		ImChatWindowHandler chat = await("the offline chat with zed", () -> {
			ImChatWindowHandler h = chatWith("zed");
			return h != null && ui(() -> h.isOfflineChat() && h.getSendArea().getEditable()) ? h : null;
		});
		ui(() -> {
			chat.getSendArea().setText("will do");
			click(find(chat.getShell(), SendButton.class).stream().filter(b -> Messages.sendButton.equals(b.getText())).findFirst().get());
		});
		try (Peer zed = new Peer("zed", true)) {
			JsonObject m = zed.next(r -> "offline.messages".equals(r.get("op").getAsString())).getAsJsonArray("messages").get(0).getAsJsonObject();
			assertEquals(ME, m.get("from").getAsString());
			assertTrue(m.get("text").getAsString().contains("will do"));
		}
	}

	@Test
	void replyButtonAndEnterOpenTheChatWithTheMessageWhenAsked() throws Exception {
		try (Peer zed = new Peer("zed", true)) {
			zed.sendOffline(ME, "the question", System.currentTimeMillis() + DAY);
			viewerShowing("zed");
		}
		await("zed logged out", () -> PeopleUtil.getPerson("zed", Host.COMMUNITY_ID).getStatus() == 0);
		ImChatPlugin.getDefault().getPreferenceStore().setValue("replyWithOfflineMessageContent", true);
		ui(() -> click(find(shell(Messages.offlineMsgViewerTitle), SendButton.class).stream().filter(b -> Messages.reply.equals(b.getText())).findFirst().get()));
		ImChatWindowHandler chat = await("the chat with zed carrying the message", () -> {
			ImChatWindowHandler h = chatWith("zed");
			return h != null && ui(() -> h.getSendArea().getText().contains("the question")) ? h : null;
		});
		ui(() -> chat.close());
		ui(() -> {
			Event enter = new Event();
			enter.keyCode = SWT.CR;
			find(shell(Messages.offlineMsgViewerTitle), Table.class).get(0).notifyListeners(SWT.KeyDown, enter);
		});
		await("the chat with zed again", () -> chatWith("zed"));
	}

	@Test
	void ownStatusChangeArrivingAsTheViewerClosesIsHarmless() throws Exception {
		List<IStatus> errors = new CopyOnWriteArrayList<>();
		ILogListener log = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				errors.add(status);
		};
		Platform.addLogListener(log);
		try {
			long now = System.currentTimeMillis();
			OfflineMsgUtil.handleRefreshOfflineMsgViewer(Host.COMMUNITY_ID, List.of(message("vic", "hello", now, now + DAY)), false);
			viewerShowing("vic");
			ui(() -> {
				PeopleUtil.updatePerson(ME, Host.COMMUNITY_ID, null, 2, "");
				OfflineMsgUtil.getViewers().get(Host.COMMUNITY_ID).close();
			});
			ui(() -> {
			});
			assertEquals(List.of(), errors);
		} finally {
			Platform.removeLogListener(log);
			PeopleUtil.updatePerson(ME, Host.COMMUNITY_ID, null, 1, "");
		}
	}
}
