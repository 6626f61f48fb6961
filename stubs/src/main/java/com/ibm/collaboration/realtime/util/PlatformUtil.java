/* Stand-in for the chat client's platform: what kind of client this is and bundle state. */
package com.ibm.collaboration.realtime.util;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class PlatformUtil {

	/** Not the standalone kind: this client calls its plug-ins' shutdown listeners before it exits. */
	public static boolean isStandalone() {
		return false;
	}

	/** Not embedded in a mail client. */
	public static boolean isNotes() {
		return false;
	}

	public static boolean isImagesLazyLoadingEnabled() {
		return false;
	}

	/** The mail client's user id; there is none. */
	public static String getPlatformUserId() {
		return null;
	}

	/** The OSGi state of a bundle, e.g. "ACTIVE"; "not installed" for an unknown one. */
	public static String getBundleStateDesc(String symbolicName) {
		Bundle bundle = Platform.getBundle(symbolicName);
		if (bundle == null)
			return "not installed"; //$NON-NLS-1$
		switch (bundle.getState()) {
		case Bundle.UNINSTALLED:
			return "UNINSTALLED"; //$NON-NLS-1$
		case Bundle.INSTALLED:
			return "INSTALLED"; //$NON-NLS-1$
		case Bundle.RESOLVED:
			return "RESOLVED"; //$NON-NLS-1$
		case Bundle.STARTING:
			return "STARTING"; //$NON-NLS-1$
		case Bundle.STOPPING:
			return "STOPPING"; //$NON-NLS-1$
		case Bundle.ACTIVE:
			return "ACTIVE"; //$NON-NLS-1$
		default:
			return String.valueOf(bundle.getState());
		}
	}
}
