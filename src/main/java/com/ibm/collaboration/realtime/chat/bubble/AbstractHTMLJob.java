package com.ibm.collaboration.realtime.chat.bubble;

import com.ibm.collaboration.realtime.annotate.LinkifyAnnotationProvider;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ShowHideEmoticonsJob;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatTranscriptMessage;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.ui.util.ACFUtils;
import com.ibm.collaboration.realtime.util.DataMessage;
import com.ibm.collaboration.realtime.util.FileUtils;
import com.ibm.collaboration.realtime.util.LogUtils;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.collaboration.realtime.util.Tested;
import com.ibm.icu.text.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

public abstract class AbstractHTMLJob extends Job {

	/* ---------------------------------------------------------- Constants --------------------------------------------------------- */

	public static final Logger logger = Logger.getLogger(AbstractHTMLJob.class.getName());

	/** Preference keys */
	public static final String ALLOWED_TAGS = "allowedTags"; //$NON-NLS-1$
	public static final String DISALLOWED_TAGS = "disallowedTags"; //$NON-NLS-1$
	public static final String USEACTIVECONTENTFILTER = "useActiveContentFilter"; //$NON-NLS-1$

	final static Pattern tagPattern = Pattern.compile("(?i)<([A-Z][A-Z0-9]*)[^>]*>"); //$NON-NLS-1$

	public final static HashMap<String, String[]> allowedTags = new HashMap<String, String[]>();
	public final static ArrayList<String> disallowedTags = new ArrayList<String>();

	/* Links */
	public static final String FILE_PROTOCOL_PREFIX = "file:"; //$NON-NLS-1$
	public static final String HTTP_PROTOCOL_PREFIX = "http:"; //$NON-NLS-1$
	public static final String HTTPS_PROTOCOL_PREFIX = "https:"; //$NON-NLS-1$
	/* Code injection */
	public static final String HTTP_INJECTION_PREFIX = "http"; //$NON-NLS-1$
	public static final String HTTPS_INJECTION_PREFIX = "https"; //$NON-NLS-1$
	public static final String STR_LOCALHOST = "localhost"; //$NON-NLS-1$

	// Font family style, removed on Mac
	public static final String FONT_FAMILY = "font-family:"; //$NON-NLS-1$

	public static final String IMG_TAG = "img"; //$NON-NLS-1$
	public static final String IMAGE_TAG = "image"; //$NON-NLS-1$
	/* ----------------------------------------------------------- Fields ----------------------------------------------------------- */

	protected static Pattern br = Pattern.compile("<br>"); //$NON-NLS-1$

	protected static Pattern BR = Pattern.compile("<BR>"); //$NON-NLS-1$

	protected static Pattern tags = Pattern.compile("<[^>]*>"); //$NON-NLS-1$

