/*
 * Supplies the text of the test list extension's column: a partner with contact id e7bob gets
 * "#e7bob". The column shows no image, and an element that is not an ImChatWindowPartner fails the
 * cast.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import org.eclipse.swt.graphics.Image;

import com.ibm.collaboration.realtime.chatwindow.ImChatWindowPartner;
import com.ibm.collaboration.realtime.tableextension.NwayTableLabelProvider;

/** The labels of the test list extension's column: "#" and the partner's contact id. */
public class NwayColumnLabels extends NwayTableLabelProvider {

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		return "#" + ((ImChatWindowPartner) element).getContactId();
	}
}
