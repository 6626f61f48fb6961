/*
 * Renders text through the HTML job of each chat style and checks the markup produced, the
 * filtering of scripts and attributes, and the emoticon hide/show transform. render builds a job
 * with the style's constructor and sets the person and flags the markup depends on. It then runs
 * the job and waits for it, so getText returns finished HTML. The emoticon test calls the static
 * ShowHideEmoticonsJob.processText directly, with no job.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.ibm.collaboration.realtime.chat.bubble.AbstractHTMLJob;
import com.ibm.collaboration.realtime.chat.bubble.HTMLJobFactory.JobType;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ShowHideEmoticonsJob;
import com.ibm.collaboration.realtime.people.PeopleUtil;

import chatclient.host.Host;

/** The rules the transcript rests on: the HTML of each chat style, the tag filter, emoticon hiding. */
class HtmlRulesTest {

	/** A partner's (or with isUser the user's) rich text, rendered as a chat window renders it. */
	private static AbstractHTMLJob render(JobType style, String name, Object text, boolean isUser, boolean multiChat, boolean gray, boolean lazyImages)
			throws InterruptedException {
		// The flags passed to create are the same for every test; only the setters below vary
		// between cases.
		AbstractHTMLJob job = style.getConstructor().create(name, name, text, isUser, new Date(), ImChatPlugin.getDefault().getDateFormatFromPrefs(false, true),
				false, false, true, false, false, false);
		job.setPerson(PeopleUtil.getPerson(name, Host.COMMUNITY_ID));
		job.setIsMe(isUser);
		job.setIsMultiChat(multiChat);
		job.setGrayBackground(gray);
		job.setIsFirstMessage(true);
		job.setImagesLazyLoadingEnabled(lazyImages);
		// The separator is appended because the directory is given as a prefix ending in one.
		job.setTranscriptDir(System.getProperty("java.io.tmpdir") + File.separator);
		// schedule then join makes the caller wait for the job to finish, so getText reads the
		// complete output; join is where InterruptedException comes from.
		job.schedule();
		job.join();
		return job;
	}

	@Test
	void classicFirstMessagePointsItsExpansionAtTheMessage() throws Exception {
		// Without gray, a first message is an empty expansion div followed by a "line" div. With
		// gray, the expansion gets the grayBackground class and is followed by a messageBlock div.
		assertTrue(render(JobType.CLASSIC, "ann", "hi", false, false, false, false).getText().startsWith("<div class=\"expansion\"></div><div class=\"line\">"));
		assertTrue(render(JobType.CLASSIC, "ann", "hi", false, false, true, false).getText().startsWith("<div class=\"expansion grayBackground\"></div><div class=\"messageBlock"));
	}

	@Test
	void messengerNamesTheSenderInGroupChatsOnly() throws Exception {
		// The messenger style prints the sender's display name in group chats and omits it
		// entirely in one-to-one chats.
		assertTrue(render(JobType.MESSENGER, "Ann Lee", "hi", false, true, false, false).getText().contains(">Ann Lee</div>"), "group chat");
		assertFalse(render(JobType.MESSENGER, "Ann Lee", "hi", false, false, false, false).getText().contains("Ann Lee"), "one-to-one chat");
	}

	@Test
	void bubbleSetsTheUsersTextApartFromThePartners() throws Exception {
		String partner = render(JobType.BUBBLE, "ann", "hi", false, false, false, false).getText();
		String own = render(JobType.BUBBLE, "me", "hi", true, false, false, false).getText();
		// Only the partner's bubble carries the name_other class; the user's own text must not
		// have it.
		assertTrue(partner.contains("name_other") && !own.contains("name_other"), partner + "\n" + own);
	}

	@Test
	void filterDropsScriptsAndKeepsImagesAndLinksAsWritten() throws Exception {
		File image = Ui.image();
		// The renamed file has a mixed-case name, so the check below fails if the filter changes
		// the case of an image URL.
		File mixedCase = new File(image.getParentFile(), "Shot" + image.getName());
		assertTrue(image.renameTo(mixedCase));
		String src = mixedCase.toURI().toString();
		// The input mixes a script block, a link with an onclick handler, a javascript: link and
		// an image.
		String html = render(JobType.CLASSIC, "ann", "<script>alert(1)</script><a href='http://example.org/Page' onclick='go()'>x</a>"
				+ "<a href=\"javascript:alert(2)\">y</a><img src='" + src + "'>", false, false, false, false).getText();
		assertFalse(html.contains("<script") || html.contains("href=\"javascript") || html.contains("onclick"), html);
		// The link's target is kept, shown as its title attribute.
		assertTrue(html.contains("title=\"http://example.org/Page\""), html);
		assertTrue(html.contains("<img src=\"" + src + "\""), html);
		String lazy = render(JobType.CLASSIC, "ann", "<img src=\"" + src + "\">", false, false, false, true).getText();
		// With lazy loading, the image keeps its src and gains a src_data copy of the same URL,
		// self-closed; (?s) lets .* cross line breaks.
		assertTrue(lazy.matches("(?s).*<img src=\"" + src + "\"\\s+src_data=\"" + src + "\" />.*"), lazy);
	}

	@Test
	void hiddenEmoticonsShowTheirKeysAndComeBackUnchanged() {
		String html = "a <img src=\"file:///e.png\" keybrd=\":-)\" /> b <img src=\"file:///photo.png\" />";
		// Hiding replaces an image that has a keybrd attribute with an emoticontext span holding
		// the key text. An image without keybrd is left as it was.
		String hidden = ShowHideEmoticonsJob.processText(html, true);
		assertTrue(hidden.contains("<span class=\"emoticontext\">:-)</span>") && hidden.contains("<img src=\"file:///photo.png\" />"), hidden);
		// Hiding is idempotent, and showing restores the exact original markup, spacing included.
		assertEquals(hidden, ShowHideEmoticonsJob.processText(hidden, true));
		assertEquals(html, ShowHideEmoticonsJob.processText(hidden, false));
	}
}
