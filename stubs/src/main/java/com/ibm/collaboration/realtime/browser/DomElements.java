/* Stand-in for the chat client's platform: DOM elements of a browser's page, as the client's DOM browser hands them to
 * browser listeners; here only an image element, answering its src. */
package com.ibm.collaboration.realtime.browser;

import java.lang.reflect.Proxy;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLImageElement;

final class DomElements {

	private DomElements() {
	}

	/** An image element with the given src; every other member answers nothing. */
	static EventTarget image(String src) {
		return (EventTarget) Proxy.newProxyInstance(DomElements.class.getClassLoader(), new Class<?>[] { HTMLImageElement.class, EventTarget.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getSrc": //$NON-NLS-1$
							return src;
						case "getNodeName": //$NON-NLS-1$
						case "getTagName": //$NON-NLS-1$
							return "IMG"; //$NON-NLS-1$
						case "toString": //$NON-NLS-1$
							return "<img src=\"" + src + "\">"; //$NON-NLS-1$ //$NON-NLS-2$
						case "hashCode": //$NON-NLS-1$
							return System.identityHashCode(proxy);
						case "equals": //$NON-NLS-1$
							return proxy == args[0];
						default:
							Class<?> type = method.getReturnType();
							// Other members answer false, 0 or null: getAttribute("src") gives
							// null here, whereas a real HTMLImageElement answers its src
							// attribute.
							return type == boolean.class ? Boolean.FALSE : type == short.class ? Short.valueOf((short) 0) : type == int.class ? Integer.valueOf(0) : null;
					}
				});
	}
}
