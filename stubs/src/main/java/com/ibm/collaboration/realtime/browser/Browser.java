/* Stand-in for the chat client's platform: the client's browser widget, a wrapper over the SWT Browser. */
package com.ibm.collaboration.realtime.browser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.w3c.dom.Document;
import org.w3c.dom.events.EventTarget;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

/**
 * The SWT Browser does the work. Its progress and location events are passed on to this
 * wrapper's listeners: completed after each page load (also after setText), changing before each
 * navigation, where a listener may set doit to false to stop it.
 */
public class Browser {

	private final org.eclipse.swt.browser.Browser realBrowser;
	private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<ProgressListener>();
	private final List<LocationListener> locationListeners = new CopyOnWriteArrayList<LocationListener>();
	private boolean showContextMenu = true;
	/** The "contextmenu" listeners with their labels, in the order they were added. */
	private final List<Object[]> contextMenuListeners = new CopyOnWriteArrayList<Object[]>();

	public Browser(Composite parent, int style) {
		realBrowser = new org.eclipse.swt.browser.Browser(parent, style);
		// The transcript page calls conversationScroll(conversationID) when it is scrolled to its top: the client
		// posts ConversationScroll, so that older history is fetched.
		new BrowserFunction(realBrowser, "conversationScroll") { //$NON-NLS-1$
			@Override
			public Object function(Object[] arguments) {
				MessageEvent scroll = new MessageEvent(MessageEventConstants.ConversationScroll);
				scroll.setProperty("browser", Browser.this); //$NON-NLS-1$
				if (arguments.length > 0 && arguments[0] instanceof String)
					scroll.setProperty("conversationID", arguments[0]); //$NON-NLS-1$
				MessageProcessor.getInstance().postMessageEvent(scroll);
				return null;
			}
		};
		realBrowser.addListener(SWT.MenuDetect, event -> {
			event.doit = showContextMenu;
			if (showContextMenu && !contextMenuListeners.isEmpty()) {
				event.doit = false;
				showClientContextMenu(event.x, event.y);
			}
		});
		realBrowser.addProgressListener(new org.eclipse.swt.browser.ProgressListener() {
			public void changed(org.eclipse.swt.browser.ProgressEvent event) {
				ProgressEvent e = new ProgressEvent(Browser.this);
				for (ProgressListener l : progressListeners) {
					l.changed(e);
				}
			}

			public void completed(org.eclipse.swt.browser.ProgressEvent event) {
				ProgressEvent e = new ProgressEvent(Browser.this);
				for (ProgressListener l : progressListeners) {
					l.completed(e);
				}
			}
		});
		realBrowser.addLocationListener(new org.eclipse.swt.browser.LocationListener() {
			public void changing(org.eclipse.swt.browser.LocationEvent event) {
				LocationEvent e = new LocationEvent(Browser.this, event.location);
				e.doit = event.doit;
				for (LocationListener l : locationListeners) {
					l.changing(e);
				}
				event.doit = e.doit;
			}

			public void changed(org.eclipse.swt.browser.LocationEvent event) {
				LocationEvent e = new LocationEvent(Browser.this, event.location);
				for (LocationListener l : locationListeners) {
					l.changed(e);
				}
			}
		});
	}

	public static Class<?> getRealBrowserClass() {
		return org.eclipse.swt.browser.Browser.class;
	}

	public org.eclipse.swt.browser.Browser getRealBrowser() {
		return realBrowser;
	}

	public boolean setText(String html) {
		return realBrowser.setText(html);
	}

	public boolean execute(String script) {
		return realBrowser.execute(script);
	}

	/**
	 * The SWT Browser gives no DOM of its page.
	 */
	public Document getDocument() {
		return null;
	}

	/**
	 * The page's selection is read through script, so it is available.
	 */
	public boolean suportsSelection() {
		return true;
	}

	public void addProgressListener(ProgressListener listener) {
		progressListeners.add(listener);
	}

	public void removeProgressListener(ProgressListener listener) {
		progressListeners.remove(listener);
	}

	public void addLocationListener(LocationListener listener) {
		locationListeners.add(listener);
	}

	public void removeLocationListener(LocationListener listener) {
		locationListeners.remove(listener);
	}

