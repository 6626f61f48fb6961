/*
 * Tests the offline messages viewer. Messages reach the client in one of two ways: ChatPeer
 * senders send them through the server's offline service, or
 * OfflineMsgUtil.handleRefreshOfflineMsgViewer injects a prepared list. Tests then wait for the
 * viewer shell to list the wanted senders on top, closing new-message prompts meanwhile, and drive
 * its table, gear menu and Reply button. Rows are identified by the sender text in table column 1.
 * After each test, closeAll resets the reply preference, waits until no refresh job or prompt is
 * left, closes the viewer and closes every window.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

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
import org.eclipse.core.runtime.jobs.Job;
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

import com.ibm.collaboration.realtime.chat.offlinemessage.OfflineMsgData;
import com.ibm.collaboration.realtime.chat.offlinemessage.OfflineMsgGearMenu;
import com.ibm.collaboration.realtime.chat.offlinemessage.OfflineMsgUtil;
import com.ibm.collaboration.realtime.chat.offlinemessage.OfflineMsgViewer;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.ui.SendButton;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.lotus.sametime.offlinemessages.OfflineMessage;

import chatclient.host.Host;

/** Job 11: the offline messages viewer, its grouping and sorting, and replies from it. */
class OfflineMsgViewerTest {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static final String ME = TestApplication.USER;

	@AfterEach
	void closeAll() throws InterruptedException {
		// Undoes the preference the reply test turns on.
		Ui.prefs().setToDefault("replyWithOfflineMessageContent");
		// the viewer goes once the refreshes under way are done and their prompts closed
		Ui.waitFor("the viewer's refreshes done", () -> {
			Shell prompt = Ui.findShell(Messages.new_msg_received_title);
			if (prompt != null)
				prompt.close();
			// find(null) returns every job in the job manager; the refresh job is matched by its
			// name.
			return prompt == null && Arrays.stream(Job.getJobManager().find(null)).noneMatch(j -> "Refresh Offline Message Viewer Job".equals(j.getName()));
		});
		// The viewer may be absent, for example after a test closed it itself.
		Ui.sync(() -> {
			OfflineMsgViewer viewer = OfflineMsgUtil.getViewers().get(Host.COMMUNITY_ID);
			if (viewer != null)
				viewer.close();
		});
		Ui.closeAll();
	}

	/** Stores a message for the tester through the server's offline message service, expiring at the time given. */
	private static void sendOffline(ChatPeer sender, String text, long expires) {
		// expires is an absolute time in milliseconds; a past value stores a message that is
		// already expired.
		sender.send(ChatPeer.message("offline.send", "recipient", ME, "text", text, "expires", expires));
	}

	/** The viewer's shell once its first rows are those wanted (by sender), closing the prompts of new messages on the way. */
	private static Shell viewerShowing(String... senders) throws InterruptedException {
		// The lambda yields null until the rows match, and yields the shell once they do.
		return Ui.waitFor("the viewer showing " + Arrays.toString(senders), () -> {
			Shell prompt = Ui.findShell(Messages.new_msg_received_title);
			if (prompt != null)
				prompt.close();
			Shell s = Ui.findShell(Messages.offlineMsgViewerTitle);
			List<String> rows = s != null ? rows(s) : List.of();
			// Only a prefix is compared: viewerShowing("zed") matches rows [zed] as well as [zed,
			// ann].
			return rows.size() >= senders.length && rows.subList(0, senders.length).equals(Arrays.asList(senders)) ? s : null;
		});
	}

	private static Table table(Shell viewer) {
		return Ui.findControl(viewer, Table.class, t -> true);
	}

	private static List<String> rows(Shell viewer) {
		// Column 1 holds the text compared with sender ids such as "zoe".
		return Arrays.stream(table(viewer).getItems()).map(i -> i.getText(1)).collect(Collectors.toList());
	}

	/**
	 * Takes the first group of that sender; get throws if the sender has none.
	 */
	private static OfflineMsgData group(String sender) {
		return OfflineMsgUtil.getMessagesByCommunity(Host.COMMUNITY_ID).stream()
				.filter(d -> sender.equals(d.getSender().getContactId())).findFirst().get();
	}

