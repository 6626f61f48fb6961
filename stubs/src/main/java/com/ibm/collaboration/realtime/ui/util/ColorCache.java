/* Stand-in for the chat client's platform: the colours of the client's theme, by name. */
package com.ibm.collaboration.realtime.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * A theme colour name, or an "#RRGGBB" string, gives one shared Color. Colours need no disposing.
 * An unknown name gives the system's widget background.
 */
public class ColorCache {

	private static final Map<String, String> THEME = new HashMap<String, String>();

	static {
		THEME.put("WINDOW_STATUS_BACKGROUND", "#F4F4F4"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("GRADIENT_TOP", "#FFFFFF"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("GRADIENT_BOTTOM", "#E8EEF4"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("CONTACT_ONLINE", "#000000"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("CONTACT_OFFLINE", "#808080"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("STATUS_OFFLINE_FOREGROUND", "#808080"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("ACTION_BAR_BOTTOM_BORDER", "#C8D2DC"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("TAB_TOOLBAR_GRADIENT_TOP", "#FFFFFF"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("PARTICIPANTLIST_SELECTED_BKG", "#CCE4F7"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("PARTICIPANTLIST_NAME_COLOR", "#1F1F1F"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("PARTICIPANTLIST_FOREGROUND_COLOR", "#F2F2F2"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("PARTICIPANTLIST_BOTTOM_BORDER_COLOR", "#E0E0E0"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("CHATHISTORY_BTN_BACKGROUND", "#666666"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("HISTORY_LEFT_PANEL_BKGRD", "#F7F7F7"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("QUICKFIND_GRADIENT_FROM_ONEUI", "#F0F0F0"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("QUICKFIND_GRADIENT_TO_ONEUI", "#FFFFFF"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("QUICKFIND_BLUE_LINE", "#4178BE"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("SECOND_QUICKFIND_BLUE_LINE", "#C0D4EC"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("QUICKFIND_TEXT_BACKGROUND", "#FFFFFF"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("SELECTED_AND_FOCUS_BACKGROUND", "#CCE4F7"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("SELECTED_AND_FOCUS_FOREGROUND", "#99C9EF"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("SELECTED_AND_FOCUS_FONT", "#000000"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("SELECTED_NOT_FOCUS_BACKGROUND", "#E5E5E5"); //$NON-NLS-1$ //$NON-NLS-2$
		THEME.put("DARK_SEPARATOR_BACKGROUND", "#B4B4B4"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static final Map<String, Color> colors = new HashMap<String, Color>();

	public static synchronized Color getColor(String name) {
		Color color = colors.get(name);
		if (color == null) {
			RGB rgb = toRGB(THEME.getOrDefault(name, name));
			if (rgb == null) {
				return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
			}
			color = new Color(rgb);
			colors.put(name, color);
		}
		return color;
	}

	/**
	 * The client runs its classic theme.
	 */
	public static boolean isOneUITheme() {
		return false;
	}

	private static RGB toRGB(String hex) {
		if (hex == null || !hex.matches("#[0-9A-Fa-f]{6}")) { //$NON-NLS-1$
			return null;
		}
		int value = Integer.parseInt(hex.substring(1), 16);
		return new RGB((value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF);
	}
}
