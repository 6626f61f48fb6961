/* Stand-in for the chat client's platform: the client theme's styling of its rcp widgets. */
package com.ibm.collaboration.realtime.ui;

import com.ibm.rcp.swt.swidgets.SToolBar;
import com.ibm.rcp.swt.swidgets.SViewForm;

public class STStyleManager {

	public static void setStyles(SToolBar toolBar) {
	}

	public static void setStyles(SViewForm viewForm) {
	}
}
