/* Stand-in for the chat client's platform: listener for a browser's location changes. */
package com.ibm.collaboration.realtime.browser;

public interface LocationListener {

	void changing(LocationEvent event);

	void changed(LocationEvent event);
}
