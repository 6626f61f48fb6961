/* Stand-in for the chat client's platform: a table whose columns extensions can add to. It paints the cells itself
 * (image, then text, in the item's font and colour), so that a user of the table that takes over the background in
 * an EraseItem listener and clears SWT.FOREGROUND still gets its cells' contents drawn. */
package com.ibm.collaboration.realtime.ui.tableextension;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class DynamicTable {

	private static final int MARGIN = 3;

	private Table table;

	public void createControl(Composite parent, int style) {
		table = new Table(parent, style);
		table.addListener(SWT.PaintItem, this::paintCell);
	}

	public Table getTable() {
		return table;
	}

	private void paintCell(Event e) {
		TableItem item = (TableItem) e.item;
		int x = e.x + MARGIN;
		Image image = item.getImage(e.index);
		if (image != null) {
			Rectangle b = image.getBounds();
			e.gc.drawImage(image, x, e.y + (e.height - b.height) / 2);
			x += b.width + MARGIN;
		}
		String text = item.getText(e.index);
		if (!text.isEmpty()) {
			e.gc.setFont(item.getFont(e.index));
			e.gc.setForeground(item.getForeground(e.index));
			e.gc.drawText(text, x, e.y + (e.height - e.gc.textExtent(text).y) / 2, true);
		}
	}
}
