/* Stand-in for the chat client's platform: a style range the chat text control keeps for itself (not a user style). */
package com.ibm.collaboration.realtime.annotate;

import org.eclipse.swt.custom.StyleRange;

/**
 * Carries a data token of its own (copies share it), so StyledText never merges it with a
 * neighbouring range.
 */
public class InvisibleStyleRange extends StyleRange {

	public InvisibleStyleRange() {
		data = new Object();
	}
}
