/* Stand-in for the chat client's platform: a window told when it should lay itself out again. */
package com.ibm.collaboration.realtime.ui;

public interface ResizeCallback {

	void resize();
}
