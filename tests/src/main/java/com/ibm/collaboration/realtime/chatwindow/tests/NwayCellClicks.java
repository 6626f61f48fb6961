/*
 * Records the data of each event the n-way list's extension column delivers, so NwayWindowTest can
 * check which partner a cell click reached.
 */
package com.ibm.collaboration.realtime.chatwindow.tests;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Event;

import com.ibm.collaboration.realtime.tableextension.NwayTableCellSelectionListener;

/** The cell listener of the test list extension's column: keeps the partners clicked. */
public class NwayCellClicks extends NwayTableCellSelectionListener {

	/**
	 * Static so the test can read it whatever instance the extension creates. The test clears it
	 * just before each click.
	 */
	static final List<Object> clicked = new CopyOnWriteArrayList<>();

	@Override
	public void handleEvent(Event event) {
		clicked.add(event.data);
	}
}
