/* Stand-in for the chat client's platform: the chat-logging service that keeps chat transcripts as HTML files. */
package com.ibm.collaboration.realtime.chat.logging.internal.file;

import com.ibm.collaboration.realtime.chat.logging.IChatLoggingService;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.people.Person;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Transcripts are kept under "chat-history" in the instance area (the user's home when there is
 * none), one folder per community: "&lt;partner&gt; yyyy-MM-dd.html" for a one-to-one chat, so a
 * chat with the same partner on the same day continues the same file, and "group &lt;chat
 * name&gt; yyyy-MM-dd.html" for a group chat. Transcripts made with createTranscript go to
 * temporary files outside the history.
 */
public class FileLoggingService implements IChatLoggingService {
	private static final Logger logger = Logger.getLogger(FileLoggingService.class.getName());

	private static FileLoggingService instance;

	private File root;

	public static synchronized FileLoggingService getInstance() {
		if (instance == null) {
			instance = new FileLoggingService();
		}
		return instance;
	}

	/** Chats are always saved to the chat history. */
	public boolean isLogging() {
		return true;
	}

	public boolean isShowingContext() {
		return false;
	}

	public boolean isShowingContextBackground() {
		return false;
	}

	public IChatTranscript getNewTranscript(String communityId, String conversationId, Person partner, String buddy) {
		String name = partner != null ? partner.getDisplayName() : null;
		if (name == null) {
			name = buddy;
		}
		File file = new File(getCommunityFolder(communityId), fileName(name) + " " + today() + ".html"); //$NON-NLS-1$ //$NON-NLS-2$
		return new FileChatTranscript(this, file, communityId, buddy, null, false);
	}

	public IChatTranscript getNewNwayTranscript(String communityId, String conversationId, String buddy, String chatName) {
		String topic = chatName != null ? chatName : conversationId;
		return new FileChatTranscript(this, getNwayFile(communityId, topic), communityId, buddy, chatName, true);
	}

	/** A transcript of its own, on a temporary file, for the caller to fill, save and pass on. */
	public IChatTranscript createTranscript(String communityId, String conversationId, Person partner, String buddy) {
		File file;
		try {
			file = File.createTempFile("chat-", ".html"); //$NON-NLS-1$ //$NON-NLS-2$
			file.deleteOnExit();
		} catch (IOException e) {
			logger.log(Level.WARNING, "Cannot create a temporary transcript file", e); //$NON-NLS-1$
			file = new File(System.getProperty("java.io.tmpdir"), "chat-" + System.nanoTime() + ".html"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return new FileChatTranscript(this, file, communityId, buddy, null, false);
	}

	File getNwayFile(String communityId, String topic) {
		return new File(getCommunityFolder(communityId), "group " + fileName(topic) + " " + today() + ".html"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private File getCommunityFolder(String communityId) {
		return new File(getRoot(), fileName(communityId));
	}

	private synchronized File getRoot() {
		if (root == null) {
			File base = null;
			try {
				Location location = Platform.getInstanceLocation();
				if (location != null && location.getURL() != null && "file".equals(location.getURL().getProtocol())) { //$NON-NLS-1$
					base = new File(location.getURL().getFile());
				}
			} catch (IllegalStateException e) {
				logger.log(Level.FINE, "No usable instance area", e); //$NON-NLS-1$
			} catch (NoClassDefFoundError e) {
				// not running in the platform
			}
			if (base == null) {
				base = new File(System.getProperty("user.home")); //$NON-NLS-1$
			}
			root = new File(base, "chat-history"); //$NON-NLS-1$
		}
		return root;
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date()); //$NON-NLS-1$
	}

	/** The name with every character a file name cannot safely hold replaced by '_'. */
	private static String fileName(String name) {
		if (name == null || name.trim().length() == 0) {
			return "unknown"; //$NON-NLS-1$
		}
		return name.trim().replaceAll("[^\\p{L}\\p{N} ._@()-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
