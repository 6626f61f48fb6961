/* Stand-in for the chat client's platform: the service that watches the user's activity (idle time, screen lock). */
package com.ibm.collaboration.realtime.service.activitymonitor;

public interface IActivityMonitorService {
	/** The name the service is registered under in the ServiceHub. */
	String SVC_TYPE = IActivityMonitorService.class.getName();

	void addListener(IActivityMonitorServiceListener listener);
}
