/* Stand-in for the chat client's platform: the warning shown before a link to an executable file is followed. */
package com.ibm.collaboration.realtime.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * open() answers IDialogConstants.OK_ID to save or run the file, OPEN_IN_BROWSER_ID (10) to hand
 * the location to the system browser, CANCEL_ID otherwise.
 */
public class ExecutableFileDialog extends Dialog {

	private static final int OPEN_IN_BROWSER_ID = 10;

	private final String location;

	public ExecutableFileDialog(Shell parentShell, String location) {
		super(parentShell);
		this.location = location;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Executable File"); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Label label = new Label(area, SWT.WRAP);
		label.setText("This link points to a file that can run programs on your computer:\n" + location //$NON-NLS-1$
				+ "\n\nOpen it only if you trust the sender."); //$NON-NLS-1$
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
		label.setLayoutData(data);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Save...", false); //$NON-NLS-1$
		createButton(parent, OPEN_IN_BROWSER_ID, "Open in Browser", false); //$NON-NLS-1$
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		setReturnCode(buttonId);
		close();
	}
}
