/* Stand-in for the chat client's platform: chat-logging helpers (service lookup, saving a transcript as a file). */
package com.ibm.collaboration.realtime.chat.logging.internal;

import com.ibm.collaboration.realtime.chat.logging.IChatLoggingService;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.chat.logging.internal.file.FileLoggingService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ChatLoggingUtil {
	private static final Logger logger = Logger.getLogger(ChatLoggingUtil.class.getName());

	/**
	 * @param serviceName the "logging.service" setting; whatever it names, the file service is the
	 *            only one here
	 */
	public static IChatLoggingService getChatLoggingService(String serviceName) {
		return FileLoggingService.getInstance();
	}

	/**
	 * @param changed whether the setting changed since the service was last looked up
	 */
	public static IChatLoggingService getChatLoggingService(String serviceName, boolean changed) {
		return getChatLoggingService(serviceName);
	}

	/**
	 * Asks for a file name and writes the transcript (saved first) to it, without any policy
	 * check. Does nothing for a null transcript or one without a file.
	 *
	 * @param fileName the name offered in the dialog, or null
	 * @param extension the file name extension offered, such as "*.html", or null
	 */
	public static void launchSaveTranscriptDialogUnverfiyPolicy(Shell shell, String fileName, IChatTranscript transcript, String extension) {
		if (transcript == null) {
			return;
		}
		transcript.save();
		File source = transcript.getContentsFile();
		if (source == null || !source.isFile()) {
			return;
		}
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setOverwrite(true);
		dialog.setFilterExtensions(new String[] { extension != null ? extension : "*.html" }); //$NON-NLS-1$
		dialog.setFileName(fileName != null ? fileName : source.getName());
		String target = dialog.open();
		if (target == null) {
			return;
		}
		try {
			Files.copy(source.toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Cannot save the transcript to " + target, e); //$NON-NLS-1$
			MessageDialog.openError(shell, target, String.valueOf(e.getLocalizedMessage()));
		}
	}
}
