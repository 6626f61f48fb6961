/* Stand-in for the chat client's platform: recognition of links in chat text. */
package com.ibm.collaboration.realtime.annotate;

import java.util.regex.Pattern;

public class LinkifyAnnotationProvider {

	/**
	 * A link: a URL with a known scheme, or a host name starting with "www.". It runs to the next
	 * white space or "&nbsp;", without trailing punctuation.
	 */
	private static final Pattern LINK = Pattern.compile(
			"(?:\\b(?:https?|ftp|file|mailto):|\\bwww\\.)(?:(?!&nbsp;)\\S)*(?:(?!&nbsp;)[^\\s.,;:!?])", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE);

	/**
	 * A link that already names its scheme (others get "http://" put in front).
	 */
	private static final Pattern PROTOCOL = Pattern.compile("^[a-z][a-z0-9+\\-]*:.*", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static Pattern getLinkPattern() {
		return LINK;
	}

	public static Pattern getProtocolPattern() {
		return PROTOCOL;
	}
}
