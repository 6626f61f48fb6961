/* Stand-in for the chat client's platform: listener for a browser's loading progress. */
package com.ibm.collaboration.realtime.browser;

public interface ProgressListener {

	void changed(ProgressEvent event);

	/**
	 * Called when the page, e.g. one set with Browser.setText, has finished loading.
	 */
	void completed(ProgressEvent event);
}
