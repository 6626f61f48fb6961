/*
 * Supplies the chat controller through the extension-factory contract: create() returns the object
 * ImChatPlugin already holds, instead of building one.
 */
package com.ibm.collaboration.realtime.chatwindow;

import org.eclipse.core.runtime.IExecutableExtensionFactory;

/**
 * Hands the plug-in's one chat controller to the client's service hub as the
 * {@link ChatControllerService} (contributed in plugin.xml).
 */
public class ChatControllerServiceFactory implements IExecutableExtensionFactory {

	public Object create() {
		return ImChatPlugin.getDefault().getImChatController();
	}
}
