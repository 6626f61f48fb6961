/* Stand-in for the chat client's platform: a tool bar control, a Composite filled by one SWT ToolBar (created by SToolBarManager). */
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SToolBar extends Composite {
	private static final String ITEM_KEY = SToolItem.class.getName();

	public SToolBar(Composite parent, int style) {
		super(parent, style);
		// The tool bar fills the composite at (0,0), so item bounds are also relative to this control.
		setLayout(new FillLayout());
	}

	private ToolBar toolBar() {
		for (Control child : getChildren()) {
			if (child instanceof ToolBar && !child.isDisposed()) {
				return (ToolBar) child;
			}
		}
		return null;
	}

	private static SToolItem wrap(ToolItem item) {
		SToolItem sItem = (SToolItem) item.getData(ITEM_KEY);
		if (sItem == null) {
			sItem = new SToolItem(item);
			item.setData(ITEM_KEY, sItem);
		}
		return sItem;
	}

	public SToolItem[] getItems() {
		checkWidget();
		ToolBar toolBar = toolBar();
		if (toolBar == null) {
			return new SToolItem[0];
		}
		ToolItem[] items = toolBar.getItems();
		SToolItem[] result = new SToolItem[items.length];
		for (int i = 0; i < items.length; i++) {
			result[i] = wrap(items[i]);
		}
		return result;
	}

	/**
	 * @return the item at index, or null if there is none
	 */
	public SToolItem getItem(int index) {
		checkWidget();
		ToolBar toolBar = toolBar();
		if (toolBar == null || index < 0 || index >= toolBar.getItemCount()) {
			return null;
		}
		return wrap(toolBar.getItem(index));
	}

	/**
	 * The accessible of the tool bar, whose children are the items.
	 */
	@Override
	public Accessible getAccessible() {
		checkWidget();
		ToolBar toolBar = toolBar();
		return toolBar != null ? toolBar.getAccessible() : super.getAccessible();
	}

	/**
	 * Keys go to the tool bar, which holds the focus.
	 */
	@Override
	public void addKeyListener(KeyListener listener) {
		checkWidget();
		ToolBar toolBar = toolBar();
		if (toolBar != null) {
			toolBar.addKeyListener(listener);
		} else {
			super.addKeyListener(listener);
		}
	}
}
