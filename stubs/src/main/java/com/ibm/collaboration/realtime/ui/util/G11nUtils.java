/* Stand-in for the chat client's platform: globalization settings. */
package com.ibm.collaboration.realtime.ui.util;

import com.ibm.icu.text.DateFormat;

public class G11nUtils {

	/**
	 * The DateFormat style of short dates.
	 */
	public static int getShortDateFormat() {
		return DateFormat.SHORT;
	}
}
