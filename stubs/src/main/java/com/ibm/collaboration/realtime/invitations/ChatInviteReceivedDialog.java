/* Stand-in for the chat client's platform: the dialog that asks whether to join a group chat one was invited to. */
package com.ibm.collaboration.realtime.invitations;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.people.Person;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal dialog showing the invitation's text, topic, description and number of invitees;
 * open() answers OK (0) for join and CANCEL (1) for decline or when the dialog is closed.
 */
public class ChatInviteReceivedDialog extends Dialog {
	private String text;
	private Image image;
	private String meetingTopic;
	private String meetingDescription;
	private Integer numParticipants;
	private String okButtonText;

	public ChatInviteReceivedDialog(Shell parent, Community community, Person inviter) {
		super(parent);
	}

	/** The line telling who invited and when; also the dialog's title. */
	public void setText(String text) {
		this.text = text;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setMeetingTopic(String topic) {
		meetingTopic = topic;
	}

	public void setMeetingDescription(String description) {
		meetingDescription = description;
	}

	public void setNumParticipants(Integer numParticipants) {
		this.numParticipants = numParticipants;
	}

	public void setOkButtonText(String okButtonText) {
		this.okButtonText = okButtonText;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (text != null) {
			shell.setText(text);
		}
		if (image != null && !image.isDisposed()) {
			shell.setImage(image);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		addLabel(area, text, SWT.NONE);
		addLabel(area, meetingTopic, SWT.NONE);
		addLabel(area, meetingDescription, SWT.WRAP);
		if (numParticipants != null && numParticipants.intValue() > 0) {
			addLabel(area, "Invitees: " + numParticipants, SWT.NONE); //$NON-NLS-1$
		}
		return area;
	}

	private static void addLabel(Composite parent, String value, int style) {
		if (value == null || value.length() == 0) {
			return;
		}
		Label label = new Label(parent, style);
		label.setText(value);
		GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
		data.widthHint = 360;
		label.setLayoutData(data);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, okButtonText != null ? okButtonText : IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Decline", false); //$NON-NLS-1$
	}
}
