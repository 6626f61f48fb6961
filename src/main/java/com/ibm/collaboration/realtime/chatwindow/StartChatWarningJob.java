/*
 * A UI job that warns that the chat partner is away or in a meeting, then acts on the choice the
 * user makes. jobType picks the title and message, and both dialogs offer the same three buttons
 * (send message, send alert, cancel) plus a "don't show again" toggle. After the dialog returns,
 * the toggle is saved, inverted, as the matching warn preference. The chat is closed when the user
 * chose the alert or the second button, and the partner-alert action is run when the dialog
 * reports an alert.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.actions.PersonAction;
import com.ibm.collaboration.realtime.people.internal.PeoplePlugin;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.progress.UIJob;

public class StartChatWarningJob extends UIJob {
	/**
	 * Any jobType other than JOB_IN_MEETING takes the away wording and the "warnWhenAway"
	 * preference, so JOB_ALERT_AWAY is simply the default branch.
	 */
	public static final int JOB_ALERT_AWAY = 0;
	public static final int JOB_IN_MEETING = 1;
	private final ImChatWindowHandler handler;
	private final ImChatWindowPartner partner;
	private final int jobType;
	/**
	 * Chooses how the chat is closed: removed from its tabbed window when true, or closed through
	 * the handler otherwise.
	 */
	private final boolean isTabs;
	
	public StartChatWarningJob(int jobType, boolean isTabs, ImChatWindowHandler handler, ImChatWindowPartner partner) {
		super("showWarning");
		this.jobType = jobType;
		this.isTabs = isTabs;
		this.handler = handler;
		this.partner = partner;
	}
	
	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {
		OpenChatAlertExt dialog = null;
		if (jobType == JOB_IN_MEETING)
			dialog = new OpenChatAlertExt(
					handler.getShell(),
					NLS.bind(Messages.partner_is_inmeeting_title, partner.getName()),
					null,
					NLS.bind(Messages.partner_is_inmeeting, partner.getName()),
					MessageDialog.INFORMATION, 
					new String[] { Messages.partner_is_away_send_msg, Messages.partner_is_away_send_alert, Messages.partner_is_away_cancel }, 
					0,
					Messages.dont_show_again,
					false);
			else
				dialog = new OpenChatAlertExt(
						handler.getShell(),
						NLS.bind(Messages.partner_is_away_title, partner.getName()),
						null,
						NLS.bind(Messages.partner_is_away, partner.getName()),
						MessageDialog.INFORMATION, 
						new String[] { Messages.partner_is_away_send_msg, Messages.partner_is_away_send_alert, Messages.partner_is_away_cancel }, 
						0,
						Messages.dont_show_again, 
						false);
		
		dialog.open();
		// The toggle state and return code are read only after open returns.
		boolean disableWarning = dialog.getToggleState();
		IPreferenceStore store = ImChatPlugin.getDefault().getPreferenceStore();
		String pref = jobType == JOB_IN_MEETING ? "warnWhenInMtg" : "warnWhenAway";
		// The value is inverted, so checking "don't show again" stores false and turns that
		// warning off.
		store.setValue(pref, !disableWarning);
		ImChatPlugin.getDefault().savePluginPreferences();
		// Return code 1 is the index of the send-alert label in the button array. In either case
		// the chat is closed before any alert is started.
		if (dialog.isAlert() || dialog.getReturnCode() == 1) {
			// The close-save prompt flag is cleared before either close path runs.
			handler.setCloseSavePrompt(false);
			// in tabbed mode the handler is removed from its tabbed window instead
			if (isTabs) {
				// If no tabbed window holds this handler, findTabbedWindow returns null and
				// nothing is removed.
				ImChatWindow tw = ImChatPlugin.getDefault().getImChatController().findTabbedWindow(handler);
				if (tw != null)
					tw.removeChatWindowHandler(handler);
			}	else {
				handler.close();
			}
		}
		if (dialog.isAlert()) {
			// The quick-alert action is looked up by its id and runs with the partner as its only
			// person.
			PersonAction alertAction = PeoplePlugin.getDefault().getPersonAction("com.ibm.collaboration.realtime.alert.wizard.quickAlertOnline");
			alertAction.setPersons(new Person[] {partner.getPerson()});
			alertAction.run();
		}
		
		return Status.OK_STATUS;
	}
}
