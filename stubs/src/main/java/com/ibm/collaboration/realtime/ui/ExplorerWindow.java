/* Stand-in for the chat client's platform: opening a location in the system's web browser. */
package com.ibm.collaboration.realtime.ui;

import org.eclipse.swt.program.Program;

public class ExplorerWindow {

	public static void launchBrowser(String url, String title) {
		if (url != null) {
			Program.launch(url.trim());
		}
	}
}
