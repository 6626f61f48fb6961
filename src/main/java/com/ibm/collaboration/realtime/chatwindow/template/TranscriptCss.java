/*
 * Finds the stylesheet for chat transcripts, either as a URL or as its text. Both lookups first
 * try a preference keyed by location, then the general preference, then a default sheet bundled
 * with the plugin. The bidi UI check decides the default first, the Mac check second, and the
 * plain sheet is used otherwise.
 */
package com.ibm.collaboration.realtime.chatwindow.template;

import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.FileUtils;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;

public class TranscriptCss 
{
	/**
	 * Location keys append an underscore and the lowercased location, so "Popup" reads
	 * "currentCss_popup".
	 */
	public static String PREF_CSS_FILE = "currentCss";       //$NON-NLS-1$

	private static String getDefaultCss()
	{
		// This test runs first, so a Mac running a bidi UI gets the bidi sheet.
		if (SwtUtils.isRunningBidiUI())
		{
		    return "/css/bidistchat.css";                    //$NON-NLS-1$
		}
		else if (OSUtils.isMac())
		{
		    return "/css/macstchat.css";                     //$NON-NLS-1$
		}
		return "/css/stchat.css";                            //$NON-NLS-1$
	}

	
	public static String getCssLocation( String location )
	{
		String htmlTemplate = ImChatPlugin.getDefault().getPref( PREF_CSS_FILE );
		if (location != null)
		{
			String pref = PREF_CSS_FILE + "_" + location.toLowerCase();  //$NON-NLS-1$
			htmlTemplate = ImChatPlugin.getDefault().getPref(pref);
			if ((htmlTemplate == null) || (htmlTemplate.length() == 0))
			{
				htmlTemplate = ImChatPlugin.getDefault().getPref( PREF_CSS_FILE );
			}
		}
		if ((htmlTemplate == null) || (htmlTemplate.length() == 0))
		{
			try
			{
				// The default sheet is found in the plugin bundle and turned into a file URL. Any
				// exception leaves htmlTemplate as it was, and the method falls through to
				// getLocalUrl.
				htmlTemplate = FileLocator.toFileURL(FileLocator.find(ImChatPlugin.getDefault().getBundle(), new Path(getDefaultCss()), null)).toString();
				if (htmlTemplate.indexOf("file://") == -1)  //$NON-NLS-1$
				{
					htmlTemplate = htmlTemplate.replaceFirst("file:/", "file://");  //$NON-NLS-1$  //$NON-NLS-2$
					return htmlTemplate;
				}
			}
			catch(Exception e)
			{
			}
		}
		return FileUtils.getLocalUrl(htmlTemplate);
	}


	public static String getCssContents( String location )
	{
		String htmlTemplate = ImChatPlugin.getDefault().getPref( PREF_CSS_FILE );
		if (location != null)
		{
			String pref = PREF_CSS_FILE + "_" + location.toLowerCase();  //$NON-NLS-1$
			htmlTemplate = ImChatPlugin.getDefault().getPref(pref);
			if ((htmlTemplate == null) || (htmlTemplate.length() == 0))
			{
				htmlTemplate = ImChatPlugin.getDefault().getPref( PREF_CSS_FILE );
			}
		}
		if ((htmlTemplate == null) || (htmlTemplate.length() == 0))
		{
			// Here the default is a file path rather than a URL, because the next step opens it as
			// a File.
			htmlTemplate = OSUtils.getFilePath(ImChatPlugin.getDefault(), getDefaultCss());
		}
		
	    try
	    {
	    	File cdFile = new File(htmlTemplate);
	        // A missing file, or any error while reading, makes the method return null.
	        if (cdFile.exists())
	        {
	            StringBuffer contents = new StringBuffer();
	            FileInputStream fis = new FileInputStream(cdFile);
	            // The file is decoded as UTF-8 and appended one character at a time until read
	            // returns -1.
	            InputStreamReader isr = new InputStreamReader(fis, "UTF8");  //$NON-NLS-1$
	            Reader in = new BufferedReader(isr);
	            int ch;
	            while ((ch = in.read()) > -1)
	            {
	                contents.append((char)ch);
	            }
	            in.close();
	            isr.close();
	            fis.close();
	            return (contents.toString());
	        }
	    }
	    catch (Exception e)
	    {
	    }
	    return(null);
	}
}
