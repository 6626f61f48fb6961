/* Stand-in for the chat client's platform: a tool bar item, a thin wrapper over an SWT ToolItem. */
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ToolItem;

public class SToolItem {
	private final ToolItem item;

	public SToolItem(ToolItem item) {
		this.item = item;
	}

	public Object getData() {
		return item.getData();
	}

	public int getStyle() {
		return item.getStyle();
	}

	/**
	 * @return the item's bounds relative to its SToolBar
	 */
	public Rectangle getBounds() {
		return item.getBounds();
	}
}