	@Test
	void viewerShowsStoredMessagesGroupedBySenderNewestFirstAndHidesExpired() throws Exception {
		long now = System.currentTimeMillis();
		try (ChatPeer zoe = new ChatPeer("zoe", "offlineMessage"); ChatPeer adam = new ChatPeer("adam", "offlineMessage")) {
			// Expired an hour before sending, so it must appear neither in zoe's group nor in the
			// viewer.
			sendOffline(zoe, "gone by now", now - 3600000);
			sendOffline(zoe, "first from zoe", now + DAY);
			sendOffline(zoe, "second from zoe", now + DAY);
			// Waiting for zoe's two messages first makes adam's message arrive later, so
			// newest-first lists adam above zoe.
			Ui.waitFor("zoe's messages at the client", () -> OfflineMsgUtil.getMessagesByCommunity(Host.COMMUNITY_ID).stream()
					.anyMatch(d -> "zoe".equals(d.getSender().getContactId()) && d.getMessages().size() == 2));
			sendOffline(adam, "from adam", now + 2 * DAY);
			// pushed by the server while this user is logged in: the viewer opens by itself
			viewerShowing("adam", "zoe");
		}
		// The peers are already closed when the try block ends; the viewer is closed so that the
		// command below has to reopen it.
		Ui.sync(() -> OfflineMsgUtil.getViewers().get(Host.COMMUNITY_ID).close());
		// the main window's menu item Chat > Offline Messages asks the server again
		Ui.sync(() -> {
			try {
				// The checked exceptions of executeCommand cannot leave the lambda, so they are
				// wrapped.
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("chatclient.host.offlineMessages", null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		viewerShowing("adam", "zoe");
		// Within a group, messages stay in the order they were sent, and the expired one is
		// absent.
		assertEquals(List.of("first from zoe", "second from zoe"), group("zoe").getMessages().stream().map(OfflineMessage::getMessage).collect(Collectors.toList()));
	}

	private static OfflineMessage message(String sender, String text, long received, long expires) {
		return new OfflineMessage(sender, sender, ME, text, new Date(received), new Date(received), new Date(expires), false);
	}

	/**
	 * Today's time moved back the given number of days and set to the hour with zero minutes;
	 * seconds and milliseconds stay those of now. For example, daysAgoAt(1, 9) is yesterday at
	 * 09:00 plus the current seconds.
	 */
	private static long daysAgoAt(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		return c.getTimeInMillis();
	}

	private static MenuItem item(Menu menu, String label) {
		// Sends Show first, so a menu that fills its items when shown has them before they are
		// read.
		menu.notifyListeners(SWT.Show, new Event());
		// Ignores & mnemonic markers and matches by prefix, so a label with extra trailing text
		// still matches; get throws if nothing does.
		return Arrays.stream(menu.getItems()).filter(i -> i.getText().replace("&", "").startsWith(label.replace("&", ""))).findFirst().get();
	}

	private static void choose(MenuItem item) {
		// The selection is set before the Selection event, so a listener reading the item's state
		// sees it chosen.
		item.setSelection(true);
		item.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	void groupsBySenderAndDayKeepRecentlyExpiredAndSortByDateOrPersonAndHeader() throws Exception {
		long now = System.currentTimeMillis();
		List<OfflineMessage> messages = new ArrayList<>();
		// The two messages from yesterday form one group, and the one from three days ago forms a
		// separate rita group.
		messages.add(message("rita", "three days ago", daysAgoAt(3, 10), now + DAY));
		messages.add(message("rita", "yesterday morning", daysAgoAt(1, 9), now + DAY));
		messages.add(message("rita", "yesterday evening", daysAgoAt(1, 17), now + DAY));
		messages.add(message("ann", "two days ago", daysAgoAt(2, 12), now + DAY));
		// Mia's message expired five minutes ago and is still listed; Tom's expired twenty minutes
		// ago and is dropped.
		messages.add(message("mia", "expired five minutes ago", now - 3600000, now - 5 * 60000));
		messages.add(message("tom", "expired twenty minutes ago", now - 3600000, now - 20 * 60000));
		OfflineMsgUtil.handleRefreshOfflineMsgViewer(Host.COMMUNITY_ID, messages, false);
		List<OfflineMsgData> groups = OfflineMsgUtil.getMessagesByCommunity(Host.COMMUNITY_ID);
		// Group sizes in order: mia 1, rita yesterday 2, ann 1, rita three days ago 1, with tom
		// missing. This is newest first, as mia's message was received an hour ago.
		assertEquals(List.of(1, 2, 1, 1), groups.stream().map(d -> d.getMessages().size()).collect(Collectors.toList()));
		Shell viewer = viewerShowing("mia", "rita", "ann", "rita");
		Ui.sync(() -> {
			// Row 1 is rita's group from yesterday; its column 2 font must include the bold bit.
			TableItem unread = table(viewer).getItem(1);
			assertNotEquals(0, unread.getFont(2).getFontData()[0].getStyle() & SWT.BOLD, "unread group in bold");
			// The gear menu's Menu is read from its field named "menu".
			Menu menu = Ui.field(Ui.findControl(viewer, OfflineMsgGearMenu.class, g -> true), "menu");
			Menu view = item(menu, Messages.menu_view).getMenu();
			// Sorting by person orders the senders alphabetically: ann, mia, rita, rita.
			choose(item(view, Messages.byPerson));
			assertEquals(List.of("ann", "mia", "rita", "rita"), rows(viewer));
			// A Selection event on the sender column's header reverses the order currently
			// applied.
			table(viewer).getColumn(1).notifyListeners(SWT.Selection, new Event());
			assertEquals(List.of("rita", "rita", "mia", "ann"), rows(viewer), "the header reverses the order chosen");
			// The by-person item is unchecked before by-date is chosen, so only one view item is
			// selected.
			item(view, Messages.byPerson).setSelection(false);
			choose(item(view, Messages.byDate));
			assertEquals(List.of("mia", "rita", "ann", "rita"), rows(viewer));
			int shown = GearMenuTest.HelpShown.contents.get();
			// The viewer's Help Topics item uses the same help UI as the chat window, so
			// GearMenuTest's counter must grow by one.
			choose(item(item(menu, Messages.menu_help).getMenu(), Messages.menu_help_topics));
			assertEquals(shown + 1, GearMenuTest.HelpShown.contents.get(), "help contents");
		});
	}

	@Test
	void replyOpensAnOfflineChatWithTheSenderCarryingTheMessageWhenAsked() throws Exception {
		try (ChatPeer zed = new ChatPeer("zed", "offlineMessage")) {
			sendOffline(zed, "the question", System.currentTimeMillis() + DAY);
			// Closing zed's peer after the viewer shows lets zed go offline; the reply below then
			// opens an offline chat.
			viewerShowing("zed");
		}
		// Status 0 is taken here as zed being logged out.
		Ui.waitFor("zed logged out", () -> PeopleUtil.getPerson("zed", Host.COMMUNITY_ID).getStatus() == 0);
		// A double-click on the table opens a chat with zed, its only row's sender.
		Ui.sync(() -> table(Ui.findShell(Messages.offlineMsgViewerTitle)).notifyListeners(SWT.MouseDoubleClick, new Event()));
		ImChatWindowHandler chat = OfflineChatTest.offlineChatReady("zed");
		// With the preference at its default, the reply chat starts with an empty send area.
		assertEquals("", Ui.get(chat.getSendArea()::getText));
		Ui.close(chat);

		// With the preference on, the viewer's Reply button copies the message text into the new
		// chat's send area.
		Ui.prefs().setValue("replyWithOfflineMessageContent", true);
		Ui.mouseClick(Ui.get(() -> Ui.findControl(Ui.findShell(Messages.offlineMsgViewerTitle), SendButton.class, b -> Messages.reply.equals(b.getText()))));
		Ui.waitFor("the chat with zed carrying the message", () -> {
			ImChatWindowHandler h = Ui.chatWith("zed");
			return h != null && h.isOfflineChat() && h.getSendArea().getText().contains("the question");
		});
	}

	@Test
	void statusChangesAsTheViewerClosesAndAfterAreHarmless() throws Exception {
		// Copy-on-write, because the log listener may add entries from threads other than the test
		// thread.
		List<IStatus> errors = new CopyOnWriteArrayList<>();
		ILogListener log = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR)
				errors.add(status);
		};
		Platform.addLogListener(log);
		try {
			long now = System.currentTimeMillis();
			// The first refresh opens the viewer with vic's single message.
			OfflineMsgUtil.handleRefreshOfflineMsgViewer(Host.COMMUNITY_ID, List.of(message("vic", "hello", now, now + DAY)), false);
			viewerShowing("vic");
			// a second message refreshes the open viewer
			OfflineMsgUtil.handleRefreshOfflineMsgViewer(Host.COMMUNITY_ID, List.of(message("vic", "hello", now, now + DAY),
					message("wes", "me too", now + 1000, now + DAY)), false);
			viewerShowing("wes", "vic");
			Ui.sync(() -> {
				// The user's own status changes in the same UI step that closes the viewer, so the
				// change is handled while the viewer is closing.
				PeopleUtil.updatePerson(ME, Host.COMMUNITY_ID, null, 2, "");
				OfflineMsgUtil.getViewers().get(Host.COMMUNITY_ID).close();
			});
			// vic's status changes after the viewer is gone; neither change may log an error.
			PeopleUtil.updatePerson("vic", Host.COMMUNITY_ID, null, 2, "");
			// An empty round trip to the UI thread lets work queued there by the status changes
			// run before the log is checked.
			Ui.sync(() -> {
			});
			assertEquals(List.of(), errors);
		} finally {
			Platform.removeLogListener(log);
			// Restores the user's status to 1 even when an assertion failed.
			PeopleUtil.updatePerson(ME, Host.COMMUNITY_ID, null, 1, "");
		}
	}
}
