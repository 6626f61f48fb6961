package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.browser.Browser;
import com.ibm.collaboration.realtime.chat.bubble.HTMLJobFactory;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatWindowHistoryUiHelper;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.policy.Policy;
import com.ibm.collaboration.realtime.policy.PolicyCache;
import com.ibm.collaboration.realtime.ui.util.HTMLUtils;
import com.ibm.collaboration.realtime.ui.util.HTMLUtilsAdapter;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.FileUtils;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.collaboration.realtime.util.PlatformUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.RGB;

/**
 * This is an utility class which contains some common functions
 * 
 */
public class ImChatWindowUtil {
    private static final Logger logger = Logger.getLogger(ImChatWindowUtil.class.getName());
    private static final String TAG_IMG = "img"; //$NON-NLS-1$
    private static final String ATTR_SRC = "src"; //$NON-NLS-1$
    private static final String ATTR_SRC_DATA = "src_data"; //$NON-NLS-1$
    //In messenger nway, the image may be broken cross messages
    private static final Pattern IMAGE_NWAY_RE = Pattern.compile("IMAGE \\[([^\\]\\[]*)](?<!(?:jpe?g|gif|png|bmp)])"); //$NON-NLS-1$
    private static final String SUFFIX_LIST = "suffix_list"; //$NON-NLS-1$
    
    public static final String PREF_CSS_FILE = "currentCss";//$NON-NLS-1$

    /* This function scans an HTML string to look for content images
     * that use the file URL scheme to identify themselves.  It checks
     * whether or not the image referred to actually exists. If not, it
     * reconstructs the image's URL.
     * This function returns the updated HTML string.
     */
    public static String updateImagesPath(String transcripts,
	    /** 		      The DIRECTORY in which the image file exists, i.e., chat content folder */
		final File imageFileFolder) {

        //parse href
		HTMLUtils htmlUtil= new HTMLUtils();
        htmlUtil.setAdapter(new HTMLUtilsAdapter() {
		    public String processParm(String parm) {		        
		        if (parm.startsWith("file://")) { // Doesn't make sense to process  anything but file: parms
		        	
		        	
		            File oldImage = new File(FileUtils.getLocalFile(parm));
		            if (oldImage.exists() == false) {				    
						if (logger.isLoggable(Level.FINEST)) {
						    logger.finest("Old image file doesn't exist: " +  //$NON-NLS-1$
						            oldImage.getAbsolutePath());
						}
			    
						// Get just the file name, then construct the new file
						// name by prepending the name of the folder where the chat history
						// file has been placed.
						File newImage = new File(imageFileFolder, oldImage.getName());
						if (newImage.exists() == true) {				    
						    if (logger.isLoggable(Level.FINEST)) {
								logger.finest("Return new image file path: " +  //$NON-NLS-1$
								        newImage.getAbsolutePath());
						    }
			        	
						    return FileUtils.getLocalUrl(newImage.getAbsolutePath());
						}
						else {
						    if (logger.isLoggable(Level.FINE)) {
								logger.fine("New image file still doesn't exist: " +  //$NON-NLS-1$
								        newImage.getAbsolutePath());
						    }
						}
		            }
		            else {
						if (logger.isLoggable(Level.FINE)) {
						    logger.fine("Image file still exist: " +  //$NON-NLS-1$
						            oldImage.getAbsolutePath());
						}
					}
		        } else if (logger.isLoggable(Level.FINE)) {
					logger.fine("Ignore updating image path: " + parm); //$NON-NLS-1$
				}

		        return parm;
		    }
		});
		// The first pass rewrites the src attribute of every img tag through the adapter above.
		String msgStr = htmlUtil.parseTagParm(transcripts, TAG_IMG, ATTR_SRC);
		//parse nway outer <img xx/> tag
		Matcher matcher = IMAGE_NWAY_RE.matcher(msgStr);
		// Finds "IMAGE [text]" markers whose bracketed text does not end in jpg, jpeg, gif, png or
		// bmp, so "IMAGE [abc]" matches and "IMAGE [a.png]" does not. Each match is replaced
		// everywhere it occurs in msgStr, but the matcher keeps scanning the string it was created
		// on, so the replacements never shift its positions.
		while (matcher.find()) {
		    String imgTag = ChatWindowHistoryUiHelper.getChatMessageParsers().parseChatHistoryMessage(matcher.group(1)); 
		    msgStr = msgStr.replace(matcher.group(0), imgTag);
		    matcher.start();
		}
		//parse nway inner img tag for chat history nway
		msgStr = ChatWindowHistoryUiHelper.getChatMessageParsers().parseChatHistoryMessage(msgStr);
			
		// With lazy loading, the deferred path in src_data gets the same correction as src.
		if (PlatformUtil.isImagesLazyLoadingEnabled()) {
		    msgStr=htmlUtil.parseTagParm(msgStr, TAG_IMG, ATTR_SRC_DATA);
		}
		if (logger.isLoggable(Level.FINER)) {	
		    logger.finer("Updated transcripts: " + msgStr); //$NON-NLS-1$
	    }
        return msgStr;
    }
    
