/* Stand-in for the chat client's platform: live text recognition in chat text. */
package com.ibm.collaboration.realtime.ui;

import com.ibm.collaboration.realtime.browser.Browser;

public interface LiveTextProvider {

	String annotateHTML(String html);

	String annotateText(String text);

	void showAnnotationsDialog(Browser browser);
}
