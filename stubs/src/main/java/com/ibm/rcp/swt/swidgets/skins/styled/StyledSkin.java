/* Stand-in for the chat client's platform: receives the style properties of a styled element. */
package com.ibm.rcp.swt.swidgets.skins.styled;

import com.ibm.rcp.swt.swidgets.StyledElement;

import java.util.Map;

public interface StyledSkin {
	void setStyles(StyledElement element, Map map);
}
