/* Stand-in for the client's file transfer plug-in: the send file service of the chat windows. It sends the files
 * embedded in a chat's send area to the chat's partners through the chat server replacement, and shows each file it
 * receives, saved under "received files" in the user's workspace, in the chat window with its sender. */
package chatclient.filetransfer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowPartner;
import com.ibm.collaboration.realtime.chatwindow.SendFileService;
import com.ibm.collaboration.realtime.chatwindow.addon.FileEmbeddable;
import com.ibm.collaboration.realtime.chatwindow.addon.FileInfo;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.capability.CapabilityUtil;
import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityServiceEvent;
import com.ibm.collaboration.realtime.im.community.CommunityStatusEvent;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

import chatclient.host.Host;

/**
 * One "file" message to the server per file and partner: to, conversationID, name (the path
 * below the sent folder for a folder's files), data (Base64). At login the client announces that
 * it takes files ("fileTransfer").
 */
public class FileTransferService implements SendFileService, CommunityListener {

	private static final Logger logger = Logger.getLogger(FileTransferService.class.getName());

	public static final String OP = "file"; //$NON-NLS-1$

	public FileTransferService() {
		ServiceHub.registerService(SendFileService.class.getName(), this);
		Host.addReceiver(OP, this::received);
	}

	public void handleCommunityLoginEvent(CommunityLoginEvent event) {
		if (event.getType() == 1)
			CapabilityUtil.registerCapability("fileTransfer", "true", "chatclient.filetransfer"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public void handleCommunityLifecycleEvent(CommunityLifecycleEvent event) {
	}

	public void handleCommunityServiceEvent(CommunityServiceEvent event) {
	}

	public void handleCommunityStatusEvent(CommunityStatusEvent event) {
	}

	public void sendFiles(ChatWindowHandler handler, List<FileEmbeddable> files) {
		ImChatWindowHandler window = (ImChatWindowHandler) handler;
		List<String> partners = new ArrayList<>();
		for (ImChatWindowPartner partner : window.getRemotePartners())
			partners.add(partner.getContactId());
		List<FileInfo> infos = new ArrayList<>();
		for (FileEmbeddable file : files)
			for (FileInfo info : file.getFileInfoList())
				if (!info.IsFolder())
					infos.add(info);
		String conversationID = window.getConversationId();
		Job job = new Job("Send files") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				for (FileInfo info : infos) {
					String name = info.getRelativePath() != null && info.getRelativePath().length() > 0 ? info.getRelativePath() : info.getFileName();
					String note;
					try {
						String data = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(info.getFilePath()).toPath()));
						for (String partner : partners) {
							JsonObject m = new JsonObject();
							m.addProperty("op", OP); //$NON-NLS-1$
							m.addProperty("to", partner); //$NON-NLS-1$
							m.addProperty("conversationID", conversationID); //$NON-NLS-1$
							m.addProperty("name", name); //$NON-NLS-1$
							m.addProperty("data", data); //$NON-NLS-1$
							Host.send(m);
						}
						note = "Sent " + name + " (" + kilobytes(info.getFileSize()) + " KB)."; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					} catch (IOException e) {
						logger.log(Level.WARNING, "Cannot send " + info.getFilePath(), e); //$NON-NLS-1$
						note = "Could not send " + name + "."; //$NON-NLS-1$ //$NON-NLS-2$
					}
					String text = note;
					Display.getDefault().asyncExec(() -> window.appendSystemMessage(text));
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	static long kilobytes(long bytes) {
		return Math.max(1, bytes / 1024);
	}

	/** Saves the file and shows it in the sender's chat window, which opens if it is not open. */
	private void received(JsonObject m) {
		String from = m.get("from").getAsString(); //$NON-NLS-1$
		String name = m.get("name").getAsString(); //$NON-NLS-1$
		byte[] data = Base64.getDecoder().decode(m.get("data").getAsString()); //$NON-NLS-1$
		File folder = new File(new File(workspace(), "received files"), from); //$NON-NLS-1$
		File file = new File(folder, name).getAbsoluteFile().toPath().normalize().toFile();
		if (!file.toPath().startsWith(folder.getAbsoluteFile().toPath()))
			file = new File(folder, new File(name).getName());
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Cannot save the file " + name + " from " + from, e); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		MessageEvent show = new MessageEvent(ImChatPlugin.PopupAddon);
		show.setProperty("connectionUID", Host.COMMUNITY_ID); //$NON-NLS-1$
		show.setProperty("partnerID", from); //$NON-NLS-1$
		show.setProperty("conversationID", m.has("conversationID") ? m.get("conversationID").getAsString() : from); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		show.setProperty("addon", new ReceivedFileAddOn(from, file)); //$NON-NLS-1$
		show.setProperty("isFileTransferReq", Boolean.TRUE); //$NON-NLS-1$
		MessageProcessor.getInstance().postMessageEvent(show);
	}

	private static File workspace() {
		try {
			if (Platform.getInstanceLocation() != null && Platform.getInstanceLocation().getURL() != null)
				return new File(Platform.getInstanceLocation().getURL().getFile());
		} catch (IllegalStateException e) {
			// no instance area
		}
		return new File(System.getProperty("user.home")); //$NON-NLS-1$
	}
}
