/* Stand-in for the chat client's platform: the NLS base of the client's message classes. */
package com.ibm.collaboration.realtime.ui;

import org.eclipse.osgi.util.NLS;

public abstract class RtcMessages extends NLS {
}
