/* Stand-in for the chat client's platform: a listener told of clicks in one extension column of a people table. */
package com.ibm.collaboration.realtime.ui.tableextension;

import org.eclipse.swt.widgets.Listener;

public abstract class TableCellSelectionListener implements Listener {

	private int columnIndex;
	private boolean reindexed;

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public boolean isReindexed() {
		return reindexed;
	}

	public void setReindexed(boolean reindexed) {
		this.reindexed = reindexed;
	}
}
