/* Stand-in for the chat client's platform: a listener of the activity monitor service. */
package com.ibm.collaboration.realtime.service.activitymonitor;

public interface IActivityMonitorServiceListener {
	/** @param idleSeconds how long the user has been idle */
	void trackIdle(int idleSeconds);

	/** @param locked whether the screen is locked */
	void trackLockState(boolean locked);
}
