/* Stand-in for the chat client's platform: the DOM browser (the plug-in only compares a browser class name with it). */
package com.ibm.rcp.dombrowser.browser;

public class DOMBrowser {
}
