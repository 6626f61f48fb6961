/* Stand-in for the chat client's platform: a service the service hub initialises before handing it out. */
package com.ibm.collaboration.realtime.servicehub;

public interface IInitializable {
	void init() throws Exception;
}
