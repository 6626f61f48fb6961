/*
 * Blanks the src value of self-closing img tags that also carry src_data, leaving src_data and all
 * other text untouched, but only while images lazy loading is enabled; otherwise, or if parsing
 * throws, the input is returned as is.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.util.PlatformUtil;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 
 * This class provides common utilities for lazy loading images.
 *
 * Use Java regular expression to identify <img> tag and parse them for 
 * src and src_data attributes.  When lazy loading is enabled, the inter-
 * change of "src" and "src_data" attributes is performed.
 *
 */

public class LazyLoadingImages {  
	  private static final Logger logger = Logger.getLogger(LazyLoadingImages.class.getName());
      /**
       * Matches only self-closing tags ending in "/>" with no < or > inside, so an img tag written
       * without the slash is never rewritten.
       */
      public static  Pattern imgPattern = Pattern.compile("<img(?:[^<>]*)/>");                

      public static String parseContent(final String imgtaghtml) {
    	  
    	  if(!PlatformUtil.isImagesLazyLoadingEnabled()){
    		  if (logger.isLoggable(Level.FINEST)) {
    				logger.finest("Return original contents: " + imgtaghtml);
    		  }
    		return imgtaghtml;
    	  }
    	  
    	try{  
	      StringBuilder taghtmlNew = new StringBuilder();
	      Matcher imgMatcher = imgPattern.matcher(imgtaghtml);
	      int imgStart = 0;	      
	      while (imgMatcher.find()) {	    	  
	    	  String g = imgMatcher.group();
	    	  // Tags lacking either attribute are skipped without moving imgStart, so they are
	    	  // copied unchanged along with the text appended next.
	    	  if(g.indexOf("src_data=\"")== -1 || g.indexOf("src=\"")== -1){
	    		  continue;
	    	  }
	    	  taghtmlNew.append(imgtaghtml.substring(imgStart, imgMatcher.start()));
	    	  String srcHeader = "src=\"";
	    	  int srcsIndex=g.indexOf(srcHeader);
	    	  // Example: for <img src="a.png" src_data="b.png"/> the prefix kept is <img src=",
	    	  // the value a.png is dropped up to its closing quote, and the tag becomes <img
	    	  // src="" src_data="b.png"/>.
	    	  String srcHeaderFull = g.substring(0,srcsIndex+srcHeader.length());
	    	  String srcData =g.substring(srcsIndex+srcHeader.length());
	    	  srcData = srcData.substring(srcData.indexOf("\""));
	    	  taghtmlNew.append(srcHeaderFull+srcData);
	    	  imgStart =  imgMatcher.end();
	      }      
	      taghtmlNew.append(imgtaghtml.substring(imgStart));
	      String newContent = taghtmlNew.toString();
	      if (logger.isLoggable(Level.FINEST)) {
	    	  logger.finest("Parsed contents: " + newContent);
	      }
	      return newContent;
    	} catch (Exception e) {
    		logger.log(Level.WARNING, e.getMessage(), e);
    		if (logger.isLoggable(Level.FINEST)) {
    			logger.finest("Invalid contents: " + imgtaghtml);
    		}
    		return imgtaghtml;
    	}
     }
}
