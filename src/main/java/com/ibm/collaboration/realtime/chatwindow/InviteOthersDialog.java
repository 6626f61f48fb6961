/*
 * A JFace dialog that lists possible invitees in a checkable table, filtered from all known
 * people, and offers editable topic and message fields seeded from the constructor and a default
 * message. Pressing OK gathers the checked rows. If none is checked, it shows an error label and
 * stays open; otherwise it stores invitees, topic and message, then closes. Callers read the
 * results through the getters once the dialog returns. After Cancel these keep their starting
 * values: an empty invitees array, the constructor topic and the default message.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Asks whom to invite into a chat, from the people of its community who can take a chat and are
 * not in it yet, with the topic and the message of the invitation.
 */
public class InviteOthersDialog extends Dialog {

	private final ImChatWindowHandler handler;
	private String topic;
	private String message = Messages.InviteOthersDialog_7;
	/**
	 * Starts as an empty array, so getInvitees never returns null, even after Cancel.
	 */
	private Person[] invitees = new Person[0];
	private Table people;
	private Text topicText;
	private Text messageText;
	private Label error;

	public InviteOthersDialog(Shell parent, ImChatWindowHandler handler, String topic) {
		super(parent);
		this.handler = handler;
		this.topic = topic;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.InviteOthersDialog_0);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		((GridLayout) area.getLayout()).numColumns = 2;
		Label label = new Label(area, SWT.NONE);
		label.setText(Messages.InviteOthersDialog_2);
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		people = new Table(area, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data.heightHint = 120;
		data.widthHint = 320;
		people.setLayoutData(data);
		// Participants are wrapped in a list so that contains, which compares with Person.equals,
		// can skip people already in the chat.
		List<Person> inChat = Arrays.asList(handler.getParticipants());
		for (Person person : PeopleUtil.getPersons()) {
			// A person is listed only if they are in the handler's community, are not the user per
			// PeopleUtil.isMe, can accept a chat, are not external and are not already a
			// participant.
			if (person.getCommunityId().equals(handler.getCommunityId()) && !PeopleUtil.isMe(person) && PeopleUtil.canAcceptChat(person)
					&& !person.isExternal() && !inChat.contains(person)) {
				TableItem item = new TableItem(people, SWT.NONE);
				item.setText(person.getDisplayName());
				item.setImage(person.getStatusImage());
				// The Person is kept as item data so okPressed can map checked rows back to
				// people.
				item.setData(person);
			}
		}
		topicText = field(area, Messages.InviteOthersDialog_5, topic);
		messageText = field(area, Messages.InviteOthersDialog_6, message);
		error = new Label(area, SWT.NONE);
		error.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		return area;
	}

	private static Text field(Composite area, String name, String value) {
		new Label(area, SWT.NONE).setText(name);
		Text text = new Text(area, SWT.BORDER);
		// A null topic or message shows as an empty field.
		text.setText(value != null ? value : ""); //$NON-NLS-1$
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return text;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, Messages.InviteOthersDialog_8, true);
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.InviteOthersDialog_9, false);
	}

	@Override
	protected void okPressed() {
		ArrayList<Person> checked = new ArrayList<Person>();
		for (TableItem item : people.getItems()) {
			if (item.getChecked()) {
				checked.add((Person) item.getData());
			}
		}
		if (checked.isEmpty()) {
			error.setText(Messages.InviteOthersDialog_10);
			// Returning without calling super.okPressed keeps the dialog open so the user can
			// check someone.
			return;
		}
		invitees = checked.toArray(new Person[checked.size()]);
		// The texts are copied into fields here because the dialog's widgets are disposed once it
		// closes, and the getters must still work afterwards.
		topic = topicText.getText();
		message = messageText.getText();
		super.okPressed();
	}

	public Person[] getInvitees() {
		return invitees;
	}

	public String getTopic() {
		return topic;
	}

	public String getMessage() {
		return message;
	}
}
