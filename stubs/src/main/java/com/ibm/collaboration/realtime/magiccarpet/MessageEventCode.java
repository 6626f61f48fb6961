/* Stand-in for the chat client's platform: the code that names a kind of event on the client's event bus. */
package com.ibm.collaboration.realtime.magiccarpet;

/**
 * A code such as "/im/textReceived". Two codes with the same string are equal, so a code built
 * from a string read elsewhere matches the constant of the same string.
 */
public class MessageEventCode {
	private final String code;

	public MessageEventCode(String code) {
		if (code == null) {
			throw new IllegalArgumentException("code"); //$NON-NLS-1$
		}
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MessageEventCode && code.equals(((MessageEventCode) obj).code);
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	@Override
	public String toString() {
		return code;
	}
}
