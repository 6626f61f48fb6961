/* Stand-in for the chat client's platform: an area with a GrabbyBar at its top; its other children fill the rest. */
package com.ibm.rcp.swt.custom;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class CollapseableArea extends Composite {
	private final GrabbyBar grabbyBar;

	public CollapseableArea(Composite parent, int style) {
		super(parent, style & ~(SWT.UP | SWT.DOWN));
		grabbyBar = new GrabbyBar(this, SWT.NONE);
		setLayout(new AreaLayout());
	}

	public GrabbyBar getGrabbyBar() {
		return grabbyBar;
	}

	private class AreaLayout extends Layout {
		@Override
		protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
			int width = 0;
			int height = GrabbyBar.SIZE;
			int childHint = hHint == SWT.DEFAULT ? SWT.DEFAULT : Math.max(0, hHint - GrabbyBar.SIZE);
			for (Control child : composite.getChildren()) {
				if (child != grabbyBar) {
					Point size = child.computeSize(wHint, childHint, flushCache);
					width = Math.max(width, size.x);
					height = Math.max(height, GrabbyBar.SIZE + size.y);
				}
			}
			return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
		}

		@Override
		protected void layout(Composite composite, boolean flushCache) {
			Rectangle area = composite.getClientArea();
			grabbyBar.setBounds(area.x, area.y, area.width, GrabbyBar.SIZE);
			for (Control child : composite.getChildren()) {
				if (child != grabbyBar) {
					child.setBounds(area.x, area.y + GrabbyBar.SIZE, area.width, Math.max(0, area.height - GrabbyBar.SIZE));
				}
			}
		}
	}
}
