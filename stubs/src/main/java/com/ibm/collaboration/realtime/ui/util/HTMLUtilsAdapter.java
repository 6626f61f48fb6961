/* Stand-in for the chat client's platform: the callback HTMLUtils hands each attribute value to. */
package com.ibm.collaboration.realtime.ui.util;

public class HTMLUtilsAdapter {

	/**
	 * The value to write back for an attribute value found by HTMLUtils.parseTagParm.
	 */
	public String processParm(String parm) {
		return parm;
	}
}
