/* Stand-in for the chat client's platform: only what the chat window plug-in calls. */
package com.ibm.rcp.swt.swidgets.skins.styled;

public class DefaultStyledElement {
}
