/* Stand-in for the chat client's platform: conversions between local file paths and file: URLs. */
package com.ibm.collaboration.realtime.util;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class FileUtils {

	private static final String FILE_PREFIX = "file:"; //$NON-NLS-1$

	/**
	 * A "file://" URL for a local path, characters left as they are (callers escape '%' themselves);
	 * a value that is already a file: URL is returned unchanged.
	 */
	public static String getLocalUrl(String path) {
		if (path == null || path.startsWith(FILE_PREFIX))
			return path;
		String p = path.replace(File.separatorChar, '/');
		if (!p.startsWith("/")) //$NON-NLS-1$
			p = "/" + p; //$NON-NLS-1$
		return "file://" + p; //$NON-NLS-1$
	}

	/** The local path of a file: URL, %-escapes decoded; any other value is returned unchanged. */
	public static String getLocalFile(String url) {
		if (url == null || !url.startsWith(FILE_PREFIX))
			return url;
		String p = url.substring(FILE_PREFIX.length());
		while (p.startsWith("//")) //$NON-NLS-1$
			p = p.substring(1);
		// "/C:/dir" on Windows
		if (p.length() > 2 && p.charAt(0) == '/' && p.charAt(2) == ':')
			p = p.substring(1);
		return new File(decode(p)).getPath();
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
