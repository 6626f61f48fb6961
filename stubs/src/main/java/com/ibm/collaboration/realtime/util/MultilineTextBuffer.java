/* Stand-in for the chat client's platform: the text of the tray tooltip (a header, up to a number of lines, a "more" line, a footer). */
package com.ibm.collaboration.realtime.util;

public class MultilineTextBuffer {

	private final String header;
	private final int maxLines;
	private final String moreText;
	private String footerText;

	public MultilineTextBuffer(String header, int maxLines, String moreText) {
		this.header = header;
		this.maxLines = maxLines;
		this.moreText = moreText;
	}

	public void setFooterText(String footerText) {
		this.footerText = footerText;
	}
}
