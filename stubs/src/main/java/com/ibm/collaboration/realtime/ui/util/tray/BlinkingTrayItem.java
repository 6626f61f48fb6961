/* Stand-in for the chat client's platform: the blinking notification icon in the system tray. */
package com.ibm.collaboration.realtime.ui.util.tray;

import com.ibm.collaboration.realtime.util.MultilineTextBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

/**
 * One item in the SWT system tray; without a tray (tray null) every call does nothing. Blinking
 * swaps the image and the inverted image every half second. Each tooltip entry is a key with a
 * context map; a click on the item runs the runnable.
 */
public class BlinkingTrayItem {

	private static final int BLINK_INTERVAL = 500;

	private final TrayItem trayItem;
	private final Map<String, HashMap> entries = new LinkedHashMap<String, HashMap>();
	private Image image;
	private Image invertedImage;
	private boolean visibleOnlyWhenBlinking;
	private boolean blinking;
	private boolean showingInverted;
	private Runnable runnable;
	private MultilineTextBuffer tooltipTextBuffer;

	private final Runnable blinkStep = new Runnable() {
		public void run() {
			if (!blinking || trayItem == null || trayItem.isDisposed()) {
				return;
			}
			showingInverted = !showingInverted;
			trayItem.setImage(showingInverted && invertedImage != null ? invertedImage : image);
			trayItem.getDisplay().timerExec(BLINK_INTERVAL, this);
		}
	};

	public BlinkingTrayItem(Tray tray, int style) {
		trayItem = tray == null ? null : new TrayItem(tray, style);
		if (trayItem != null) {
			trayItem.addListener(SWT.Selection, event -> {
				if (runnable != null) {
					runnable.run();
				}
			});
		}
	}

	public void setImage(Image image) {
		this.image = image;
		if (trayItem != null && !trayItem.isDisposed() && !showingInverted) {
			trayItem.setImage(image);
		}
	}

	public void setInvertedImage(Image invertedImage) {
		this.invertedImage = invertedImage;
	}

	public void setVisibleOnlyWhenBlinking(boolean visibleOnlyWhenBlinking) {
		this.visibleOnlyWhenBlinking = visibleOnlyWhenBlinking;
		if (trayItem != null && !trayItem.isDisposed()) {
			trayItem.setVisible(!visibleOnlyWhenBlinking || blinking);
		}
	}

	public void setRunnable(Runnable runnable) {
		this.runnable = runnable;
	}

	public void setTooltipTextBuffer(MultilineTextBuffer tooltipTextBuffer) {
		this.tooltipTextBuffer = tooltipTextBuffer;
		entries.clear();
		updateTooltip();
	}

	public void appendTooltipText(String key, HashMap context) {
		entries.remove(key);
		entries.put(key, context);
		updateTooltip();
	}

	public void removeTooltipText(String key) {
		entries.remove(key);
		updateTooltip();
	}

	public int getNumberOfTooltipEntries() {
		return entries.size();
	}

	public HashMap getTooltipContextAt(int index) {
		List<HashMap> contexts = new ArrayList<HashMap>(entries.values());
		return index >= 0 && index < contexts.size() ? contexts.get(index) : null;
	}

	public void blinkIcon(boolean blink) {
		if (trayItem == null || trayItem.isDisposed()) {
			return;
		}
		Display display = trayItem.getDisplay();
		if (blink && !blinking) {
			blinking = true;
			trayItem.setVisible(true);
			display.timerExec(BLINK_INTERVAL, blinkStep);
		} else if (!blink && blinking) {
			blinking = false;
			display.timerExec(-1, blinkStep);
			showingInverted = false;
			trayItem.setImage(image);
			trayItem.setVisible(!visibleOnlyWhenBlinking);
		}
	}

	public void hideIcon() {
		blinkIcon(false);
		if (trayItem != null && !trayItem.isDisposed()) {
			trayItem.setVisible(false);
		}
	}

	private void updateTooltip() {
		if (trayItem != null && !trayItem.isDisposed()) {
			trayItem.setToolTipText(entries.isEmpty() ? null : String.join("\n", entries.keySet())); //$NON-NLS-1$
		}
	}
}