	/**
	 * The SWT Browser fires no DOM events to Java. A "contextmenu" listener becomes an item of the
	 * client's own menu, shown instead of the page's on a right click; other listeners are only
	 * recorded.
	 */
	public void addBrowserListener(String eventType, String label, ImageDescriptor image, BrowserListener listener) {
		listener.browser = this;
		if ("contextmenu".equals(eventType)) { //$NON-NLS-1$
			contextMenuListeners.add(new Object[] { label, listener });
		}
	}

	/** What is under the pointer: the node name, an image's src, and the page's selected text. */
	private static final String POINTED = "var e = document.elementFromPoint(%d, %d);" //$NON-NLS-1$
			+ " var s = window.getSelection() ? window.getSelection().toString() : '';" //$NON-NLS-1$
			+ " return [e ? e.nodeName : '', e && e.nodeName == 'IMG' ? e.getAttribute('src') : '', s];"; //$NON-NLS-1$

	/**
	 * The menu of the "contextmenu" listeners. Each item is enabled as its listener's expression
	 * says for what the user pointed at: the image element, "SELECT" when text is selected, else
	 * the node name. Choosing an item hands the listener an event whose target is that image, or
	 * none.
	 */
	private void showClientContextMenu(int x, int y) {
		Point point = realBrowser.toControl(x, y);
		Object[] pointed = null;
		try {
			Object result = realBrowser.evaluate(String.format(POINTED, point.x, point.y));
			pointed = result instanceof Object[] ? (Object[]) result : null;
		} catch (RuntimeException e) {
			// the page cannot answer: nothing is pointed at
		}
		String nodeName = pointed != null && pointed[0] instanceof String ? (String) pointed[0] : ""; //$NON-NLS-1$
		String src = pointed != null && pointed[1] instanceof String ? (String) pointed[1] : ""; //$NON-NLS-1$
		String selection = pointed != null && pointed[2] instanceof String ? (String) pointed[2] : ""; //$NON-NLS-1$
		EventTarget target = "IMG".equalsIgnoreCase(nodeName) && src.length() > 0 ? DomElements.image(src) : null; //$NON-NLS-1$
		Object variable = target != null ? target : selection.length() > 0 ? "SELECT" : nodeName; //$NON-NLS-1$
		Menu menu = new Menu(realBrowser);
		for (Object[] entry : contextMenuListeners) {
			BrowserListener listener = (BrowserListener) entry[1];
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText((String) entry[0]);
			item.setEnabled(listener.isEnabledFor(variable));
			item.addListener(SWT.Selection, e -> listener.handleEvent(new MockEvent("contextmenu") { //$NON-NLS-1$
				@Override
				public EventTarget getTarget() {
					return target;
				}
			}));
		}
		menu.addListener(SWT.Hide, e -> realBrowser.getDisplay().asyncExec(menu::dispose));
		menu.setLocation(x, y);
		menu.setVisible(true);
	}

	/**
	 * Scripts of the page call no Java classes here.
	 */
	public void setCreatorClassLoader(ClassLoader loader) {
	}

	public void addJavaScriptAllowedClass(String className) {
	}

	/**
	 * Whether the browser's own context menu opens on a right click.
	 */
	public void setShowContextMenu(boolean show) {
		showContextMenu = show;
	}

	public boolean isShowContextMenu() {
		return showContextMenu;
	}

	public boolean isDisposed() {
		return realBrowser.isDisposed();
	}

	public void dispose() {
		realBrowser.dispose();
	}

	public Display getDisplay() {
		return realBrowser.getDisplay();
	}

	public Composite getParent() {
		return realBrowser.getParent();
	}

	public void setLayoutData(Object layoutData) {
		realBrowser.setLayoutData(layoutData);
	}

	public boolean setFocus() {
		return realBrowser.setFocus();
	}

	public boolean isFocusControl() {
		return realBrowser.isFocusControl();
	}

	public Font getFont() {
		return realBrowser.getFont();
	}

	public void setFont(Font font) {
		realBrowser.setFont(font);
	}

	public Accessible getAccessible() {
		return realBrowser.getAccessible();
	}

	public void addControlListener(ControlListener listener) {
		realBrowser.addControlListener(listener);
	}

	public void addDisposeListener(DisposeListener listener) {
		realBrowser.addDisposeListener(listener);
	}
}
