/* Stand-in for the chat client's platform: the bar along the edge of a CollapseableArea (or of a collapsible sash); it never collapses here. */
package com.ibm.rcp.swt.custom;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class GrabbyBar extends Composite {
	/** Thickness of the bar in pixels. */
	public static final int SIZE = 6;

	public GrabbyBar(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * @return the side the area is collapsed to (SWT.LEFT, SWT.RIGHT, SWT.UP, SWT.DOWN), or SWT.NONE
	 */
	public int getCollapsedDir() {
		return SWT.NONE;
	}
}