    /**
     * A case-sensitive search for the literal "<img". Null gives false.
     */
    static boolean includeImages(String transcripts) {
	if(transcripts != null && transcripts.contains("<" + TAG_IMG)) //$NON-NLS-1$
	    return true;
	return false;
    }

    /**
     * Logs the current remote partners of a chat to help with debugging.
     */
    public static void printCurRemotePartners(ImChatWindowPartner[] oPartners,
	    String windowParticipant) {

	// Validate input
	if (oPartners == null || oPartners.length == 0) {
	    logger.warning("There is no partners in chat " + windowParticipant); //$NON-NLS-1$
	    return;
	}

	// Build list
	StringBuilder sb = new StringBuilder(256);
	sb.append("Total partners in chat "); //$NON-NLS-1$
	sb.append(windowParticipant);
	sb.append(" [").append(oPartners.length).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$
	sb.append("======================================================\n"); //$NON-NLS-1$
	for (ImChatWindowPartner partner : oPartners) {
	    sb.append(partner.getDisplayName()).append("\t") //$NON-NLS-1$
		    .append(partner.getContactId()).append("\n"); //$NON-NLS-1$
	}

	// Print
	logger.warning(sb.toString());
    }

    /**
     * Posts a request to print the cached meetings to the log.
     */
    public static void requestPrintCachedMeetings() {
	MessageEvent msg = new MessageEvent(MessageEventConstants.debugCachedMeetings);
	MessageProcessor.getInstance().postMessageEvent(msg);
    }
    
    /**
     * Replaces HTML escape sequences for these basic characters:
     * 
     * 
    & - &amp;
    < - &lt;
    > - &gt;
     */
    public static String escapeChar(char in) {
        String esc = null;
        switch (in) {
        case '&': esc = "&amp;"; break;
        case '<': esc = "&lt;"; break;
        case '>': esc = "&gt;"; break;
        // Any other character, quotes included, comes back unchanged as a one-character string.
        default:
            esc = "" + in;
        }
        return esc;
    }
    
    /**
     * Each channel is padded to two lowercase hex digits, so RGB(255, 8, 0) gives "#ff0800". SWT
     * keeps RGB channels within 0..255, so every channel yields exactly two digits.
     */
    public static String hexify (RGB rgb) { 
    	String red = Integer.toHexString(rgb.red);
    	String green = Integer.toHexString(rgb.green);
    	String blue = Integer.toHexString(rgb.blue); 
    	StringBuilder hexFiy = new StringBuilder(6);
    	hexFiy.append("#");
    	if(rgb.red == 0) {
    		hexFiy.append("00");
    	} else if (red.length() == 1) { 
    		hexFiy.append("0"); 
    		hexFiy.append(red); 
    	}else {
    		hexFiy.append(red);
    	}
    	if(rgb.green == 0) {
    		hexFiy.append("00");
    	} else if (green.length() == 1) { 
    		hexFiy.append("0"); 
    		hexFiy.append(green); 
    	}else {
    		hexFiy.append(green);
    	}
    	if(rgb.blue == 0) {
    		hexFiy.append("00");
    	} else if (blue.length() == 1) { 
    		hexFiy.append("0"); 
    		hexFiy.append(blue); 
    	}else {
    		hexFiy.append(blue);
    	}
		            
		return hexFiy.toString();
    }
    
