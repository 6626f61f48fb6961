/* Stand-in for the chat client's platform: the active content filter for HTML from other users. */
package com.ibm.collaboration.realtime.ui.util;

import java.util.regex.Pattern;

/**
 * Removes what could run in the transcript: script, style, frame, object, form and similar
 * elements, event handler attributes, and script URLs in attributes. Other markup is kept.
 */
public class ACFUtils {

	private static final Pattern ELEMENTS_WITH_CONTENT = Pattern.compile(
			"<(script|style|iframe|frameset|object|applet|noscript|xml)\\b.*?</\\1\\s*>", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern ACTIVE_TAGS = Pattern.compile(
			"</?(script|style|iframe|frame|frameset|object|embed|applet|form|input|button|textarea|select|meta|link|base|xml|noscript)\\b[^>]*>", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE);

	private static final Pattern EVENT_ATTRIBUTES = Pattern.compile(
			"\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE);

	private static final Pattern SCRIPT_URLS = Pattern.compile(
			"(\\s(?:href|src|action|background|dynsrc|lowsrc)\\s*=\\s*[\"']?)\\s*(?:javascript|vbscript|livescript|data\\s*:\\s*text/html)[^\"'\\s>]*", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE);

	public static String filterHTML(String html) {
		if (html == null) {
			return null;
		}
		String text = ELEMENTS_WITH_CONTENT.matcher(html).replaceAll(""); //$NON-NLS-1$
		text = ACTIVE_TAGS.matcher(text).replaceAll(""); //$NON-NLS-1$
		text = EVENT_ATTRIBUTES.matcher(text).replaceAll(""); //$NON-NLS-1$
		text = SCRIPT_URLS.matcher(text).replaceAll("$1#"); //$NON-NLS-1$
		return text;
	}
}
