/* Stand-in for the chat client's platform: a condition element of a contribution in plugin.xml. */
package com.ibm.collaboration.realtime.ext;

import org.eclipse.core.runtime.IConfigurationElement;

public class Condition {
	public Condition(IConfigurationElement element) {
	}

	/** The client tests no conditions here: every condition is met. */
	public boolean isMet() {
		return true;
	}
}
