/*
 * Lets a chat browser copy images and selected text to the system clipboard. The constructor
 * installs an expression that decides when copy is offered: for an image element, for an HTML
 * element whose document returns a non-empty selection, or for an IMG or SELECT node name. When
 * the event fires, handleEvent loads the image source through an SWT ImageLoader, from a local
 * path, a downloaded temp file or the raw source, and hands it to copyToClipboard. With no image
 * under the event it copies the browser selection instead.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.browser.Browser;
import com.ibm.collaboration.realtime.browser.MockEvent;
import com.ibm.collaboration.realtime.chat.logging.internal.ChatLoggingPlugin;
import com.ibm.collaboration.realtime.ui.browser.FileDownloaderListener;
import com.ibm.collaboration.realtime.ui.browser.ImageListener;
import com.ibm.collaboration.realtime.ui.util.ChatTextTransfer;
import com.ibm.collaboration.realtime.ui.util.HTMLUtils;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.events.Event;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLImageElement;

class CopyImageListener extends ImageListener {
	private final static Logger	logger	= Logger.getLogger(CopyImageListener.class.getName());

	 public CopyImageListener() {
		// allow to copy text as well as images
		setExpression(new Expression() {
			// The expression answers only TRUE or FALSE, so any context value not matched below
			// disables copy.
			public EvaluationResult evaluate(IEvaluationContext context) throws CoreException {

				Object var = context.getDefaultVariable();
				if (var instanceof HTMLImageElement) {
					return EvaluationResult.TRUE;
				} else if (var instanceof HTMLElement) {
					HTMLElement element = (HTMLElement) var;
					HTMLDocument doc = (HTMLDocument) element.getOwnerDocument();
					// Only these two document classes are probed; any other HTML document falls
					// through to FALSE.
					if (doc.getClass().getName().compareTo("com.ibm.swt.xulrunner.dom.html.JHTMLDocument") == 0
							|| doc.getClass().getName().compareTo("com.ibm.rcp.dombrowser.dom.html.JHTMLDocument") == 0) {
						try {
							// getSelection is found by reflection, which keeps the code free of a
							// compile-time dependency on those document classes; any failure,
							// including a missing method, is swallowed and copy stays disabled.
							Method getSelectionMethod = doc.getClass().getMethod("getSelection", new Class[0]);
							Object selectedText = getSelectionMethod.invoke(doc, new Object[0]);
							if (selectedText instanceof String) {
								String str = (String) selectedText;
								if (str != null && str.length() > 0) {
									return EvaluationResult.TRUE;
								}
							}
						} catch (Throwable t) {
							// ignore - copy is not allowed
						}
					}
				} else if (var instanceof String) {
					// A String default variable is treated as a node name and compared without
					// regard to case, so img and IMG both match.
					String nodeName = (String) var;
					if (nodeName.equalsIgnoreCase("IMG")) {
						return EvaluationResult.TRUE;
					} else if (nodeName.equalsIgnoreCase("SELECT") && !OSUtils.isMac()) {
						// SELECT does not enable copying on Mac
						return EvaluationResult.TRUE;
					}
				}
				return EvaluationResult.FALSE;
			}
		});
	}

	public void handleEvent(Event event) {
		// A null source means the event was not on an image, which selects the selection-copy
		// branch below.
		String imgSrc = getImgSrc(event);
		if (imgSrc != null) {
    		// unescape HTML first
    		String urlString = HTMLUtils.urlDecodeSpecial(imgSrc);
    		final ImageLoader loader = new ImageLoader();
    		try {
	    		if (OSUtils.isWin32() && urlString.indexOf("file:///") == 0) {
	    			// windows will use full "file:///" prefix so work-around it and strip out extra slash
	    			loader.load(urlString.substring("file:///".length()));
	    			// The undecoded source goes into the HTML fragment, while the decoded one is
	    			// used only to load the file.
	    			copyToClipboard(imgSrc, loader);
	    		} else if (urlString.indexOf("file://") == 0) {
	    			// use the truncated "file://" prefix.
	    			loader.load(urlString.substring("file://".length()));
	    			copyToClipboard(imgSrc, loader);
				} else if (urlString.startsWith("http://") || urlString.startsWith("https://")) {
					// The download target is the JVM temp directory, under the file name taken
					// from the URL.
					String tempName = System.getProperty("java.io.tmpdir") + File.separator + getFilenameFromUrl(urlString);
					FileDownloaderListener downloadFinishedListener = new FileDownloaderListener() {
						// Runs once the file is on disk: the image is read into memory before the
						// temp file is deleted, and the clipboard write is posted to the SWT
						// display thread with a null source, so only image data is offered,
						// without the chat HTML fragment.
						public void downloaded(String value) {
							loader.load(value);
							// make sure to clean up
							new File(value).delete();
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									copyToClipboard(null, loader);
								}
							});
						}
					};
					downloadRemoteImage(urlString, tempName, downloadFinishedListener);
				} else {
					// Any other scheme or a plain path is passed to the loader unchanged.
					loader.load(urlString);
					copyToClipboard(imgSrc, loader);
				}
    		} catch (Exception e) {
    			// A failed load or download setup is only logged, and the clipboard is left
    			// unchanged.
    			logger.log(Level.WARNING, e.getMessage(), e);
    		}
		} else { // no image, so copy the selection
			Browser browser = getBrowser();
			// Without selection support, the script fallback runs only for a MockEvent; other
			// events copy nothing.
			if (browser.suportsSelection()) {
				copySelectedToClipboard(browser);
			} else if (event instanceof MockEvent) {
				// use JavaScript to do the copy
				browser.execute("document.execCommand('copy');");
			}
		}
	}

	private void copyToClipboard(String imgSrc, ImageLoader loader) {
		// Both arrays hold one slot per loaded image frame plus one for the HTML fragment when a
		// source is given; for example, two frames and a source give three slots, with the
		// fragment at 0 and the frames at 1 and 2.
		Object[] objData = new Object[loader.data.length + (imgSrc == null ? 0 : 1)];
		Transfer[] transfers = new Transfer[loader.data.length + (imgSrc == null ? 0 : 1)];
		// wire up cut-n-paste of our encoded HTML - in case we're pasting into a chat bubble
		if (imgSrc != null) {
			objData[0] = "<img src=\"" + imgSrc + "\" />"; 
			transfers[0] = ChatTextTransfer.getInstance(); // our Transfer type
		}

		// add images so they can transfer and paste into other apps
		for (int i = 0; i < loader.data.length; i++) {
			objData[i + (imgSrc == null ? 0 : 1)] = loader.data[i];
			transfers[i + (imgSrc == null ? 0 : 1)] = ImageTransfer.getInstance();
		}
		// A fresh clipboard is opened for each copy and disposed right after setContents, so no
		// clipboard handle outlives the call.
		Clipboard cb = new Clipboard(Display.getDefault());
		cb.setContents(objData, transfers);
		cb.dispose();
	}

	private void copySelectedToClipboard(Browser browser) {
		// Hands SwtUtils the browser together with the file paths of two XSLT stylesheets shipped
		// with the chat logging plugin.
		SwtUtils.copySelectedToClipboard(browser, OSUtils.getFilePath(ChatLoggingPlugin.getDefault(), "xslt/DivToTableTransform.xsl"),
				OSUtils.getFilePath(ChatLoggingPlugin.getDefault(), "xslt/ChatXhtmlToTextTransform.xsl"));
	}
}
