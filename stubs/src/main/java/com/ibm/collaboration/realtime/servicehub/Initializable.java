/* Stand-in for the chat client's platform: an extension object initialised once after it is created. */
package com.ibm.collaboration.realtime.servicehub;

public interface Initializable {
	void init();
}
