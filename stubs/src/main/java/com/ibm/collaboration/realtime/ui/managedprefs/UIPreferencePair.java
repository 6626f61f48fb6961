/* Stand-in for the chat client's platform: a preference page widget paired with the preference it edits. */
package com.ibm.collaboration.realtime.ui.managedprefs;

import org.eclipse.swt.widgets.Control;

public class UIPreferencePair {

	final Control control;
	final String prefName;

	public UIPreferencePair(Control control, String prefName) {
		this.control = control;
		this.prefName = prefName;
	}
}
