/* Stand-in for the chat client's platform: the manager of an SToolBar, a JFace ToolBarManager whose SWT ToolBar fills an SToolBar. */
package com.ibm.rcp.jface.action;

import com.ibm.rcp.swt.swidgets.SToolBar;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class SToolBarManager extends ToolBarManager {
	private SToolBar sToolBar;

	public SToolBarManager(int style) {
		super(style);
	}

	/**
	 * Creates the SToolBar in parent, with the manager's SWT ToolBar (and its items) inside it.
	 * Returns the existing one if it has been created already.
	 */
	public SToolBar createControl2(Composite parent) {
		if ((sToolBar == null || sToolBar.isDisposed()) && parent != null) {
			sToolBar = new SToolBar(parent, SWT.NONE);
			createControl(sToolBar);
		}
		return sToolBar;
	}

	/**
	 * @return the SToolBar, or null if it has not been created or is disposed
	 */
	public SToolBar getControl2() {
		return sToolBar != null && !sToolBar.isDisposed() ? sToolBar : null;
	}

	@Override
	public void dispose() {
		super.dispose();
		if (sToolBar != null && !sToolBar.isDisposed()) {
			sToolBar.dispose();
		}
		sToolBar = null;
	}

	public int getItemCount() {
		return getControl() == null ? 0 : getControl().getItemCount();
	}
}
