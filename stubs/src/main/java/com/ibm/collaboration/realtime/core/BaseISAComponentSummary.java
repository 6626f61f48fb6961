/* Stand-in for the chat client's platform: the base of a component's section in the client's support summary report. */
package com.ibm.collaboration.realtime.core;

import java.io.PrintWriter;

public abstract class BaseISAComponentSummary {
	public abstract String getTitle();

	/** Writes the component's section. */
	public abstract void doWrite(PrintWriter out);

	/**
	 * Appends the value padded with spaces to the column width; a value as wide as the column or
	 * wider is followed by one space. A width below 0 appends the value alone.
	 */
	protected void fillBuffer(StringBuffer buffer, Object value, int width) {
		String text = String.valueOf(value);
		buffer.append(text);
		if (width < 0) {
			return;
		}
		int pad = Math.max(1, width - text.length());
		for (int i = 0; i < pad; i++) {
			buffer.append(' ');
		}
	}
}
