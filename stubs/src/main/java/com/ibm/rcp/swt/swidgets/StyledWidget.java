/* Stand-in for the chat client's platform: a widget that the style service can style. */
package com.ibm.rcp.swt.swidgets;

public interface StyledWidget {
	StyledElement[] getStyledElements();

	void setNative(boolean isNative);
}
