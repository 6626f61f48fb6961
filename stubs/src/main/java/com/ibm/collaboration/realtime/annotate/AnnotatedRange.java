/* Stand-in for the chat client's platform: a style range of annotated text (link, emoticon, image) in a chat text control. */
package com.ibm.collaboration.realtime.annotate;

import org.eclipse.swt.custom.StyleRange;

/**
 * The range's text is sent as replacementText in HTML and as plainText in plain text, when set.
 * Each range carries a data token of its own (copies share it), so StyledText never merges it
 * with a neighbouring range that looks the same.
 */
public class AnnotatedRange extends StyleRange {

	public String plainText;
	public String replacementText;

	public AnnotatedRange() {
		data = new Object();
	}
}