    /**
     * Get the bytes of a local file
     * 
     * @param pathName
     * @return bytes of this file; otherwise null
     */
    public static byte[] getFileBytes(String pathName) {
	// Returns null for a null path, a missing file or a failed read (which is logged). An empty
	// file gives an empty array. The whole file is held in memory.
	if (pathName == null) {
	    return null;
	}

	byte[] bytes = null;

	File file = new File(pathName);
	if (file.exists()) {
	    try {
		BufferedInputStream bis = new BufferedInputStream(
			new FileInputStream(file));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024 * 4];
		int len;
		while ((len = bis.read(buf)) != -1) {
		    bos.write(buf, 0, len);
		}
		bis.close();
		bytes = bos.toByteArray();
	    } catch (IOException e) {
		logger.log(Level.WARNING, e.getMessage(), e);
	    }
	}
	return bytes;
    }

    /**
     * load file data from the given input stream
     * 
     * @param inputStream
     *            the input stream
     * @param lineBreak
     *            the line break, which will be used to replace new line characters
     * @return contents inside the given input stream
     * @throws Exception
     */
    public static String loadFile(InputStream inputStream, String lineBreak) throws Exception {
        InputStreamReader isr = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(isr);
        String tmp;
        StringBuilder sb = new StringBuilder();
        while ((tmp = reader.readLine()) != null) {
            sb.append(tmp).append(lineBreak);
        }
        return sb.toString();
    }
    
	/**
	 * Only check is there has any occurrence of executable type before actually running
	 * in order to reduce the runtime overheads on some OS.
	 * 
	 * Windows is trickiest of all major platforms: there is no file permission that can make 
	 * it executable. In windows world, executability depends on the file suffix 
	 * for executable software (like "*.exe", "*.sh", "*.bat") and is not the file 
	 * metadata property just like unix-like (Linux and OS X) system. 
	 * 
	 * @param filepath
	 * @return true the file is executable otherwise false
	 */
	public static boolean isFileExcutableOnWin32(String filepath) {

		if (filepath == null || filepath.trim().isEmpty()) {
			return false;
		}

		boolean result = false;
		String listStr = ImChatPlugin.getDefault().getPreferenceStore().getString(SUFFIX_LIST);
		if (listStr == null) {
			return false;
		}

		// The preference is a comma-separated list. It is compared with endsWith against the
		// trimmed, lower-cased path, so entries must be lower case, and a space after a comma
		// becomes part of that suffix. For example, ".exe,.bat" matches "C:\Setup.EXE".
		String[] executableTypes = listStr.split(",");
		for (String type : executableTypes) {
			if (filepath.trim().toLowerCase().endsWith(type)) {
				result = true;
				break;
			}
		}

		return result;
	}

    /**
     * Judge whether a file is executable or not by using Linux command "file"
     * (which does not depend on its extension).
     * 
     * Extension of file can be modified maliciously(intentionally or not) but
     * the content won't.
     * 
     * it's currently compatible with UNIX-like OSes (Linux and OS X)
     * 
     * @param filepath
     * @return true the file is executable otherwise false
     */
    public static boolean isFileExcutableOnMacAndLinux(String filepath) {
        if (filepath == null || filepath.trim().isEmpty()) {
            return false;
        }

        boolean result = false;
        try {
            String path = filepath;
            if (filepath.startsWith("file://")) {
                path = filepath.substring("file://".length());
            }

            String[] cmd = { "file", path }; //$NON-NLS-1$
            Process proc = Runtime.getRuntime().exec(cmd);

            InputStreamReader isr = new InputStreamReader(proc.getInputStream());
            LineNumberReader reader = new LineNumberReader(isr);
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the last output line decides the result. The output echoes the path, then a
                // colon and the type, such as "path: ELF 64-bit LSB executable". The word counts
                // only beyond filepath.length(), so a path that itself contains "executable" is
                // not a hit. An IOException leaves false.
                result = (line.indexOf("executable") > filepath.length()); //$NON-NLS-1$
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    
	
	/**
	 * @return true if using SWT browser
	 */
    public static boolean isUsingSWTBrowser(Browser browser) {
	boolean isBrowserUsed = false;
	
	// A null or disposed browser counts as not using the SWT browser.
	if ((browser !=null) && !browser.isDisposed()) {
	    Object realbrowser = browser.getRealBrowser();
	    isBrowserUsed = realbrowser instanceof org.eclipse.swt.browser.Browser;
	}
	return isBrowserUsed;
    }
    
	/**
	 * Order matters: the bidi style wins over the bubble and messenger styles, and the Mac style
	 * applies only when neither of those is the default job type.
	 */
	private static String getDefaultCss() {

		if (SwtUtils.isRunningBidiUI()) {
			return "/css/bidistchat.css"; //$NON-NLS-1$
		} else if (HTMLJobFactory.JobType.BUBBLE == HTMLJobFactory.getDefaultJobType()) {
			return "/css/chatbubbleretrostyle.css";
		} else if (HTMLJobFactory.JobType.MESSENGER == HTMLJobFactory.getDefaultJobType()) {
			return "/css/chatbubblemessengerstyle.css";
		} else if (OSUtils.isMac()) {
			return "/css/macstchat.css";
		} else {
			return "/css/stchat.css"; //$NON-NLS-1$
		}
	}
    
    /**
     * Lookup order: "currentCss_<key in lower case>", then "currentCss", then the bundled default.
     * An empty value counts as unset. Returns null when the file is missing or anything fails
     * while reading. The file is read as UTF-8.
     */
    public static String getCssContents(String extraPreferenceKey) {
		String cssFileLocation = null;

		if (extraPreferenceKey != null) {
			cssFileLocation = ImChatPlugin.getDefault().getPref(PREF_CSS_FILE + "_" + extraPreferenceKey.toLowerCase());
		}

		if ((cssFileLocation == null) || (cssFileLocation.length() == 0)) {
			cssFileLocation = ImChatPlugin.getDefault().getPref(PREF_CSS_FILE);
		}

		if ((cssFileLocation == null) || (cssFileLocation.length() == 0)) {
			cssFileLocation = OSUtils.getFilePath(ImChatPlugin.getDefault(),
					getDefaultCss());
		}

	try {
	    File cssFile = new File(cssFileLocation);
	    if (cssFile.exists()) {
		StringBuilder stringBuilder = new StringBuilder();
		int intchar;
		FileInputStream fis = new FileInputStream(cssFile);
		InputStreamReader isr = new InputStreamReader(fis, "UTF8");
		BufferedReader in = new BufferedReader(isr);
		while ((intchar = in.read()) > -1) {
		    stringBuilder.append((char) intchar);
		}
		in.close();
		isr.close();
		String cssData = stringBuilder.toString();

		// Allow replacing references to local resources within a CSS
		// file: text like "alertGradient" is replaced by the full path
		// of an image file.
		cssData = cssData.replaceAll(
				"alertGradient",
				ImageCache.getImageUrl(ImChatPlugin.getDefault(),
								"/images/chat_gradient.gif"));

			return cssData;
		}
	    return null;

		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns null for anything that is not an ImChatWindowPartner. Typing takes precedence over
	 * the join state.
	 */
	public static String getToolTipText(Object element) {
	String strToolTip = null;
	if (element instanceof ImChatWindowPartner) {
	    ImChatWindowPartner imp = (ImChatWindowPartner) element;
	    if (imp.typing) {
	    	strToolTip = NLS.bind(Messages.partner_is_responding, imp
		    .getName());
	    } else {
		int state = imp.getJoinState();
		StringBuilder sb = new StringBuilder();
		// Join state 1 maps to joined, 2 to declined and 0 to left. Every other value reads as not
		// joined.
		switch (state) {
		case ImChatWindowPartner.JOINED:
		    sb.append(NLS.bind(Messages.alt_joined, imp
			    .getName()));
		    break;
		case ImChatWindowPartner.DECLINED:
		    sb.append(NLS.bind(Messages.alt_user_declined, imp
			    .getName()));
		    break;
		case ImChatWindowPartner.LEFT:
		    sb.append(NLS.bind(Messages.alt_user_left, imp
			    .getName()));
		    break;
		default:
		    sb.append(NLS.bind(Messages.alt_not_joined, imp
			    .getName()));
		    break;
		}
		
		sb.append("\n").append( //$NON-NLS-1$
			com.ibm.collaboration.realtime.people.strings.Messages.right_click_for);
		strToolTip = sb.toString();
	    }
	}

	return strToolTip;
    }
    
    /**
     * Depth-first: each entry is added before the contents of its directory. A null listing (not a
     * directory, or unreadable) adds nothing.
     */
    public static void getNestFiles(File file, ArrayList<File> bucket)  {
	File[] listFiles = file.listFiles();
	if(listFiles == null) 
	    return;
	
	for (File file2 : listFiles) {
		bucket.add(file2);
		if(file2.isDirectory()) {
		    getNestFiles(file2, bucket);
		}
	    }
    }
    
    
    /**
     * With no community policy the result is true. The policy value must be a Boolean for the
     * unboxing cast.
     */
    static boolean getBooleanPolicy(final String policy) {
		Policy p = PolicyCache.getInstance().getDefaultCommunityPolicy(policy,
				(byte) 2, false);
		if (p != null) {
		    return (Boolean) p.getAttrValue();
		} else {
		    return true;
		}
    }
}
