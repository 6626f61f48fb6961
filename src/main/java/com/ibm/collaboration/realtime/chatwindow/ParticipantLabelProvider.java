package com.ibm.collaboration.realtime.chatwindow;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels each row of the participant list with the partner's name. The row draws the photo,
 * status and typing images itself from the partner.
 */
public class ParticipantLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof ImChatWindowPartner) {
			String name = ((ImChatWindowPartner) element).getName();
			return name != null ? name : ""; //$NON-NLS-1$
		}
		return super.getText(element);
	}

}
