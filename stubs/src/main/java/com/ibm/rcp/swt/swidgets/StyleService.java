/* Stand-in for the chat client's platform: the service that applies the theme's styles to a widget (kept in the display's data under this class name). */
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.widgets.Widget;

public interface StyleService {
	void style(Widget widget, boolean includeChildren, boolean force);
}
