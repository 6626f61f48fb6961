/* Stand-in for the chat client's platform: encryption levels of a chat channel. */
package com.lotus.sametime.core.constants;

public class EncLevel {
	public static final int ENC_LEVEL_RC2_40 = 1;

	private EncLevel() {
	}
}
