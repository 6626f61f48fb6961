/* Stand-in for the chat client's platform: one styleable element of a styled widget. */
package com.ibm.rcp.swt.swidgets;

public interface StyledElement {
	String getElementName();

	String getPseudoClassName();
}
