/* Stand-in for the chat client's platform: progress of a browser loading its page. */
package com.ibm.collaboration.realtime.browser;

import java.util.EventObject;

public class ProgressEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public ProgressEvent(Browser source) {
		super(source);
	}
}
