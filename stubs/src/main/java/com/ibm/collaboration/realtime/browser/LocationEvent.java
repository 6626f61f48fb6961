/* Stand-in for the chat client's platform: a browser's location change. */
package com.ibm.collaboration.realtime.browser;

import java.util.EventObject;

public class LocationEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/** The location being loaded or loaded. */
	public String location;

	/** Set to false in changing to stop the browser from loading the location. */
	public boolean doit = true;

	public LocationEvent(Browser source, String location) {
		super(source);
		this.location = location;
	}
}
