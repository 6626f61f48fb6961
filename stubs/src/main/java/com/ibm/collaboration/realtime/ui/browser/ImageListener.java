/* Stand-in for the chat client's platform: a browser listener acting on image elements of the page. */
package com.ibm.collaboration.realtime.ui.browser;

import com.ibm.collaboration.realtime.browser.Browser;
import com.ibm.collaboration.realtime.browser.BrowserListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.html.HTMLImageElement;

public abstract class ImageListener extends BrowserListener {

	/**
	 * The src of the image element the event targets, else null.
	 */
	protected String getImgSrc(Event event) {
		Object target = event == null ? null : event.getTarget();
		return target instanceof HTMLImageElement ? ((HTMLImageElement) target).getSrc() : null;
	}

	protected Browser getBrowser() {
		return browser;
	}

	/**
	 * Remote images are not downloaded here: the listener is not called.
	 */
	protected void downloadRemoteImage(String url, String path, FileDownloaderListener listener) {
	}

	/**
	 * The last segment of the URL's path, without query or fragment.
	 */
	protected String getFilenameFromUrl(String url) {
		String name = url;
		int cut = name.indexOf('?');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		cut = name.indexOf('#');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}
}
