/*
 * A toggle message dialog that records whether the user chose the send-alert button. After the
 * base class hands over its buttons, each button whose label equals, ignoring case, the
 * partner-away send-alert message gets a listener that sets the flag on selection or default
 * selection; callers read the flag through isAlert.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.strings.Messages;

import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

public class OpenChatAlertExt extends MessageDialogWithToggle {

	private boolean isAlert = false;

	

	public OpenChatAlertExt(Shell parentShell, String dialogTitle,
			Image dialogTitleImage, String dialogMessage,
			int dialogImageType, String[] dialogButtonLabels,
			int defaultIndex, String toggleMessage, boolean toggleState) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
				dialogImageType, dialogButtonLabels, defaultIndex, toggleMessage,
				toggleState);
	}
	
	@Override
	protected void setButtons(Button[] buttons) {
		super.setButtons(buttons);
		if(buttons == null || buttons.length <= 0)
			return;
		
		for (Button btn : buttons) {
			if(Messages.partner_is_away_send_alert.equalsIgnoreCase(btn.getText())) {
				btn.addSelectionListener(new SelectionListener() {
					
					@Override
					public void widgetSelected(SelectionEvent e) {
						widgetDefaultSelected(e);
					}
					
					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
						// The flag is only ever set here, never cleared, so it stays true for this
						// dialog instance.
						isAlert = true;
					}
				});
			}
		}
	}
	
	public boolean isAlert() {
		return isAlert;
	}
}
