/* Stand-in for the chat client's platform: the clipboard format of chat-formatted (HTML) text. */
package com.ibm.collaboration.realtime.ui.util;

import java.nio.charset.StandardCharsets;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Carries a String of chat HTML, as UTF-8 bytes, under a type of its own.
 */
public class ChatTextTransfer extends ByteArrayTransfer {

	private static final String TYPE_NAME = "application/x-chat-text"; //$NON-NLS-1$
	private static final int TYPE_ID = registerType(TYPE_NAME);

	private static final ChatTextTransfer instance = new ChatTextTransfer();

	private ChatTextTransfer() {
	}

	public static ChatTextTransfer getInstance() {
		return instance;
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData) {
		if (object instanceof String && isSupportedType(transferData)) {
			super.javaToNative(((String) object).getBytes(StandardCharsets.UTF_8), transferData);
		}
	}

	@Override
	protected Object nativeToJava(TransferData transferData) {
		Object bytes = super.nativeToJava(transferData);
		return bytes instanceof byte[] ? new String((byte[]) bytes, StandardCharsets.UTF_8) : null;
	}

	@Override
	protected boolean validate(Object object) {
		return object instanceof String;
	}
}
