/* Stand-in for the chat client's platform: a chat transcript kept in an HTML file by the file chat-logging service. */
package com.ibm.collaboration.realtime.chat.logging.internal.file;

import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The file holds the header, the chat contents between two marker comments, and the footer. An
 * existing file is continued: its contents are read back when the transcript is made. Every append
 * writes the file, so a transcript survives a crash; a transcript with no contents writes no file.
 */
public class FileChatTranscript implements IChatTranscript {
	private static final Logger logger = Logger.getLogger(FileChatTranscript.class.getName());

	private static final String CONTENTS_START = "<!-- chat contents -->"; //$NON-NLS-1$
	private static final String CONTENTS_END = "<!-- end of chat contents -->"; //$NON-NLS-1$
	private static final String DEFAULT_HEADER = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body>"; //$NON-NLS-1$
	private static final String DEFAULT_FOOTER = "</body></html>"; //$NON-NLS-1$

	private final FileLoggingService service;
	private final String communityId;
	private final String buddy;
	private final StringBuilder contents = new StringBuilder();
	private File file;
	private boolean nway;
	private String topic;
	private String header;
	private String footer;
	private boolean dirty;

	FileChatTranscript(FileLoggingService service, File file, String communityId, String buddy, String topic, boolean nway) {
		this.service = service;
		this.file = file;
		this.communityId = communityId;
		this.buddy = buddy;
		this.topic = topic;
		this.nway = nway;
		read();
	}

	private void read() {
		if (!file.isFile()) {
			return;
		}
		try {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			int start = text.indexOf(CONTENTS_START);
			int end = text.lastIndexOf(CONTENTS_END);
			if (start >= 0 && end >= start + CONTENTS_START.length()) {
				contents.append(text, start + CONTENTS_START.length(), end);
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, "Cannot read the chat transcript " + file, e); //$NON-NLS-1$
		}
	}

	public synchronized void append(String html) {
		if (html != null && html.length() > 0) {
			contents.append(html);
			dirty = true;
			save();
		}
	}

	public synchronized void save() {
		if (!dirty || contents.length() == 0) {
			return;
		}
		StringBuilder text = new StringBuilder(contents.length() + 4096);
		text.append(header != null ? header : DEFAULT_HEADER).append('\n');
		text.append(CONTENTS_START).append(contents).append(CONTENTS_END).append('\n');
		text.append(footer != null ? footer : DEFAULT_FOOTER).append('\n');
		try {
			File dir = file.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
			dirty = false;
		} catch (IOException e) {
			logger.log(Level.WARNING, "Cannot write the chat transcript " + file, e); //$NON-NLS-1$
		}
	}

	public synchronized void close() {
		save();
	}

	public synchronized void setHeader(String header) {
		if (header != null && !header.equals(this.header)) {
			this.header = header;
			dirty = true;
		}
	}

	public synchronized void setFooter(String footer) {
		if (footer != null && !footer.equals(this.footer)) {
			this.footer = footer;
			dirty = true;
		}
	}

	public synchronized String getContentsWithoutHeaderAndFooter() {
		return contents.toString();
	}

	/** Whether the transcript has chat contents, from this chat or read back from its file. */
	public synchronized boolean getHasContents() {
		return contents.length() > 0;
	}

	public synchronized String[] getMetaInfo() {
		List<String> meta = new ArrayList<String>(2);
		if (buddy != null) {
			meta.add("<meta name=\"chat.with\" content=\"" + attribute(buddy) + "\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (topic != null) {
			meta.add("<meta name=\"chat.topic\" content=\"" + attribute(topic) + "\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return meta.toArray(new String[meta.size()]);
	}

	public synchronized boolean isChatNWay() {
		return nway;
	}

	public synchronized File getContentsFile() {
		return file;
	}

	/** Not passed on: this client has no mail program integration. */
	public void sendAsEmail(String to, String subject, String message) {
	}

	public synchronized void setChatTopic(String topic) {
		this.topic = topic;
	}

	/** Writes the topic into the transcript's file. */
	public synchronized void updateChatTopic() {
		dirty = true;
		save();
	}

	/**
	 * A group chat's transcript moves to the file named after the new topic, unless that file
	 * already exists; a one-to-one transcript stays where it is (the chat window asks for a group
	 * chat transcript when the chat becomes one).
	 */
	public synchronized void applyNewTopicToNWayChatHistoryFile(String newTopic) {
		topic = newTopic;
		if (!nway || newTopic == null) {
			return;
		}
		File target = service.getNwayFile(communityId, newTopic);
		if (target.equals(file) || target.exists()) {
			return;
		}
		if (!file.exists() || file.renameTo(target)) {
			file = target;
		}
		dirty = true;
		save();
	}

	private static String attribute(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
