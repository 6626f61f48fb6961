/* Stand-in for the chat client's platform: a view form (an SWT ViewForm) whose content may also be a sibling laid out by its stack, with an optional drop-down button. */
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SViewForm extends ViewForm {
	private Control content;
	private boolean collapsed;
	private boolean maximizeEnabled = true;
	private final ToolBar dropDownBar;

	public SViewForm(Composite parent, int style) {
		super(parent, style);
		dropDownBar = new ToolBar(this, SWT.FLAT);
		ToolItem dropDownItem = new ToolItem(dropDownBar, SWT.PUSH);
		dropDownItem.setText("\u25BE"); //$NON-NLS-1$
		// The drop-down button opens the form's menu through its MenuDetect listeners.
		dropDownItem.addListener(SWT.Selection, e -> {
			Rectangle bounds = getMenuBounds();
			Event event = new Event();
			event.x = bounds.x;
			event.y = bounds.y + bounds.height;
			notifyListeners(SWT.MenuDetect, event);
		});
		dropDownBar.setVisible(false);
	}

	/**
	 * Unlike ViewForm, the content may be a sibling of the form (the stack that holds both lays
	 * it out); only a child of the form is laid out by the form itself.
	 */
	@Override
	public void setContent(Control content) {
		checkWidget();
		this.content = content;
		super.setContent(content != null && content.getParent() == this ? content : null);
		if (content != null && !content.isDisposed()) {
			content.setVisible(!collapsed);
		}
	}

	@Override
	public Control getContent() {
		checkWidget();
		return content;
	}

	public void setCollapsed(boolean collapsed) {
		checkWidget();
		this.collapsed = collapsed;
		if (content != null && !content.isDisposed()) {
			content.setVisible(!collapsed);
		}
	}

	public void setMaximizeEnabled(boolean enabled) {
		checkWidget();
		maximizeEnabled = enabled;
	}

	public void setDropDownVisible(boolean visible) {
		checkWidget();
		dropDownBar.setVisible(visible);
		setTopRight(visible ? dropDownBar : null);
		layout(true);
	}

	/**
	 * @return the bounds of the drop-down button (or of the form when the button is hidden) in
	 *         display coordinates; a menu opens below them
	 */
	public Rectangle getMenuBounds() {
		checkWidget();
		Rectangle bounds = dropDownBar.getVisible() ? dropDownBar.getBounds() : new Rectangle(0, 0, getSize().x, getSize().y);
		Point origin = toDisplay(bounds.x, bounds.y);
		return new Rectangle(origin.x, origin.y, bounds.width, bounds.height);
	}
}
