/* Stand-in for the client's file transfer plug-in: the note of a received file in the chat window, with links that
 * open the file and its folder. */
package chatclient.filetransfer;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.addon.PopupAddOn;

public class ReceivedFileAddOn implements PopupAddOn {

	private final String from;
	private final File file;

	public ReceivedFileAddOn(String from, File file) {
		this.from = from;
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public Composite createControl(ChatWindowHandler handler, Composite parent) {
		Composite note = new Composite(parent, SWT.NONE);
		note.setLayout(new GridLayout(3, false));
		Label text = new Label(note, SWT.WRAP);
		text.setText(from + " sent you " + file.getName() + " (" + FileTransferService.kilobytes(file.length()) + " KB)."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Link links = new Link(note, SWT.NONE);
		links.setText("<a href=\"file\">Open</a>  <a href=\"folder\">Show folder</a>"); //$NON-NLS-1$
		links.addListener(SWT.Selection, e -> Program.launch(("folder".equals(e.text) ? file.getParentFile() : file).getAbsolutePath())); //$NON-NLS-1$
		Button close = new Button(note, SWT.PUSH);
		close.setText("Close"); //$NON-NLS-1$
		close.addListener(SWT.Selection, e -> ((ImChatWindowHandler) handler).closePopup(getName()));
		return note;
	}

	public int getInitialSize() {
		return SWT.DEFAULT;
	}

	public String getName() {
		return "file " + file.getAbsolutePath(); //$NON-NLS-1$
	}
}
