/* Stand-in for the chat client's platform: the label provider of columns an extension adds to a people table. */
package com.ibm.collaboration.realtime.ui.tableextension;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public abstract class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

	/**
	 * True when the provider also decorates the table's own columns, not only its extension's.
	 */
	public boolean isGlobal() {
		return false;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		return null;
	}

	public String getColumnToolTipText(Object element, int columnIndex) {
		return null;
	}

	/**
	 * The accessibility role of the cell, a label unless a subclass says otherwise.
	 */
	public int getRole(Object element, int columnIndex) {
		return ACC.ROLE_LABEL;
	}
}
