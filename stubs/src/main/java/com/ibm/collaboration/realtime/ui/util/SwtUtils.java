/* Stand-in for the chat client's platform: SWT helpers. */
package com.ibm.collaboration.realtime.ui.util;

import com.ibm.collaboration.realtime.browser.Browser;

import org.eclipse.jface.action.LegacyActionTools;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class SwtUtils {

	private static final String ELLIPSIS = "..."; //$NON-NLS-1$

	private static final String SELECTION_TEXT = "return window.getSelection() ? window.getSelection().toString() : '';"; //$NON-NLS-1$

	private static final String SELECTION_HTML = "var s = window.getSelection(); if (!s || s.rangeCount == 0) return '';" //$NON-NLS-1$
			+ " var d = document.createElement('div');" //$NON-NLS-1$
			+ " for (var i = 0; i < s.rangeCount; i++) d.appendChild(s.getRangeAt(i).cloneContents());" //$NON-NLS-1$
			+ " return d.innerHTML;"; //$NON-NLS-1$

	/**
	 * The client runs a left-to-right UI.
	 */
	public static boolean isRunningBidiUI() {
		return false;
	}

	public static boolean isBidiCapable() {
		return false;
	}

	public static boolean isCurrentThreadDisplayThread() {
		return Display.getCurrent() != null;
	}

	public static boolean usingHighContrast() {
		return Display.getDefault().getHighContrast();
	}

	/**
	 * The text without its mnemonic markers ("&File" gives "File", "&&" gives "&").
	 */
	public static String removeMnemonic(String text) {
		return text == null ? null : LegacyActionTools.removeMnemonics(text);
	}

	/**
	 * Images are used at their own size.
	 */
	public static ImageDescriptor getScaledImageDescriptor(ImageDescriptor descriptor) {
		return descriptor;
	}

	public static String getBIDITextWithNumbers(String text, int orientation) {
		return text;
	}

	/**
	 * The text as it fits in width pixels drawn with gc's font, cut with "..." when too long.
	 */
	public static String cutText(GC gc, String text, int width) {
		if (text == null || gc.textExtent(text).x <= width) {
			return text;
		}
		int end = text.length();
		while (end > 0 && gc.textExtent(text.substring(0, end) + ELLIPSIS).x > width) {
			end--;
		}
		return text.substring(0, end) + ELLIPSIS;
	}

	public static boolean rightClick(MouseEvent event) {
		return event.button == 3;
	}

	/**
	 * True when the page in the browser has selected text.
	 */
	public static boolean canCopy(Browser browser) {
		if (browser == null || browser.isDisposed()) {
			return false;
		}
		try {
			Object text = browser.getRealBrowser().evaluate(SELECTION_TEXT);
			return text instanceof String && ((String) text).length() > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Puts the page's selection on the clipboard as text and HTML. The transforms are not needed
	 * for this: the browser gives the selected text itself.
	 */
	public static void copySelectedToClipboard(Browser browser, String tableTransformPath, String textTransformPath) {
		if (browser == null || browser.isDisposed()) {
			return;
		}
		Object text = browser.getRealBrowser().evaluate(SELECTION_TEXT);
		if (!(text instanceof String) || ((String) text).length() == 0) {
			return;
		}
		Object html = browser.getRealBrowser().evaluate(SELECTION_HTML);
		Clipboard clipboard = new Clipboard(browser.getDisplay());
		try {
			if (html instanceof String && ((String) html).length() > 0) {
				clipboard.setContents(new Object[] { text, html }, new Transfer[] { TextTransfer.getInstance(), HTMLTransfer.getInstance() });
			} else {
				clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
			}
		} finally {
			clipboard.dispose();
		}
	}

	public static void selectAll(Browser browser) {
		if (browser != null && !browser.isDisposed()) {
			browser.execute("document.execCommand('selectAll');"); //$NON-NLS-1$
		}
	}
}