	public static Pattern img = Pattern.compile("<img(?:[^>]*)alt=[\"\'](.*?)[\"\'](?:[^>]*)/>", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	public static Pattern url = Pattern
			.compile("<a(?:[^<>]*)href=[\"\'](.*?)[\"\'](?:[^<>]*)>", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	protected static Pattern lt = Pattern.compile("&lt;"); //$NON-NLS-1$

	protected static Pattern gt = Pattern.compile("&gt;"); //$NON-NLS-1$

	protected static Pattern apos = Pattern.compile("&apos;"); //$NON-NLS-1$

	protected static Pattern quot = Pattern.compile("&quot;"); //$NON-NLS-1$

	protected static Pattern amp = Pattern.compile("&amp;"); //$NON-NLS-1$

	protected static Pattern nbsp = Pattern.compile("&nbsp;"); //$NON-NLS-1$

	public static boolean useActiveFilter = ImChatPlugin.getDefault().getPluginPreferences()
			.getBoolean(AbstractHTMLJob.USEACTIVECONTENTFILTER);

	/* Maps regular expressions of HTML special characters to their escaped form */
	protected static Map<String, String> ESCAPABLE = new HashMap<String, String>() 
	{
		{	
			put("&(?!#?\\w*;)", "&amp;");
			put("<", "&lt;");
			put(">", "&gt;");
			put("\"", "&quot;");
			put("'", "&apos;");
		}
	};

	
	/**
	 * Indicates if this HTML Event represent a file transfer IM message. Default
	 * value is false. To be set true as required by clients.
	 */
	protected boolean isFileTransferMessage = false;

	/**
	 * Indicates if images should be loaded in lazy mode.
	 * 
	 * Defaulted to false. To be set true as required by clients
	 */
	protected boolean enableImagesLazyLoading = false;

	/**
	 * Objects loaded from Transcript file.
	 */
	protected Object[] transcriptObject = null;

	protected ArrayList<String> trustedHosts;
	protected boolean isMe = false;
	protected boolean isUser = false;
	protected boolean isGrayBackground = false;
	protected boolean isFirstMessage = true;
	protected String displayName = null;
	protected String shortened = null;
	protected String text = null;
	protected String textAnnotated = null;
	protected Date when = null;
	protected boolean isSystemMessage = false;
	protected boolean isContinuedMessage = false;
	protected boolean createHtml = false;
	protected boolean escapeText = false;
	protected DateFormat dateFormat = null;
	protected int colorIndex = -1;
	protected String transcriptDir = null;
	protected ChatTranscriptMessage transcriptMessage;
	protected Person person = null;
	protected boolean printDatestamp = false;
	protected boolean isMultiChat = false;
	protected Object message = null;
	protected boolean adjustDirection = false;
	protected String communityId = null;

	// Signature for Sent Message and Received Message
	protected String signature;

	// Sequence number for Message at Session level
	protected Long persistentSequenceNo;

	/*
	 * Indicates the message holds local mixed content.
	 */
	protected boolean isLocalMixedContent = false;
	/* ---------------------------------------------------- Static initializer ------------------------------------------------------ */

	static {

		// See if allowed tags property was defined in preferences
		String allowed = ImChatPlugin.getDefault().getPluginPreferences().getString(ALLOWED_TAGS);
		if (allowed != null && allowed.length() > 0) {
			String[] entries = allowed.split(","); //$NON-NLS-1$
			for (int i = 0; i < entries.length; i++) {
				try {
					int pos = entries[i].indexOf("|"); //$NON-NLS-1$
					String tag = null;
					String[] attribs = null;
					if (pos > -1) {
						// Break up tag|attrib;attrib;attrib
						tag = entries[i].substring(0, pos);
						attribs = entries[i].substring(pos + 1).split(";"); //$NON-NLS-1$
					} else {
						// Save plain tag with accepted attributes
						tag = entries[i];
						attribs = new String[] { "style", "class" }; //$NON-NLS-1$ //$NON-NLS-2$
					}

					if (tag != null && attribs != null)
						allowedTags.put(tag, attribs);
				} catch (Throwable t) {
					logger.log(Level.WARNING, t.getMessage(), t);
				}
			}
		}

		if (allowedTags.isEmpty()) {

			// If not defined, or if can't compile list of allowed tags from preferences, just hardcode
			allowedTags.put("span", new String[] { "style", "class" }); //$NON-NLS-1$ //$NON-NLS-2$

			allowedTags.put("br", new String[] { "style", "class" }); //$NON-NLS-1$ //$NON-NLS-2$

			allowedTags.put("ul", new String[] { "style", "class" }); //$NON-NLS-1$ //$NON-NLS-2$

			allowedTags.put("li", new String[] { "style", "class" }); //$NON-NLS-1$ //$NON-NLS-2$

			allowedTags.put("b", new String[] { "style", "class" }); //$NON-NLS-1$ //$NON-NLS-2$

			allowedTags.put("i", new String[] { "style", "class" }); //$NON-NLS-1$ //$NON-NLS-2$

			allowedTags.put("u", new String[] { "style", "class" }); //$NON-NLS-1$ //$NON-NLS-2$

			allowedTags.put("a", new String[] { "href", "onclick", "title", "style", "class" }); //$NON-NLS-1$ //$NON-NLS-2$

			allowedTags.put("img", new String[] { "src", "border", "alt", "width", "height", "keybrd", "style", //$NON-NLS-1$ //$NON-NLS-2$
					"class" });

		}

		// Not allowing any tags to embed components
		disallowedTags.add("script"); //$NON-NLS-1$
		disallowedTags.add("embed"); //$NON-NLS-1$
		disallowedTags.add("object"); //$NON-NLS-1$
		disallowedTags.add("iframe"); //$NON-NLS-1$

		// See if additional disallowed tags were defined in preferences
		String disallowed = ImChatPlugin.getDefault().getPluginPreferences().getString(DISALLOWED_TAGS);
		if (disallowed != null && disallowed.length() > 0) {
			String[] entries = disallowed.split(","); //$NON-NLS-1$
			for (int i = 0; i < entries.length; i++) {
				disallowedTags.add(entries[i]);
			}
		}
	}

	protected abstract IStatus run(IProgressMonitor monitor);

	public AbstractHTMLJob(String name, String displayName, String shortened, Object message, boolean isUser,
			Date when, DateFormat dateFormat, boolean isSystemMessage, boolean isContinuedMessage, boolean createHtml,
			boolean escapeText, boolean adjustDirection, boolean isLocalMixedContent) {
		super(name);

		this.displayName = displayName;
		this.shortened = shortened;
		this.message = message;
		this.isUser = isUser;
		this.when = when;
		this.dateFormat = dateFormat;
		this.isSystemMessage = isSystemMessage;
		this.isContinuedMessage = isContinuedMessage;
		this.createHtml = createHtml;
		this.escapeText = escapeText;
		this.adjustDirection = adjustDirection;
		this.isLocalMixedContent = isLocalMixedContent;

	}

	protected void fixupImg(StringBuffer sb, String tag, String[] allows) {

		boolean ok = false;

		// Get src attribute from tag
		String src = getAttribute(tag, "src"); //$NON-NLS-1$

		if (src != null) {

			if (src.indexOf(FILE_PROTOCOL_PREFIX) == 0) {

				try {

					// If reference to local file, create image - if it fails then image must be damaged
					File file = new File(FileUtils.getLocalFile(src));

					if (file.exists()) {

						ImageLoader loader = new ImageLoader();

						FileInputStream fis = new FileInputStream(file);

						if (loader.load(fis) != null) {
							ok = true;
						}

						fis.close();
					}

				} catch (Throwable ignore) {

					logger.log(Level.WARNING, ignore.getMessage(), ignore);

				}

			} else if (src.indexOf(HTTP_INJECTION_PREFIX) == 0) {

				try {

					URL url = new URL(src);

					// Hosts that are not trusted are not contacted, the image is not shown
					if (getTrustedHosts() != null && getTrustedHosts().contains(url.getHost().toLowerCase())) {

						// If reference to a trusted host, assume its correct
						ok = true;

					}

				} catch (Throwable ignore) {

					logger.log(Level.WARNING, ignore.getMessage(), ignore);
				}
			}

			if (ok) {

				// Fixup the img
				sb.append("<img src=\""); //$NON-NLS-1$
				sb.append(src);
				sb.append("\""); //$NON-NLS-1$

				if (allows != null) {
					for (int i = 0; i < allows.length; i++) {
						String attrib = allowAttribute(tag, allows[i]);
						if (attrib != null && "src".compareTo(allows[i].toLowerCase()) != 0) { //$NON-NLS-1$
							sb.append(" "); //$NON-NLS-1$
							sb.append(attrib);
						}
					}
				}

				// Close the tag
				sb.append(" />"); //$NON-NLS-1$
			}
		}

	}

	protected String getAttribute(String tag, String name) {

		String ltag = tag.toLowerCase();

		int pos = ltag.indexOf(name + "=\""); //$NON-NLS-1$
		if (pos > -1) {
			try {
				return tag.substring(pos + (name + "=\"").length(), //$NON-NLS-1$
						ltag.indexOf("\"", pos + (name + "=\"").length() + 1)); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (StringIndexOutOfBoundsException e) {
				return null;
			}
		}

		pos = tag.indexOf(name + "='"); //$NON-NLS-1$
		if (pos > -1) {
			try {
				return tag.substring(pos + (name + "='").length(), ltag.indexOf("'", pos + (name + "='").length() + 1)); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (StringIndexOutOfBoundsException e) {
				return null;
			}
		}

		return null;
	}

	protected String allowAttribute(String tag, String name) {
		int pos = tag.indexOf(name + "=\""); //$NON-NLS-1$
		if (pos > -1) {
			try {
				return tag.substring(pos, tag.indexOf("\"", pos + (name + "=\"").length()) + 1); //$NON-NLS-1$
			} catch (StringIndexOutOfBoundsException e) {
				return null;
			}
		}

		pos = tag.indexOf(name + "='"); //$NON-NLS-1$
		if (pos > -1) {
			try {
				return tag.substring(pos, tag.indexOf("'", pos + (name + "='").length() + 1) + 1); //$NON-NLS-1$
			} catch (StringIndexOutOfBoundsException e) {
				return null;
			}
		}

		return null;
	}

	protected boolean isFileProtocol(String link) {

		try {

			if (!link.startsWith(FILE_PROTOCOL_PREFIX)) {
				return false;
			}

			int prefix = FILE_PROTOCOL_PREFIX.length();

			boolean r1 = true;

			if (link.length() <= prefix + 5) {
				return false;
			}

			// The protocol must be followed by two slashes
			for (int i = prefix; i < prefix + 2; i++) {
				if (!isSlash(link.charAt(i))) {
					r1 = false;
				}
			}

			if (!r1) {
				return false;
			}

			if (link.charAt(prefix + 2) == 'l') {
				if (!link.substring(prefix + 2).startsWith(STR_LOCALHOST)) {
					return false;
				}
				// is localhost
				for (int i = prefix + 2 + STR_LOCALHOST.length(); i < prefix + 5 + STR_LOCALHOST.length(); i++) {
					if (!isSlash(link.charAt(i))) {
						r1 = false;
					}
				}
				return r1;
			}

			for (int i = prefix + 2; i < prefix + 5; i++) {
				if (!isSlash(link.charAt(i))) {
					r1 = false;
				}
			}
			return r1;

		} catch (Exception e) {
			return false;
		}

	}

	protected boolean isSlash(char ch) {
		if (ch == '/' || ch == '\\') {
			return true;
		}
		return false;
	}

	protected boolean isHttpProtocol(String link) {
		if (link.startsWith(HTTP_PROTOCOL_PREFIX) || link.startsWith(HTTPS_PROTOCOL_PREFIX)) {
			return true;
		}
		return false;
	}

	protected boolean isHttpInjection(String src) {
		if (src.startsWith(HTTP_INJECTION_PREFIX) || src.startsWith(HTTPS_INJECTION_PREFIX)) {
			return true;
		}
		return false;
	}

	/**
	 * Remove file protocol and http access.
	 */
	protected String removeBadAttrib(String text) {

		// Get list of all tags
		Matcher matcher = tagPattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		int index = 0;
		while (matcher.find()) {

			int pos = matcher.start();

			if (pos < index) {
				// This appears to be a tag contained within a tag, disregard
				continue;
			}

			if (pos > index) {
				sb.append(text.substring(index, pos));
			}

			// Get the tag and the tag name
			String tag = matcher.group();
			String lower = matcher.group(1).toLowerCase();

			if (isImageTag(lower)) { // img/image tags

				// Get the src attribute from the tag
				String src = getAttribute(tag, "src"); //$NON-NLS-1$

				if (src != null) {

					src = src.trim().toLowerCase(); // Cleanup leading or trailing blanks

					if (logger.isLoggable(Level.FINE))
						logger.log(Level.FINE, "trusted host contents are " + getTrustedHosts()); //$NON-NLS-1$
					if (logger.isLoggable(Level.FINE))
						logger.log(Level.FINE, "source server is " + src); //$NON-NLS-1$

					if (isFileProtocol(src) || src.endsWith(".html")) { //$NON-NLS-1$

						// For file access, check if access to network images is allowed
						if (!ImChatPlugin.getDefault().getPrefAsBoolean("allowAccessNetworkImg")) //$NON-NLS-1$
							tag = removeAllTags(tag, lower);
					} else if (isHttpProtocol(src)) { // http:

						// Exclude references to other servers
						boolean trusted = false;
						try {

							URL url = new URL(src);
							if (getTrustedHosts() != null && getTrustedHosts().contains(url.getHost().toLowerCase())) {
								trusted = true;
							}
						} catch (MalformedURLException e1) {
							logger.log(Level.WARNING, e1.getMessage(), e1);
						} finally {
							if (!trusted) {
								tag = removeAllTags(tag, lower);
							}
						}
					} else if (isHttpInjection(src)) {

						// Source src is neither file nor http, but some improper form of protocol
						tag = removeAllTags(tag, lower);
					} // src begins with http
				} // src not null
			} else if ("input".compareTo(lower) == 0) { //$NON-NLS-1$ // for input tags

				// Get the src attribute from the tag
				String src = getAttribute(tag, "src"); //$NON-NLS-1$

				if (src != null) {
					src = src.trim(); // Cleanup leading or trailing blanks
					if (src.length() > 0)
						tag = removeAllTags(tag, "input"); //$NON-NLS-1$
				} // src not null

			} else if ("form".compareTo(lower) == 0) { //$NON-NLS-1$ // for form tags

				// Get the action attribute from the tag
				String action = getAttribute(tag, "action"); //$NON-NLS-1$

				if (action != null) {
					action = action.trim(); // Cleanup leading or trailing blanks
					if (action.length() > 0)
						tag = removeAllTags(tag, "form"); //$NON-NLS-1$
				} // action not null

			} else { // The rest of the tags

				// Get the style attribute from the tag
				String style = getAttribute(tag, "style"); //$NON-NLS-1$

				if (style != null) {

					style = style.trim().toLowerCase(); // Cleanup leading or trailing blanks

					if (style.contains(FILE_PROTOCOL_PREFIX) || style.contains(HTTP_PROTOCOL_PREFIX) || style.contains(HTTPS_PROTOCOL_PREFIX)) {

						// if URL is present within style, the tag is escaped
						tag = removeAllTags(tag, lower);
					}
				}
			} // If its a known tag

			sb.append(tag);

			index = matcher.end();

		}

		sb.append(text.substring(index));
		if (!text.equals(sb.toString()) && LogUtils.logChatMessagesIn()) {
			LogUtils.LOGGER_CHAT_MSG_IN.log(Level.FINEST, LogMessages.encodeReceiveHarmfulTag,
					new String[] { text, sb.toString() });
		}
		return sb.toString();
	}

	/**
	 * Validate if tag is a reference to an image.
	 */
	@Tested
	protected boolean isImageTag(String lower) {
		if (IMG_TAG.compareTo(lower) == 0 || IMAGE_TAG.compareTo(lower) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Escape rogue tags in text.
	 */
	protected String removeAllTags(String text, String tag) {

		text = text.replaceAll("(?i)<" + tag, "&lt;" + tag); //$NON-NLS-1$ //$NON-NLS-2$
		text = text.replaceAll("(?i)</" + tag, "&lt;/" + tag); //$NON-NLS-1$ //$NON-NLS-2$

		return text;
	}

	/**
	 * Removes HTML tags from given text that are not deemed as safe.
	 */
	protected String removeBad(String text) {

		try {

			// Get list of all tags
			Matcher matcher = tagPattern.matcher(text);
			StringBuffer sb = new StringBuffer();
			int index = 0;

			// Loop over each tag
			while (matcher.find()) {

				int pos = matcher.start();

				if (pos < index) {
					// This appears to be a tag contained within a tag, disregard
					continue;
				}

				if (pos > index) {
					sb.append(text.substring(index, pos));
				}

				// Get the tag and the tag name
				String tag = matcher.group();
				String orig = matcher.group(1);
				String lower = orig.toLowerCase();

				// If the tag is a known tag, then check attributes
				String[] allows = allowedTags.get(lower);
				if (allows != null) {

					String reduced = tag.substring(0, tag.indexOf(">")); //$NON-NLS-1$

					// Handle <img> tag on a case by case basis
					if ("img".compareTo(lower) == 0) { //$NON-NLS-1$
						fixupImg(sb, reduced, allows);
					} else if ("br".compareTo(lower) == 0) { //$NON-NLS-1$
						sb.append("<br />"); //$NON-NLS-1$
					} else {

						sb.append("<"); //$NON-NLS-1$
						sb.append(lower);

						String title = null;
						String href = null;
						String onclick = null;

						if ("a".compareTo(lower) == 0) { //$NON-NLS-1$

							String titleAttrib = getAttribute(reduced, "title"); //$NON-NLS-1$

							href = getAttribute(reduced, "href"); //$NON-NLS-1$
							onclick = getAttribute(reduced, "onclick"); //$NON-NLS-1$
							if (titleAttrib == null) {
								title = href;
							}
						}

						for (int i = 0; i < allows.length; i++) {

							String attrib = allowAttribute(reduced, allows[i]);

							if (attrib == null) {

								continue;
							}

							if ("href".compareTo(allows[i]) == 0 && href != null) { //$NON-NLS-1$

								String lowerHref = href.replaceAll("[\\x00-\\x20]", "").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
								if (!lowerHref.startsWith("javascript") && !lowerHref.matches("[^:/?#]*&.*")) { //$NON-NLS-1$ //$NON-NLS-2$

									sb.append(" "); //$NON-NLS-1$
									sb.append(attrib);
								}
							} else if ("onclick".compareTo(allows[i]) == 0 && onclick != null) { //$NON-NLS-1$

								// A handler is script whatever it begins with, so a sender's onclick is not kept
							} else {

								sb.append(" "); //$NON-NLS-1$
								sb.append(attrib);
							}
						}

						if (title != null) {
							sb.append(" title=\""); //$NON-NLS-1$
							sb.append(title);
							sb.append("\""); //$NON-NLS-1$
						}

						sb.append(">"); //$NON-NLS-1$
					}

					// Set scan pointer and continue on to next tag
					index = matcher.end();
					continue;

				}

				// Find the end tag
				String endTag = "</" + orig + ">"; //$NON-NLS-1$ //$NON-NLS-2$
				String remain = text.substring(pos);
				int end = remain.indexOf(endTag);
				if (end > -1) {
					index = pos + end + endTag.length();
				} else {
					// If no end tag then just strip out the bad tag
					index = matcher.end();
				}
			}

			sb.append(text.substring(index));

			return sb.toString();

		} catch (Exception ex) {

			logger.log(Level.WARNING, ex.getMessage(), ex);

		}

		return text;
	}

	/**
	 * Translates HTML text into a simple form using embedded newlines.
	 */
	public static String deHTMLize(String source) {

		String dest = br.matcher(source).replaceAll("\r\n"); //$NON-NLS-1$

		dest = BR.matcher(dest).replaceAll("\r\n"); //$NON-NLS-1$

		Matcher match = img.matcher(dest);

		String alt = null;

		while (match.find()) {
			if (match.groupCount() == 1) {
				alt = match.group(1);
				dest = dest.replace(match.group(), alt);
			}
		}

		match = url.matcher(dest);

		String anchor = null;

		while (match.find()) {
			if (match.groupCount() == 1) {
				anchor = match.group(1);
				dest = dest.replace(match.group(), anchor + " "); //$NON-NLS-1$
			}
		}

		dest = tags.matcher(dest).replaceAll(""); //$NON-NLS-1$

		// Note -- need to do these last, otherwise yield false positives
		dest = lt.matcher(dest).replaceAll("<"); //$NON-NLS-1$

		dest = gt.matcher(dest).replaceAll(">"); //$NON-NLS-1$

		dest = apos.matcher(dest).replaceAll("'"); //$NON-NLS-1$

		dest = quot.matcher(dest).replaceAll("\""); //$NON-NLS-1$

		dest = amp.matcher(dest).replaceAll("&"); //$NON-NLS-1$

		dest = nbsp.matcher(dest).replaceAll(" "); //$NON-NLS-1$
		
		dest = dest.replaceAll("&#160;", ""); //$NON-NLS-1$

		return dest;

	}

	/**
	 * Escapes following characters <>"'& to HTML safe mode
	 */

	public static String escapeText(String source) {

		final String[] dest = {source};

		ESCAPABLE.entrySet().stream()
		.forEach(entry->dest[0] = dest[0].replaceAll(entry.getKey(),entry.getValue()));

		return dest[0];

	}

	protected String createHTML(String text) {

		Pattern pattern = LinkifyAnnotationProvider.getLinkPattern();

		if (pattern != null) {

			Matcher matcher = pattern.matcher(text);

			try {
				int index = 0;
				StringBuffer sb = new StringBuffer();

				while (matcher.find()) { // Try to locate possible link matches within text

					String link = matcher.group();

					// Add whatever comes in front
					String located = text.substring(index, matcher.start());

					int anchorPos = located.lastIndexOf("<a "); //$NON-NLS-1$

					if (anchorPos != -1) {

						// Link is part of an existing anchor, escape it up to the closing quote
						int offset = -1;

						sb.append(located);

						if (located.endsWith("\"")) { //$NON-NLS-1$
							offset = link.indexOf("\""); //$NON-NLS-1$
						} else if (located.endsWith("'")) { //$NON-NLS-1$
							offset = link.indexOf("'"); //$NON-NLS-1$
						}

						if (offset != -1) {
							sb.append(link.substring(0, offset).replaceAll("<", "&lt;").replaceAll(">", "&gt;")); //$NON-NLS-1$ //$NON-NLS-2$
							sb.append(link.substring(offset));

						}else{
							sb.append(link);
						}
						index = matcher.end();	
					}

					if (anchorPos == -1) {
						// Text after an escaped anchor is copied unchanged later on
						anchorPos = located.lastIndexOf("&lt;a "); //$NON-NLS-1$
					}

					if (anchorPos == -1 && matcher.start() - 1 >= 0
							&& (text.charAt(matcher.start() - 1) == '\'' || text.charAt(matcher.start() - 1) == '"')) {

						// Link preceded by a quote, escape it up to the closing quote
						anchorPos = 0;

						int quote = link.indexOf("\""); //$NON-NLS-1$
						if (quote == -1) {
							quote = link.indexOf("'"); //$NON-NLS-1$
						}
						if (quote == -1) {
							quote = link.length();
						}

						String subStr = link.substring(0, quote);

						sb.append(located);

						if (subStr != null) 
						{
							sb.append(subStr.replaceAll("<", "&lt;").replaceAll(">", "&gt;")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
						}

						filterAfterQuoteStr(link.substring(quote), sb);

						// Set the scan pointer
						index = matcher.end();
					}

					if (anchorPos == -1) {

						sb.append(located);

						// Add the link
						int offset = link.indexOf("</span>"); //$NON-NLS-1$
						if (offset > -1) {

							// Make sure this isn't a link (either yes or no, just override to keep it simple)
							if (link.indexOf("</a>") > -1) { //$NON-NLS-1$
								index = matcher.start();
								continue;
							}
							int len = link.length();
							link = link.substring(0, offset);
							index = matcher.end() - (len - offset);

						} else if ((offset = link.indexOf("&lt;")) > -1) {	//$NON-NLS-1$

							int len = link.length();
							link = link.substring(0, offset);
							index = matcher.end() - (len - offset);

						} else {
							//check left side if it has a ( and right side ) make it not part of link
							if (matcher.start() > 0 && text.charAt(matcher.start() - 1) == '(' 
									&& link.charAt(link.length()-1) == ')') {
								link = link.substring(0, link.length()-1);
								index = matcher.end() - 1;

							} else{
								index = matcher.end();
							}
							if ("_http://".equals(located)) { //$NON-NLS-1$
								sb.append(link);
								index = matcher.end();
								continue;
							}
						}

						if (!LinkifyAnnotationProvider.getProtocolPattern().matcher(link).matches()) {

							String href = "http://" + link.trim(); //$NON-NLS-1$
							sb.append(NLS.bind(Messages.linkHtml, new String[] { href, link }));
							continue;
						}

						sb.append(NLS.bind(Messages.linkHtml, new String[] { link, link }));
					}

				}

				sb.append(text.substring(index));

				text = sb.toString();

			} catch (Throwable t) {
				logger.log(Level.WARNING, t.getMessage(), t);
			}

		}

		text = text.replaceAll("\r\n", "<br />").replaceAll("\n", "<br />") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.replaceAll("\r", "<br />").replaceAll("\t", "&#x0009;"); //$NON-NLS-1$ //$NON-NLS-2$

		if (useActiveFilter) {

			text = ACFUtils.filterHTML(text);

		} else {

			text = removeBad(text);

		}

		// Process disallowed tags
		for (int i = 0; i < disallowedTags.size(); i++) {

			text = removeAllTags(text, disallowedTags.get(i));

		}

		// Strip the formatting of other users' messages when own font is to be used
		if (!isUsr() && ImChatPlugin.getDefault().getPrefAsBoolean("usemyfont")) { //$NON-NLS-1$
			if (text.indexOf("<span") > -1) { //$NON-NLS-1$
				text = text.replaceAll("<span[^>]*>", "") //$NON-NLS-1$ //$NON-NLS-2$
						.replaceAll("</span>", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (text.indexOf("<b>") > -1) { //$NON-NLS-1$
				text = text.replaceAll("<b>", "") //$NON-NLS-1$ //$NON-NLS-2$
					.replaceAll("</b>", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (text.indexOf("<i>") > -1) { //$NON-NLS-1$
				text = text.replaceAll("<i>", "") //$NON-NLS-1$ //$NON-NLS-2$
						.replaceAll("</i>", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (text.indexOf("<u>") > -1) { //$NON-NLS-1$
				text = text.replaceAll("<u>", "") //$NON-NLS-1$ //$NON-NLS-2$
						.replaceAll("</u>", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		// Use preference setting to shutdown all emoticons processing
		text = ShowHideEmoticonsJob.processText(text, !ImChatPlugin.getDefault().getPrefAsBoolean("showemoticons")); //$NON-NLS-1$

		// Not all tags/attrib are safe, so filter them out.
		text = removeBadAttrib(text);

		if (isEnableImagesLazyLoading()) {
			text = enableLazyLoadImages(text);
		}

		return text;
	}

	/**
	* Modify HTML to enable Lazy Loading for images.
	* 
	* @param text the HTML for which to enable images lazy loading.
	* @return the HTML with lazy loading for images enabled.
	*/
	protected String enableLazyLoadImages(String text) {

		Matcher m = tagPattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		int index = 0;
		while (m.find()) {
			int start = m.start();
			if (start < index) {
				// This appears to be a tag contained within a tag, disregard
				continue;
			}

			if (start > index) {
				sb.append(text.substring(index, start));
			}

			String tag = m.group();
			String temp = m.group(1).toLowerCase();

			if (isImageTag(temp)) {
				String srcData = getAttribute(tag, "src_data"); //$NON-NLS-1$

				if (srcData == null) {
					// Get the src attribute from the IMG tag
					String src = getAttribute(tag, "src"); //$NON-NLS-1$

					ImageData imageData = loadImageData(src);
					if (imageData != null) {
						tag = tag.substring(0, tag.length() - (tag.endsWith("/>") ? 2 : 1)) + " src_data=\"" + src + "\" />"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
			}
			sb.append(tag);
			index = m.end();
		}
		sb.append(text.substring(index));
		return sb.toString();
	}

	
	/**
	* Load the image data from an absolute or local file URL specified by src.
	*
	* @param src specifies the file URL from which to load the image data.
	* @return the image data.
	*/
	protected ImageData loadImageData(String src) {
		ImageData imageData = null;
		try {
			String fileName = FileUtils.getLocalFile(src);
			imageData = new ImageData(fileName);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to load image data for " + src, e); //$NON-NLS-1$
		}

		return imageData;
	}

	
	
	@Tested
	protected void filterAfterQuoteStr(String tempStr, StringBuffer stringBuffer ) {

		int tagIndex = tempStr.indexOf(">"); //$NON-NLS-1$
		if (tagIndex > -1) {	
			stringBuffer.append(tempStr.substring(0, tagIndex + 1)); 

			String str = tempStr
					.substring(tagIndex + 1); 

			int startTagIndex = str.indexOf("</"); //$NON-NLS-1$

			if (startTagIndex > 0) {
			
				// Escape the text up to the closing tag

				stringBuffer.append(str
						.substring(0, startTagIndex)
						.replaceAll("<", "&lt;") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						.replaceAll(">", "&gt;"));  //$NON-NLS-1$//$NON-NLS-2$
				stringBuffer.append(str
						.substring(startTagIndex));
			} else {
				stringBuffer.append(str);

			}
		} else {
			stringBuffer.append(tempStr);
		} 
	}
	/**
	 * Get img extension from imgTag.
	 */
	protected String getImgExtension(String imgTag) {

		try {
			Matcher m = ShowHideEmoticonsJob.imgPattern.matcher(imgTag);
			if (m.find()) {
				String img = m.group();
				String src = "src=\""; //$NON-NLS-1$
				int startIndex = img.indexOf(src);
				if (startIndex > -1) {
					startIndex += src.length();
					String fileName = img.substring(startIndex, img.indexOf("\"", startIndex)); //$NON-NLS-1$
					int index = fileName.lastIndexOf("."); //$NON-NLS-1$
					if (index > -1) {
						String fileType = fileName.substring(index);
						if (fileType.length() > 4) {
							return null;
						}
						return fileType;
					}
				}
			}
			// check "IMAGE [name.ext]"
			if (imgTag.indexOf("IMAGE [") != 0) { //$NON-NLS-1$
				return null;
			}
			int index = imgTag.lastIndexOf("."); //$NON-NLS-1$
			if (index > -1) {
				String fileType = imgTag.substring(index, imgTag.indexOf("]", index)); //$NON-NLS-1$
				return fileType;
			}

		} catch (Throwable t) {
			// Malformed tag, no extension
		}

		return null;
	}

	/**
	 * Get img name from imgTag.
	 */
	protected String getImgName(String imgTag) {

		try {
			Matcher m = ShowHideEmoticonsJob.imgPattern.matcher(imgTag);
			if (m.find()) {

				String img = m.group();

				String src = "src=\""; //$NON-NLS-1$
				int startIndex = img.indexOf(src);
				if (startIndex > -1) {
					startIndex += src.length();
					String fileName = img.substring(startIndex, img.indexOf("\"", startIndex)); //$NON-NLS-1$
					startIndex = fileName.lastIndexOf("/"); //$NON-NLS-1$
					if (startIndex > -1) {
						String name = fileName.substring(startIndex + 1);
						return name;
					}
				}
			}

		} catch (Throwable t) {
			// Malformed tag, no name
		}

		return null;
	}

	
	
	/**
	 * Get the keyboard caption stored in the keybrd attribute of the img tag.
	 */
	protected String getImgKeybrd (String imgTag) { 
		
		try {
			Matcher m = ShowHideEmoticonsJob.imgPattern.matcher(imgTag);
			if (m.find()) { 
				
				String img = m.group();

				String key = "keybrd=\"";  //$NON-NLS-1$
				int equalsIndex = img.indexOf(key);
				if (equalsIndex > -1) {
					equalsIndex += key.length();
					String keybrd = img.substring(equalsIndex, img.indexOf("\"", equalsIndex)); //$NON-NLS-1$
					return keybrd;
				}
			}
			
		} catch (Throwable t) {
			// Malformed tag, no caption
		}
		
		return null;
	}

	/**
	 * Replace the src="'...'" tag with file name passed as input. Covers using
	 * src_data for lazy loading case.
	 */
	protected String replaceImgSrc(String html, String fileName) {

		String newhtml = replaceImgSrc(html, fileName, "src=\""); //$NON-NLS-1$
		if (newhtml != null && newhtml.contains("src_data=\"")) { //$NON-NLS-1$
			newhtml = replaceImgSrc(newhtml, fileName, "src_data=\""); //$NON-NLS-1$
		}
		return newhtml;
	}

	/**
	 * Replace the src="'...'" tag with file name passed as input for heading passed
	 * tag name.
	 */
	protected String replaceImgSrc(String html, String fileName, String heading) {
		Matcher m = ShowHideEmoticonsJob.imgPattern.matcher(html);
		StringBuffer sb = new StringBuffer();
		try {
			int index = 0;
			boolean check = false;
			while (m.find()) {
				check = true;
				String tempStr = m.group();
				sb.append(html.substring(index, m.start()));
				int start = tempStr.indexOf(heading);
				int end = -1;
				if (start > -1) {
					start += heading.length();
					end = tempStr.indexOf("\"", start); //$NON-NLS-1$
					sb.append(tempStr.substring(0, start));
					sb.append(fileName);
					sb.append(tempStr.substring(end));
				}
				index = m.end();
			}
			if (check) {
				sb.append(html.substring(index));
				String html1 = sb.toString();
				return html1;
			}
		} catch (Exception e) {
			if (logger.isLoggable(Level.WARNING)) {

				logger.log(Level.WARNING, e.getMessage(), e);
			}
		}

		return null;
	}

	/* ------------------------------------------------------ Getters and setters --------------------------------------------------- */

	public void setIsFileTransferMessage(boolean isFileTransferMessage) {
		this.isFileTransferMessage = isFileTransferMessage;
	}

	public boolean isFileTransferMessage() {
		return isFileTransferMessage;
	}

	public void setImagesLazyLoadingEnabled(boolean enableImagesLazyLoading) {
		this.enableImagesLazyLoading = enableImagesLazyLoading;
	}

	public boolean isEnableImagesLazyLoading() {
		return enableImagesLazyLoading;
	}

	public Object[] getTranscriptObject() {
		return transcriptObject;
	}

	public void isUsr(boolean isUser) {
		this.isUser = isUser;
	}

	public boolean isUsr() {
		return isUser;
	}

	public void setIsMe(boolean isMe) {
		this.isMe = isMe;
	}

	public boolean isMe() {
		return isMe;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getTextAnnotated() {
		return textAnnotated;
	}

	public Date getWhen() {
		return when;
	}

	public boolean isSystemMessage() {
		return isSystemMessage;
	}

	public boolean isContinuedMessage() {
		return isContinuedMessage;
	}

	public boolean isCreateHTML() {
		return createHtml;
	}

	public boolean isEscapeText() {
		return escapeText;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	public DateFormat getDateFormat() {
		return dateFormat;
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}

	public int getColorIndex() {
		return colorIndex;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public Person getPerson() {
		return person;
	}

	public void setIsMultiChat(boolean isMultiChat) {
		this.isMultiChat = isMultiChat;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public ChatTranscriptMessage getTranscriptMessage() {
		return transcriptMessage;
	}

	public void setShortenedName(String shortened) {
		this.shortened = shortened;
	}

	public String getShortened() {
		return shortened;
	}

	public void setTranscriptDir(String transcriptDir) {
		this.transcriptDir = transcriptDir;
	}

	public String getTranscriptDir() {
		return transcriptDir;
	}

	public void setGrayBackground(boolean isGrayBackground) {
		this.isGrayBackground = isGrayBackground;
	}

	public boolean isGrayBackground() {
		return isGrayBackground;
	}

	public void setPrintDatestamp(boolean printDatestamp) {
		this.printDatestamp = printDatestamp;
	}

	public boolean isPrintDatestamp() {
		return printDatestamp;
	}

	public void setIsFirstMessage(boolean isFirstMessage) {
		this.isFirstMessage = isFirstMessage;
	}

	public boolean isFirstMessage() {
		return isFirstMessage;
	}

	public void addTrustedHost(String host) {
		if (trustedHosts == null) {
			trustedHosts = new ArrayList<String>();
		}
		if (host != null && host.length() > 0) {
			trustedHosts.add(host.toLowerCase());
		}
	}

	public ArrayList<String> getTrustedHosts() {
		return trustedHosts;
	}

	/**
	 * Update passed Object for HTML content type.
	 * 
	 * @return 0 when the text was set, 4 when there was no content
	 */
	protected int createHtmlInitialContent(Object objectForUse, boolean keepFontFamily) { 

		String text = null;

		if (objectForUse == null) {
			return 4;
		}

		if (objectForUse instanceof ArrayList) {
			StringBuffer sb = new StringBuffer();
			ArrayList list = (ArrayList) objectForUse;
			boolean dataMessageFound = false;
			for (int i = 0; i < list.size(); i++) {
				Object obj = list.get(i);
				if (obj instanceof DataMessage) {
					dataMessageFound = true;
					DataMessage dm = (DataMessage) obj;

					// Generate a transcript file name for image bytes that have none
					if (dm.filename == null && dm.bytes != null && "image".equals(dm.msgSubtype) //$NON-NLS-1$
							&& getTranscriptDir() != null) {
						StringBuffer sb1 = new StringBuffer();

						sb1.append(getTranscriptDir());

						String fileType = null;

						// Take the image file type from the preceding tag
						if (i >= 0) 
						{
							Object o = null;									

							if (i - 1 < list.size() && i - 1 >= 0) 
							{
								o = list.get(i - 1); 
							}	
							if (o instanceof String) 
							{					

								fileType = getImgExtension((String) o); 
							}
						}
						sb1.append("IMAGE"); //$NON-NLS-1$
						sb1.append(MessageProcessor.generateUniqueID()); 

						if (fileType != null) {
							sb1.append(fileType); // image file type including "."
						}

						dm.filename = sb1.toString(); 
					}

					if (dm.filename != null) {

						try {

							FileOutputStream fos = new FileOutputStream(new File(dm.filename));

							fos.write(dm.bytes);

							fos.close();

							if (i >= 0) {
								Object impObj = null;
								if (i - 1 < list.size() && i - 1 >= 0) {
									impObj = list.get(i - 1);
								}
								if (impObj instanceof String || i == 0) {
									String file = FileUtils.getLocalUrl(dm.filename.replaceAll("[%]", "cas42")).replaceAll("cas42", "%25"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
									String newhtml = null;
									if (impObj != null) {
										newhtml = replaceImgSrc((String) impObj, file);
									}
									if (newhtml == null) {								
										
										String imageText = (String) impObj; 

										// Format: IMAGE [keybrd]
										if (imageText != null && imageText.indexOf("IMAGE [") == 0 //$NON-NLS-1$
												&& imageText.charAt(imageText.length() - 1) == ']') { 
											String keybrd = imageText.substring("IMAGE [".length(), imageText.length() - 1); //$NON-NLS-1$

											StringBuffer imgTag = new StringBuffer();
											imgTag.append("<img src=\""); //$NON-NLS-1$
											imgTag.append(file);
											imgTag.append("\" alt=\""); //$NON-NLS-1$
											imgTag.append(keybrd);
											imgTag.append("\" title=\""); //$NON-NLS-1$
											imgTag.append(keybrd);
											imgTag.append("\" keybrd=\""); //$NON-NLS-1$
											imgTag.append(keybrd);
											imgTag.append("\" />"); //$NON-NLS-1$
											list.set(i - 1, imgTag.toString());
										} else {
											list.set(i, "<img src=\"" + file + "\" />"); //$NON-NLS-1$ //$NON-NLS-2$
										}

										// An HTML img message two positions before gets the file as its source
										if (i-2<list.size() && i-2 >= 0) {
											Object prevObj = list.get(i-2);								
											if (prevObj instanceof DataMessage) {

												DataMessage prevDm = (DataMessage) prevObj; 

												if ("html".equals(prevDm.msgType) && "img".equals(prevDm.msgSubtype) && (prevDm.bytes != null)) { //$NON-NLS-1$ //$NON-NLS-2$
													String prevHTML;
													try {
														prevHTML = new String(prevDm.bytes, "UTF-8"); //$NON-NLS-1$
													} catch (UnsupportedEncodingException e) {
														prevHTML = new String(prevDm.bytes);
													}
													String newprevHTML = replaceImgSrc(prevHTML, file);
													if (newprevHTML	!= null) {
														list.set(i-2, newprevHTML);
														list.set(i-1, "");
													}
												}
											}
										}
									} else {
										list.set(i - 1, newhtml);

									}
								}
							}
						}

						catch (Throwable t) {

							logger.log(Level.WARNING, t.getMessage(), t);
						}
					}
				}
			}

			// Without data messages, emoticon images are taken from the palette folder
			if (!dataMessageFound) { 																				
			
				for (int i = 0; i < list.size(); i++) {

					Object obj = list.get(i);
							
					if (obj instanceof String) {

						String fileName = null;
						if (obj != null) {

							fileName = getImgName((String) obj); 
						}
						
						if (fileName != null) {

							String s = (String) obj; 

							if (s != null && s.indexOf("IMAGE [") == 0 //$NON-NLS-1$
									&& s.charAt(s.length() - 1) == ']') {
								String keybrd = s.substring("IMAGE [".length(), s.length() - 1); //$NON-NLS-1$
		
								StringBuffer sb1 = new StringBuffer();
								sb1.append("<img src=\""); //$NON-NLS-1$ 
								sb1.append(ImChatPlugin.getDefault().getDefaultPalleteFolder() + File.separator
										+ fileName);
								sb1.append("\" alt=\""); //$NON-NLS-1$
								sb1.append(keybrd);
								sb1.append("\" title=\""); //$NON-NLS-1$
								sb1.append(keybrd);
								sb1.append("\" keybrd=\""); //$NON-NLS-1$
								sb1.append(keybrd);
								sb1.append("\" />"); //$NON-NLS-1$

								list.set(i , sb1.toString());
							} else {
								String file = ImChatPlugin.getDefault().getDefaultPalleteFolder() + File.separator
										+ fileName;
								File f = new File(file);							

								if (f.exists()) {
									list.set(i, replaceImgSrc(s, "file://" + file)); //$NON-NLS-1$
								} else {
									String keybrd = getImgKeybrd(s); 
									if ( keybrd != null && !keybrd.trim().equalsIgnoreCase("") ) { //$NON-NLS-1$
										list.set(i , "IMAGE [" + keybrd + "]"); //$NON-NLS-1$ //$NON-NLS-2$
									} else {		
										list.set(i , "IMAGE [" + getImgName(s) + "]"); //$NON-NLS-1$ //$NON-NLS-2$
									}
								}
							}
						} else {
							list.set(i, obj);	
						} 
					} //if is String Object
				} //for
			} // if (!dataMessageFound)

			for (int i = 0; i < list.size(); i++) {

				Object obj = list.get(i);

				if (obj instanceof String) {

					sb.append((String) obj);
				}
			}

			text = sb.toString();

			if (text == null) {
				return 4;
			}
		} else if (objectForUse instanceof String) {

			if (((String) objectForUse).isEmpty()) {
				setText("<span style='myself'>&#160;</span>"); //$NON-NLS-1$
				return 0;
			}
			text = (String) objectForUse;

			// Remove font family on Mac
			if (OSUtils.isMac() && !keepFontFamily) {

				int familyPos = text.indexOf(FONT_FAMILY);
				if (familyPos != -1) {

					int colon = text.indexOf(";", familyPos); //$NON-NLS-1$
					if (colon != -1) {

						String family = text.substring(familyPos, colon + 1);
						family = family.trim();
						text = text.replace(family, ""); //$NON-NLS-1$
					}
				}
			}
		}

		if (isEscapeText())
		{
			text = escapeText(text);
		}

		if (isCreateHTML()) {
			text = createHTML(text);
		}
		else {

			if (text == null) {
				return 4;
			}

			text = text.replaceAll("\r\n", "<br />").replaceAll("\n", "<br />") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					.replaceAll("\r", "<br />") //$NON-NLS-1$ //$NON-NLS-2$
					.replaceAll("\t", "&#x0009;"); //$NON-NLS-1$ //$NON-NLS-2$

		}
		
		setText(text);

		return 0;
	}

	/**
	 * Update transcriptMessage with recieved HTML content.
	 */
	protected void formTranscriptMessageObject(final String displayName, final Date when, final String htmlHeader,
			final String annotated, final String text, boolean isSysMsg) {

		transcriptMessage = new ChatTranscriptMessage(displayName, when, htmlHeader);

		transcriptMessage
				.setLatestPersistentSequnceNoOfLogicalMessage(persistentSequenceNo == null ? -1 : persistentSequenceNo);

		transcriptMessage.setLatestSignatureOfLogicalMessage(signature == null ? "" : signature);
		transcriptMessage.setAnnonatedText(annotated);
		transcriptMessage.setNormalText(text);
		transcriptMessage.setIsLocalMixedContent(isLocalMixedContent);
		transcriptMessage.setIsSystemMessage(isSysMsg);
	}

	public void setSignature(String signature) {

		this.signature = signature;
	}

	public void setPersistentSequenceNoForMessage(Long sequenceNo) {

		persistentSequenceNo = sequenceNo;
	}

	@Override
	protected void canceling() {

		super.canceling();
	}

	/**
	 * Sets this job's scheduling rule.
	 *
	 * @param rule new scheduling rule associated to this job
	 */
	public void setMurexrule(ISchedulingRule rule) {
		setRule(rule);
	}

	/**
	 * Returns the communityId associated for this Job.
	 * 
	 * @return communityId
	 */
	public String getCommunityId() {
		return communityId;
	}

	/**
	 * Sets the communityId for the Job.
	 * 
	 * @param communityId
	 */
	public void setCommunityId(String communityId) {
		this.communityId = communityId;
	}

}
