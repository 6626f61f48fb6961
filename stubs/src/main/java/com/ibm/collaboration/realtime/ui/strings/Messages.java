/* Stand-in for the chat client's platform: strings of the client's shared UI plug-in. */
package com.ibm.collaboration.realtime.ui.strings;

public class Messages {

	public static String delete = "Delete"; //$NON-NLS-1$
	public static String executable_file_save = "Save Executable File"; //$NON-NLS-1$
}
