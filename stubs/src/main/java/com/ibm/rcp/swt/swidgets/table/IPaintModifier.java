/* Stand-in for the chat client's platform: a label provider that chooses the font style of a table cell. */
package com.ibm.rcp.swt.swidgets.table;

public interface IPaintModifier {
	/**
	 * @return SWT.BOLD, SWT.ITALIC or SWT.NORMAL
	 */
	int getStyle(Object element);
}
