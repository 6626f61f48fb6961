/* Stand-in for the chat client's platform: told when a file download has finished. */
package com.ibm.collaboration.realtime.ui.browser;

public interface FileDownloaderListener {

	/**
	 * @param path the local file the download was written to
	 */
	void downloaded(String path);
}
