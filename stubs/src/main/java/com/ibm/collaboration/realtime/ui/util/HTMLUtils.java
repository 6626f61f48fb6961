/* Stand-in for the chat client's platform: HTML text utilities. */
package com.ibm.collaboration.realtime.ui.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLUtils {

	private HTMLUtilsAdapter adapter = new HTMLUtilsAdapter();

	public void setAdapter(HTMLUtilsAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Rewrites the value of attribute parm in every tag named tag (case-insensitive) with the
	 * adapter's processParm. Quoting of each value is kept; the rest of the HTML is unchanged.
	 */
	public String parseTagParm(String html, String tag, String parm) {
		if (html == null || html.length() == 0) {
			return html;
		}
		Pattern pattern = Pattern.compile("(<" + Pattern.quote(tag) + "\\b[^>]*?\\s" + Pattern.quote(parm) //$NON-NLS-1$ //$NON-NLS-2$
				+ "\\s*=\\s*)(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
		Matcher matcher = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String quote;
			String value;
			if (matcher.group(2) != null) {
				quote = "\""; //$NON-NLS-1$
				value = matcher.group(2);
			} else if (matcher.group(3) != null) {
				quote = "'"; //$NON-NLS-1$
				value = matcher.group(3);
			} else {
				quote = ""; //$NON-NLS-1$
				value = matcher.group(4);
			}
			String processed = adapter.processParm(value);
			matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(1) + quote + processed + quote));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Undoes the escaping of a URL taken from HTML: "&amp;" becomes "&" and %XX sequences are
	 * decoded as UTF-8. A '+' is kept as it is.
	 */
	public static String urlDecodeSpecial(String url) {
		if (url == null) {
			return null;
		}
		String s = url.replace("&amp;", "&"); //$NON-NLS-1$ //$NON-NLS-2$
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 3;
				continue;
			}
			if (bytes.size() > 0) {
				out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				bytes.reset();
			}
			out.append(c);
			i++;
		}
		if (bytes.size() > 0) {
			out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		}
		return out.toString();
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}
}
