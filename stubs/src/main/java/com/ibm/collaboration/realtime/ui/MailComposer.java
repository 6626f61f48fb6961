/* Stand-in for the chat client's platform: starting a new e-mail in the system's mail program. */
package com.ibm.collaboration.realtime.ui;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.program.Program;

public class MailComposer {

	private String to;

	public MailComposer(Object context) {
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void invoke() {
		String address = to == null ? "" : URLEncoder.encode(to, StandardCharsets.UTF_8).replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Program.launch("mailto:" + address); //$NON-NLS-1$
	}
}
