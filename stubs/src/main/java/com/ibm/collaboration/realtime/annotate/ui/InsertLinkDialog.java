/* Stand-in for the chat client's platform: the dialog that inserts a link into a chat text control. */
package com.ibm.collaboration.realtime.annotate.ui;

import com.ibm.collaboration.realtime.annotate.LinkRange;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the link text and the URL. OK replaces the text control's selection with the link
 * text (the URL when no text is given), styled as a link whose HTML is an anchor to the URL.
 */
public class InsertLinkDialog extends Dialog {

	private final StyledText styledText;
	private String name = ""; //$NON-NLS-1$
	private boolean nameEnabled = true;
	private Text nameText;
	private Text urlText;

	public InsertLinkDialog(StyledText styledText) {
		super(styledText.getShell());
		this.styledText = styledText;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name; //$NON-NLS-1$
	}

	public void setNameEnabled(boolean enabled) {
		nameEnabled = enabled;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Insert Link"); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite fields = new Composite(area, SWT.NONE);
		fields.setLayout(new GridLayout(2, false));
		fields.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(fields, SWT.NONE).setText("Link text:"); //$NON-NLS-1$
		nameText = new Text(fields, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = convertWidthInCharsToPixels(50);
		nameText.setLayoutData(data);
		nameText.setText(name);
		nameText.setEnabled(nameEnabled);

		new Label(fields, SWT.NONE).setText("URL:"); //$NON-NLS-1$
		urlText = new Text(fields, SWT.BORDER);
		urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		urlText.setText("http://"); //$NON-NLS-1$
		urlText.addModifyListener(e -> updateOkButton());
		urlText.setFocus();
		urlText.selectAll();
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		updateOkButton();
	}

	private void updateOkButton() {
		if (getButton(IDialogConstants.OK_ID) != null) {
			String url = urlText.getText().trim();
			getButton(IDialogConstants.OK_ID).setEnabled(url.length() > 0 && !url.equals("http://")); //$NON-NLS-1$
		}
	}

	@Override
	protected void okPressed() {
		String url = urlText.getText().trim();
		String linkText = nameText.getText().trim();
		if (linkText.length() == 0) {
			linkText = url;
		}
		if (!styledText.isDisposed()) {
			Point selection = styledText.getSelectionRange();
			styledText.replaceTextRange(selection.x, selection.y, linkText);

			LinkRange range = new LinkRange();
			range.start = selection.x;
			range.length = linkText.length();
			range.underline = true;
			range.foreground = styledText.getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND);
			range.replacementText = "<a href=\"" + escape(url) + "\">" + escape(linkText) + "</a>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			range.plainText = linkText.equals(url) ? url : linkText + " (" + url + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			styledText.setStyleRange(range);
			styledText.setCaretOffset(selection.x + linkText.length());
		}
		super.okPressed();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
