/* Stand-in for the chat client's platform: a table whose columns extensions can add to. */
package com.ibm.collaboration.realtime.ui.tableextension;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class DynamicTable {

	private Table table;

	public void createControl(Composite parent, int style) {
		table = new Table(parent, style);
	}

	public Table getTable() {
		return table;
	}
}
