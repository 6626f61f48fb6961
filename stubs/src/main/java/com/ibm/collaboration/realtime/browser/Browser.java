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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;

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
		realBrowser.addListener(SWT.MenuDetect, event -> event.doit = showContextMenu);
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
	 * The SWT Browser fires no DOM events to Java, so the listener is only recorded.
	 */
	public void addBrowserListener(String eventType, String label, ImageDescriptor image, BrowserListener listener) {
		listener.browser = this;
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
