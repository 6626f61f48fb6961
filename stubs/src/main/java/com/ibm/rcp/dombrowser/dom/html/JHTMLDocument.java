/* Stand-in for the chat client's platform: the DOM browser's HTML document (the plug-in only compares a class name with it). */
package com.ibm.rcp.dombrowser.dom.html;

public class JHTMLDocument {
}
