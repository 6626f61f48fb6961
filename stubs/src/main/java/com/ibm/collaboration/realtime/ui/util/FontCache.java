/* Stand-in for the chat client's platform: the fonts of the client's theme, by name. */
package com.ibm.collaboration.realtime.ui.util;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;

/**
 * A font defined under the name in the JFace font registry, else the default font: bold for the
 * theme's enabled name fonts. Fonts belong to the registry and must not be disposed.
 */
public class FontCache {

	public static Font getFont(String name) {
		FontRegistry registry = JFaceResources.getFontRegistry();
		if (registry.hasValueFor(name)) {
			return registry.get(name);
		}
		if (name.endsWith("_NAME_FONT") && !name.contains("DISABLED")) { //$NON-NLS-1$ //$NON-NLS-2$
			return registry.getBold(JFaceResources.DEFAULT_FONT);
		}
		return registry.get(JFaceResources.DEFAULT_FONT);
	}
}
