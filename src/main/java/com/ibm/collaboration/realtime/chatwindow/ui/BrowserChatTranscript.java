package com.ibm.collaboration.realtime.chatwindow.ui;

import com.ibm.collaboration.realtime.browser.Browser;
import com.ibm.collaboration.realtime.browser.LocationEvent;
import com.ibm.collaboration.realtime.browser.LocationListener;
import com.ibm.collaboration.realtime.browser.ProgressEvent;
import com.ibm.collaboration.realtime.browser.ProgressListener;
import com.ibm.collaboration.realtime.chat.bubble.HTMLJobFactory;
import com.ibm.collaboration.realtime.chat.logging.IChatLoggingService;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.chat.logging.internal.file.FileChatTranscript;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowUtil;
import com.ibm.collaboration.realtime.chatwindow.LazyLoadingImages;
import com.ibm.collaboration.realtime.chatwindow.ShowHideEmoticonsJob;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatTranscriptMessage;
import com.ibm.collaboration.realtime.chatwindow.chathistory.ChatWindowHistoryUiHelper;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.template.TranscriptWriter;
import com.ibm.collaboration.realtime.core.CorePlugin;
import com.ibm.collaboration.realtime.ui.ExecutableFileDialog;
import com.ibm.collaboration.realtime.ui.ExplorerWindow;
import com.ibm.collaboration.realtime.ui.LiveTextProvider;
import com.ibm.collaboration.realtime.ui.LiveTextProviderUtil;
import com.ibm.collaboration.realtime.ui.UiPlugin;
import com.ibm.collaboration.realtime.ui.util.CustomAccessibleEvent;
import com.ibm.collaboration.realtime.ui.util.HTMLUtils;
import com.ibm.collaboration.realtime.ui.util.HTMLUtilsAdapter;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.LiveTextCoreUtils;
import com.ibm.collaboration.realtime.util.LogUtils;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.collaboration.realtime.util.PerformanceMgr;
import com.ibm.collaboration.realtime.util.PlatformUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BrowserChatTranscript {
	/**
	 * Matches by prefix, so every div whose class attribute begins with messageBlock is counted
	 * and culled.
	 */
	public final static String CHATMSGHTMLSTART = "<div class=\"messageBlock"; 
	public final static String INTERNALLINK = "http://internallink"; //$NON-NLS-1$
	private final static Logger logger = Logger.getLogger(BrowserChatTranscript.class.getName());
    private final static Logger browserLogger = Logger.getLogger("st.chat.browser"); //$NON-NLS-1$
	/**
	 * Only the initial capacity. The buffer grows as needed.
	 */
	private static final int BUFSIZETRANSCRIPT = 64*1024;
	private static final int TRANSCRIPTGROWTHDELTA = 1;

	private Browser browser = null;
	
	/** The internal buffer of text in the transcript. This must be synchronized for access and updating. */
	private StringBuffer internalTranscript;
	/**
	 * Guards internalTranscript.
	 */
	private Object muxInternalTranscript = new Object();
	
	private static final String tailText = "</div></body></html>"; //$NON-NLS-1$

	/**Specifies whether or not current OS is ForAccess or not **/
	private boolean isForAccess = false;
	
	/**Javascript start text */
	private StringBuffer header;
	private StringBuffer fileHeader;
	
	boolean timestampsOn = true;
	/**
	 * If the chat archive is enabled, show historical messages in the browser 
	 */
	boolean showContext;
	/**
	 * Use css class for Properties->Show Chat History
	 */
	boolean useContextClass;
	boolean isLoggingEnabled = true;
	/** is the transcript being logged as the chat goes.*/
	boolean isLogging = true;
	/** The transcript we are writing to */
	private IChatTranscript chatTranscript;
	
	/** The font of the browser */
	private FontData browserFontData = null;
	
	/** The css (for cascading stylesheets) of the transcript. */
	private static String cssText = null;
	private String partnerCss = null;
	private String conversationID = null;
	
	/** The end of line string used in the generated HTML. */
	private final static String NEWLINE = "\r\n"; //$NON-NLS-1$
	private final static String TAG_LINK = "a"; //$NON-NLS-1$
	private final static String TAG_LINK_PARM = "href"; //$NON-NLS-1$
	
	/** These are the HTML style settings that can be configured from the preferences */
	private static String bodyStyle = ""; //$NON-NLS-1$
	private static String messageBlockStyle = ".messageBlock { margin-left:4px; margin-bottom:3px }"; //$NON-NLS-1$
	private static String messageStyle = ".message { margin-left:100px; word-wrap:break-word; }"; //$NON-NLS-1$
	private static String messageContStyle = ".messageCont { margin-left:100px; word-wrap:break-word; }"; //$NON-NLS-1$
	private static String otherStyle = ".other { color:#39577a;font-family:Tahoma,Arial,Lucida Grande;vertical-align:top;font-weight:bold;font-style:normal; float:left; width:95px; white-space:nowrap; }"; //$NON-NLS-1$
	private static String myselfStyle = ".myself { color:#da8103;font-family:Tahoma,Arial,Lucida Grande;font-style:normal;font-weight:bold; float:left; width:95px; white-space:nowrap; }"; //$NON-NLS-1$
	private static String otherContStyle = ".otherCont { font-size:8px;text-align:right; color:#39577a;font-family:Arial,Lucida Grande;font-style:normal;vertical-align:top;font-weight:bold; float:left; width:95px; }"; //$NON-NLS-1$
	private static String myselfContStyle = ".myselfCont { font-size:8px;text-align:right; color:#da8103;font-family:Arial,Lucida Grande;font-style:normal;vertical-align:top;font-weight:bold; float:left; width:95px; }"; //$NON-NLS-1$
	private static String systemStyle = ".system { margin-left:4px; word-wrap:break-word;color:#da8103;font-family:Tahoma,Arial,Lucida Grande; }"; //$NON-NLS-1$
	private static String showTimestampStyle = ".showTimestamp { margin-right:3px; float:right; color:#999999;font-family:Tahoma,Arial,Lucida Grande;font-style:normal; }"; //$NON-NLS-1$

	/** Flag indicating that the next message received into the transcript needs a header inserted for it . Also for clearing and
	 * setting the transcript.*/
	private boolean firstNewMessage = true;
	
	private String currentName = ""; //$NON-NLS-1$
	private String currentValue = ""; //$NON-NLS-1$
	
	/** Image for alert bar at top of chat window */
	private String alertImage = null;
	/** String for first line of alert area at top of chat window */
	private String alertTitle = null;
	/** String for second line of alert area at top of chat window */
	private String alertDesc = null;
	/** Whether the alert area can be dismissed by the user via a close X */
	private boolean alertCloseable = false;
	
	/** Whether this chat alert area is for reporting that a conversation was closed, or if that 
	 * icon means something different */
	private boolean isOfflineChatAlert = false;
	
	
	/**
	 * True from a full setText until the page reports that loading completed.
	 */
	private boolean isSetting = false;

	/**
	 * Holds text that arrives while isSetting is true or while there is no browser. The progress
	 * listener flushes it.
	 */
	private StringBuffer tempBufferText = null;
	private StringBuffer tempBufferTextAnnotated = null;
	/**
	 * History text that arrives while isSetting is true; flushed without saving it to the log.
	 */
	private StringBuffer tempHistoryText = null;
	private StringBuffer tempHistoryTextAnnotated = null;
	/**
	 * -1 until read from preferences. Positive values enable culling, and 0 turns it off.
	 */
	private int transcriptLimit = -1;
	private static String scriptStr;

	private HTMLUtils htmlUtils = null;

	/**
	 * Set once setTranscript has attached a transcript or cleared it.
	 */
	private boolean doneSettingTranscript = false;

	/** The last font of the browser, kept for re-use when the browser is restored. */
	private Font lastFont = null;

	private boolean cachedShowContextMenu;

	private boolean allowCacheBrowser = true;
	private boolean browserIsCached = false;
	private boolean transcriptHasContent = false;
	
	/**
	 * Guards chatTranscript, doneSettingTranscript and historyBuf.
	 */
	private Object muxTranscript = new Object();
	private ArrayList<IBrowserChatTranscriptListener> listeners;
		
	private boolean allowLiveText = true;
	private Composite cmpBrowser = null;
	private boolean enableImagesLazyLoading;
	private static final String DIVDATESTAMPCLASS = "datestamp dsDisplay"; //$NON-NLS-1$
	private static final String DIVDATESTAMPSTART;
	
	private static final String DIVHISTORY = "divHistory"; //$NON-NLS-1$
	private static final String DIVHISTORYTAGSTART;
	
	private static final String DIVLOADTRANSCRIPT = "divLoadTranscript"; //$NON-NLS-1$
	private static final String DIVLOADTRANSCRIPTSTART;
	private static final String DIVLOADTRANSCRIPTHTML;
	private static final String DIVLOADTRANSCRIPTHTMLINNER;
	private static final String DIVTRANSCRIPT = "divTranscript"; //$NON-NLS-1$
	/**
	 * Fixed for each class load by the time suffix. changing() compares against it for exact
	 * equality.
	 */
	private static final String LOADTRANLINK = "http:\\loadtranlink" + System.currentTimeMillis(); //$NON-NLS-1$
	private static final String DIV_END = "</div>";	 //$NON-NLS-1$

	/**
	 * Keeping this list in sync with the content in the browser.
	 */
	private volatile List<ChatTranscriptMessage> chatTranscriptObjects = new ArrayList<ChatTranscriptMessage>();
	
	/**
	 * PSNs waiting for the message with that signature to be tracked.
	 */
	private Map<String, Long> mapOfPSNsBySignature = new HashMap<String,Long>();
	
	/**
	 * Held by appendText with a message object and by appendTextFromHistory.
	 */
	private Object mutexForTranscript = new Object();	
	
	private StringBuffer historyBuf = new StringBuffer();
	private boolean isEmptyContent = false;
	private boolean isPrepend = false;
	private static final int imagePreLoadOffset;

	private final LocationListener locationListener = new LocationListener() {

		public void changed(LocationEvent event) {}

		public void changing(LocationEvent event) {
		
			// Executable file links on Windows are held for confirmation. Status 10 opens the
			// location externally, OK lets the browser navigate to it, and anything else cancels.
			if (OSUtils.isWin32() && ImChatWindowUtil.isFileExcutableOnWin32(event.location)){
							
				event.doit = false;
				int status =  new ExecutableFileDialog(Display.getCurrent().getActiveShell(), event.location.trim()).open();
				// 10: open the location in the external browser
				if(10 == status) {
					ExplorerWindow.launchBrowser(event.location, event.location);
				} else if (status == IDialogConstants.OK_ID) {
					event.doit = true;
				}		
				return;
			}
		
			// On Mac and Linux, OK saves a copy through a save dialog instead of opening the file.
			// Copy failures are only printed.
			if ((OSUtils.isMac() || OSUtils.isLinux())  && ImChatWindowUtil.isFileExcutableOnMacAndLinux(event.location)){
				
				event.doit = false;
				ExecutableFileDialog dialog = new ExecutableFileDialog(Display.getCurrent().getActiveShell(), event.location.trim());
				int status =  dialog.open();
				// 10: open the location in the external browser
				if(10 == status) {
					ExplorerWindow.launchBrowser(event.location, event.location);
				} else if (status == IDialogConstants.OK_ID) {
					FileDialog fDialog = new FileDialog(new Shell(Display.getCurrent()), SWT.SAVE);
					fDialog.setText(com.ibm.collaboration.realtime.ui.strings.Messages.executable_file_save);
					fDialog.setFileName(event.location.trim());
					String fDialogPath = fDialog.open();
			   		
					if (fDialogPath != null) {
						try {
							/* Copy the file from the source to the chosen location */
							FileOutputStream writeOut = new FileOutputStream(fDialogPath);
							String fSourcePath = event.location.trim().substring(8);
							FileInputStream fileInput = new FileInputStream(fSourcePath);
							byte[] buff = new byte[1000];
							int bytesRead;
							while ( (bytesRead = fileInput.read(buff)) > -1)
							{
								writeOut.write(buff, 0, bytesRead);
							}
							
							fileInput.close();          
							writeOut.close();
							
						} catch (FileNotFoundException e) { 
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					dialog.close();
				}
				return;
			}			   
					
			if (   (event.location != null)
				&& (event.location.trim().length() > 0)
				&& (!event.location.equals("file:///")) //$NON-NLS-1$ //
				&& (!event.location.equals("about:blank")) //$NON-NLS-1$ // 
				&& (!event.location.startsWith("javascript:")) //$NON-NLS-1$
				&& ((event.location.indexOf("applewebdata://")) != 0) //$NON-NLS-1$
				) {
				if (event.location.matches("^http://www\\.\\d+/$")) { //$NON-NLS-1$
					// Ignore bogus locations like http://www.1/
					event.doit = false;
				} else if (!event.location.equals("file:///#")) //$NON-NLS-1$
				{
					// The load-transcript link and internal links are handled inside this window
					// and never launch a browser.
					if (event.location.equals(LOADTRANLINK)) {
						event.doit = false;
						loadEntireTranscript();
						return;
					} else if (event.location.startsWith(INTERNALLINK)){
						event.doit = false;
						return;
					}
					// On Windows use three slashes for file URLs and decode them
					String location = event.location;
					if (OSUtils.isWin32() && event.location.startsWith("file://")) { //$NON-NLS-1$
						location = "file:///" + event.location.substring("file://".length()); //$NON-NLS-1$ //$NON-NLS-2$
						try {
							// decode escapes such as %20
							location = URLDecoder.decode(location, "UTF-8"); //$NON-NLS-1$
						}
						catch (UnsupportedEncodingException e) {
						}
					}

					// Find the default web browser and use it
					// to open the URL specified.		
					ExplorerWindow.launchBrowser(location, location);
				}
				// Keeps the embedded page from ever navigating away from the transcript.
				event.doit = false;
			}
		}

	};

	static {
		DIVDATESTAMPSTART = NLS.bind("<div class=\"{0}\">", DIVDATESTAMPCLASS); //$NON-NLS-1$
		DIVHISTORYTAGSTART = NLS.bind("<div id=\"{0}\"", DIVHISTORY); //$NON-NLS-1$
		DIVLOADTRANSCRIPTSTART = NLS.bind("<div id=\"{0}\"", DIVLOADTRANSCRIPT); //$NON-NLS-1$
		// Built once. The link's href is LOADTRANLINK.
		DIVLOADTRANSCRIPTHTMLINNER = NLS.bind(TranscriptWriter.systemMsg, NLS.bind("<a href=\"" + LOADTRANLINK + "\">{0}</a>", Messages.moreTranscriptTip)); //$NON-NLS-1$ //$NON-NLS-2$
		DIVLOADTRANSCRIPTHTML = DIVLOADTRANSCRIPTSTART + ">" + DIVLOADTRANSCRIPTHTMLINNER + DIV_END; //$NON-NLS-1$
		
		// Get the preference for lazily loaded images.
		imagePreLoadOffset = Platform.getPreferencesService().getInt("com.ibm.collaboration.realtime", //$NON-NLS-1$
		           "imagesPreloadOffset", 50, null);//Offset from above or below the 'visible' chat area //$NON-NLS-1$
				
		// Get the highlighting JavaScript resources	   
		InputStream inStream = null;
		try {
			// highlight.js is loaded once for all instances. A failure is only logged and leaves
			// scriptStr unset.
			inStream = FileLocator.openStream(ImChatPlugin.getDefault().getBundle(), new Path("/css/highlight.js"), false); //$NON-NLS-1$
	
			scriptStr = ImChatWindowUtil.loadFile(inStream, NEWLINE);
			
			inStream.close();
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/**
	 * Initializes me from the chat preferences.
	 */
	public BrowserChatTranscript() {
		
		this.internalTranscript = new StringBuffer(BUFSIZETRANSCRIPT);
		isForAccess = OSUtils.isForAccess();
		header = new StringBuffer();
		
		transcriptLimit = ImChatPlugin.getDefault().getPluginPreferences().getInt("transcript.view.limit"); //$NON-NLS-1$
		// Limits from 1 to 29 are raised to 30. Zero or less means no culling at all.
		if (transcriptLimit < 30 && transcriptLimit > 0) {
			transcriptLimit = 30;
		}
		
		allowCacheBrowser = ImChatPlugin.getDefault().getPrefAsBoolean(
				"ProvideTabbedBrowserCache"); //$NON-NLS-1$
				
		final IChatLoggingService cls = ImChatPlugin.getDefault().getImChatController().getChatLoggingService();
		if (cls != null){
			showContext = cls.isShowingContext();
			useContextClass = cls.isShowingContextBackground();
			this.isLoggingEnabled = cls.isLogging();
		}else{
			useContextClass = false;
			showContext = true;
			this.isLoggingEnabled = false;
		}		
		// Browser caching is switched off when culling is active but logging is not.
		if (allowCacheBrowser && transcriptLimit > 0 && !isLoggingEnabled) {
			allowCacheBrowser = false;
		}
				

		// Persistent chat turns caching back on regardless of the checks above.
		if (CorePlugin.getDefault().isImPersistentChatEnabled()) {
			allowCacheBrowser = true;
		}
	}
	
	/**
	 * Allows a client to set usage of LiveText to false.
	 * This will superseed any preference supplied usage settings.
	 */
	public void setAllowUsingLiveText(final boolean use) {
		this.allowLiveText = use;
	}
	
	/**
	 * Checks for allowed LiveText usage.
	 * Note: If {@link #setAllowUsingLiveText(boolean)} is used to set it to 'false',
	 * the prefs will be ignored. 
	 * @return
	 */
	public boolean isUsingLiveText() {
        if (this.allowLiveText && LiveTextCoreUtils.liveTextEnabled()) {
            return true;
        }		
		return false;
	}

	
	public void addListener(IBrowserChatTranscriptListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<IBrowserChatTranscriptListener>();
		}
		listeners.add(listener);
	}
	
	public void removeListener(IBrowserChatTranscriptListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * @param checkLogging true if should also check if we are logging
	 */
    private boolean canCullBrowser(boolean checkLogging) {
        // A positive limit enables browser culling. Memory culling, when checkLogging is set, also
        // requires both isLogging and isLoggingEnabled.
        boolean bl = this.transcriptLimit > 0;
        if (checkLogging) {
            if (bl && this.isLogging && this.isLoggingEnabled) {
                return true;
            }
            return false;
        }
        return bl;
    }

	/**
	 * Sets the BrowserChatTranscript fontData used for htmlized text
	 * @param browserFontData - fontData for the transcript display.
	 */
	public void setBrowserFontData(FontData browserFontData) {
		this.browserFontData = browserFontData;
	}

	public static void resetStyleFromPrefs(IPreferenceStore plugInStore) {
		cssText = ImChatWindowUtil.getCssContents(null);
		String bodyStyleTemp = plugInStore.getString("bodyStyle"); //$NON-NLS-1$
		String transcriptStyleTemp = plugInStore.getString("transcriptStyle"); //$NON-NLS-1$
		String messageBlockStyleTemp = plugInStore.getString("messageBlockStyle"); //$NON-NLS-1$
		String messageStyleTemp = plugInStore.getString("messageStyle"); //$NON-NLS-1$
		String messageContStyleTemp = plugInStore.getString("messageContStyle"); //$NON-NLS-1$
		String otherStyleTemp = plugInStore.getString("otherStyle"); //$NON-NLS-1$
		String myselfStyleTemp = plugInStore.getString("myselfStyle"); //$NON-NLS-1$
		String systemStyleTemp = plugInStore.getString("systemStyle"); //$NON-NLS-1$
		String showTimestampStyleTemp = plugInStore.getString("showTimestampStyle"); //$NON-NLS-1$
		String otherContTemp = plugInStore.getString("otherCont"); //$NON-NLS-1$
		String myselfContTemp = plugInStore.getString("myselfCont"); //$NON-NLS-1$
		if (bodyStyleTemp != null && bodyStyleTemp.length() > 0) {
			bodyStyle = bodyStyleTemp;
		}
		 
		if (transcriptStyleTemp != null && transcriptStyleTemp.length() > 0) {
		 
		}
		if (messageBlockStyleTemp != null && messageBlockStyleTemp.length() > 0) {
			messageBlockStyle = messageBlockStyleTemp;
		}
		if (messageStyleTemp != null && messageStyleTemp.length() > 0) {
			messageStyle = messageStyleTemp;
		}
		if (messageContStyleTemp != null && messageContStyleTemp.length() > 0) {
			messageContStyle = messageContStyleTemp;
		}
		if (otherStyleTemp != null && otherStyleTemp.length() > 0) {
			otherStyle = otherStyleTemp;
		}
		if (myselfStyleTemp != null && myselfStyleTemp.length() > 0) {
			myselfStyle = myselfStyleTemp;
		} 
		if (systemStyleTemp != null && systemStyleTemp.length() > 0) {
			systemStyle = systemStyleTemp;
		}
		if (showTimestampStyleTemp != null && showTimestampStyleTemp.length() > 0) {
			showTimestampStyle = showTimestampStyleTemp;
		} 
		if (otherContTemp != null && otherContTemp.length() > 0) {
			otherContStyle = otherContTemp;
		}
		if (myselfContTemp != null && myselfContTemp.length() > 0) {
			myselfContStyle = myselfContTemp;
		} 
	}

	/**
	 * @param isLogging The isLogging to set.
	 */
	public void setLogging(boolean isLogging) {
		this.isLogging = isLogging;
	}
	
	public IChatTranscript getTranscript() {
		return chatTranscript;
	}

	/**
	 * Remove all transcript history from the Browser.
	 */
	public void resetTranscript() {
		this.internalTranscript = new StringBuffer(BUFSIZETRANSCRIPT);
		// Later appends are not logged until setTranscript attaches a transcript again.
		chatTranscript = null;
		redraw();
	}
	/**
	 * Are the contents of me empty? Checks the internal transcript buffer
	 * and whether the transcript already had contents when it was set.
	 * @return true if the transcript is empty.
	 */
	public boolean isContentsEmpty() {
		synchronized (muxInternalTranscript) {
			// Content already in the source transcript counts as non-empty even when the buffer is
			// empty.
			return this.internalTranscript.length() == 0 && transcriptHasContent == false; 
		}
	}

	/**
	 * Get the contents of the transcript.
	 * 
	 * <b>Note:</b> This method only returns the last N messages defined by a
	 * given preference value and user context setting. 
	 * @return a string containing the transcript currently in the Browser.
	 */
	public String getContents() {
		return getText();
	}
	
	/**
	 * Get the contents of the transcript 
	 * 
	 * Note: It is NOT the entire transcript, since some of it may have been culled to reduce memory usage.
	 * @return a string containing the transcript currently in the Browser.
	 */
	public String getContentsIncludingHistory() {
		return internalTranscript.toString();
	}

	/**
	 * Restores the transcript to all messages -- past, current, and future.
	 * That is, do not cull any memory usage.
	 */
	private void loadEntireTranscript() {
		// The full text is re-read from chatTranscript only when memory culling with logging was
		// active. Otherwise the limit is simply lifted and the page redrawn.
		if (canCullBrowser(true)) {
			synchronized (this.muxInternalTranscript) {
				this.internalTranscript = new StringBuffer(BUFSIZETRANSCRIPT);
			}
			doneSettingTranscript = false;
			// A limit of 0 turns off all further culling for this transcript.
			transcriptLimit = 0;
			// Together with showContext, this makes the following setTranscript do a full redraw
			// with the whole log as history.
			firstNewMessage = true;
			showContext = true;
			Job entireReader = new Job("loadEntireTranscript") { //$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {
					if (chatTranscript != null) {
						chatTranscript.getContentsWithoutHeaderAndFooter();
					}
					// setTranscript must run on the UI thread.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							setTranscript(chatTranscript);
						}
					});						
					return Status.OK_STATUS;
				}				
			};
			entireReader.setSystem(true);
			entireReader.schedule();						
		} else {
			transcriptLimit = 0;
			redraw();
		}
	}

	/**
	 * Sets the transcript we are writing to, adds the header HTML and footer HTML
	 * and merges the earlier contents into the browser.
	 */
	public void setTranscript(IChatTranscript transcript) {
		doneSettingTranscript = false;
		IChatTranscript oldTranscript = chatTranscript;
		String initialTranscript = null;
		boolean icons = ImChatPlugin.getDefault().getPrefAsBoolean("showemoticons"); //$NON-NLS-1$
		// Only a switch from a two-way to an N-way chat carries the old transcript's text forward.
		// That text is also kept in historyBuf.
		boolean isTwoWayToNwayChat = oldTranscript != null
				&& !oldTranscript.isChatNWay()
				&& transcript != null
				&& transcript.isChatNWay();
		if (isTwoWayToNwayChat) {
			synchronized (oldTranscript) {
				initialTranscript = oldTranscript.getContentsWithoutHeaderAndFooter();
				// keep the old transcript as history
				if (initialTranscript != null) {
					historyBuf.append(initialTranscript);
				}
			}
			if (initialTranscript != null) {
				initialTranscript = ShowHideEmoticonsJob.processText(initialTranscript, !icons);
			}
			// Under Notes, if the old transcript gave nothing usable (null, empty or the text
			// "null") and the new one is not the Notes transcript, the accumulated historyBuf is
			// used instead.
			if ((initialTranscript == null || initialTranscript.length() < 1 
					|| "null".equalsIgnoreCase(initialTranscript)) && PlatformUtil.isNotes() //$NON-NLS-1$
					&& !transcript.getClass().getName().equalsIgnoreCase("com.ibm.workplace.notes.im.transcript.NotesChatTranscript") //$NON-NLS-1$
					&& historyBuf != null) {
				initialTranscript = historyBuf.toString();
			} else if (initialTranscript == null) {
				initialTranscript = ""; //$NON-NLS-1$
			}
		}
		// A null transcript only detaches the current one. The buffers and the page are left as
		// they are.
		if (transcript == null) {
			synchronized (muxTranscript) {
				chatTranscript = null;
				doneSettingTranscript = true;				
			}
			return;
		}
		
		// By default assume no transcript already exists for the browser.
		transcriptHasContent = false;
		// Peek to see if the source of the new transcript contains anything already.
		if (transcript instanceof FileChatTranscript) {
			// FileChatTranscript answers from getHasContents without reading its text.
			transcriptHasContent = ((FileChatTranscript) transcript).getHasContents();
		} else {
			String text = transcript.getContentsWithoutHeaderAndFooter();
			if (text != null && text.length() > 0) {
				// Yes, data exists already.
				transcriptHasContent = true;
			}
		}
		
		// With showContext on, the new transcript's own contents replace any history from a
		// two-way switch. Emoticon processing and lazy-image parsing are applied first.
		if (showContext) {
			initialTranscript = transcript.getContentsWithoutHeaderAndFooter();
			if (initialTranscript!= null) {
				initialTranscript = LazyLoadingImages.parseContent(ShowHideEmoticonsJob.processText(initialTranscript, !icons));
			}
		}
		
		// Write the current contents to the new transcript.
		String oldContents = getText();
		if (OSUtils.isWin32() && ImChatWindowUtil.isUsingSWTBrowser(browser)){
			oldContents = getHTMLUtils().parseTagParm(oldContents, TAG_LINK, TAG_LINK_PARM);
		}
		if (oldContents.length() > 0) {
			transcript.append(oldContents);
		}
		
		boolean mergeScripts = false;
		boolean needDiv = false;
		// History is merged into the page only for two-way chats, or for a file transcript in the
		// standalone client.
		if (!transcript.isChatNWay()
				|| (transcript instanceof FileChatTranscript && PlatformUtil.isStandalone())) {
			synchronized(muxInternalTranscript) {
				// Cull the history if needed.
				if (initialTranscript != null && initialTranscript.length() > 0 && !"null".equals(initialTranscript.trim()) //$NON-NLS-1$
						&& this.canCullBrowser(true)) {
					StringBuffer temp = new StringBuffer(initialTranscript); 
					int oldTransNum = this.countMessages(this.internalTranscript); 
					int newTransNum = this.countMessages(temp);
					// Leaves room for one more entry by cutting old plus history down to
					// transcriptLimit - 1. Example: limit 30, 10 current entries and 25 in
					// history, so the 6 oldest history entries go, leaving 29.
					if (oldTransNum + newTransNum > transcriptLimit - 1) {
						removeMemoryMessages(temp, oldTransNum + newTransNum - (transcriptLimit - 1));
						initialTranscript = temp.toString();
						if (initialTranscript.indexOf(DIVLOADTRANSCRIPTHTML) == -1) {
							needDiv = true;	
						}
					}
				}
				if (initialTranscript != null && initialTranscript.length() > 0 && !"null".equals(initialTranscript.trim())) { //$NON-NLS-1$
					// A small fixed-height spacer is placed just before the history's final close
					// tag.
					if(initialTranscript.endsWith(DIV_END)) {
						int endPos = initialTranscript.length()-DIV_END.length();
						initialTranscript = initialTranscript.substring(0, endPos) + "<div style=\"height:4px;overflow:hidden;\"></div>" + DIV_END; //$NON-NLS-1$
					}
					mergeScripts = true;
					// Inserted at 0 in reverse order. The result is the history open tag, then the
					// history, then its close tag, then the existing text.
					this.internalTranscript.insert(0, DIV_END);
					this.internalTranscript.insert(0, initialTranscript);
					String divText = DIVHISTORYTAGSTART;
					if (useContextClass) {
						divText += " class=\"transcript\""; //$NON-NLS-1$
					}

					divText += " style=\"border-bottom:1px dashed\">";  //$NON-NLS-1$
					this.internalTranscript.insert(0, divText);
				}
				// The load link goes in front of the history wrapper.
				if (needDiv) {
					this.internalTranscript.insert(0, DIVLOADTRANSCRIPTHTML);
				}
			}
		}
		// chatTranscript and doneSettingTranscript change together under muxTranscript. appendText
		// therefore sees either the old state or the new one, never a mix.
		synchronized (muxTranscript) {
			chatTranscript = transcript;
			doneSettingTranscript = true;
		}
		
		// Rebuilt after chatTranscript is set, so the file header and meta info reach the new
		// transcript.
		redoHeader();
		// The first message, or any use of LiveText, gets a full redraw. Otherwise the page is
		// patched in place by script.
		if (firstNewMessage || isUsingLiveText()) {
			firstNewMessage = false;
			redraw();
		}  else {
			if (mergeScripts || needDiv) {
				StringBuilder buff = new StringBuilder();
				buff.append("var mydiv = document.getElementById('" + DIVTRANSCRIPT + "');"); //$NON-NLS-1$ //$NON-NLS-2$
				if (needDiv) {
					buff.append("var divLT = document.createElement('div');"); //$NON-NLS-1$
					buff.append("divLT.setAttribute('id', 'divLoadTranscript');"); //$NON-NLS-1$
					buff.append("divLT.innerHTML = '" + escape(DIVLOADTRANSCRIPTHTMLINNER) + "';"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (mergeScripts) {
					buff.append("var divH = document.createElement('div');"); //$NON-NLS-1$
					buff.append("divH.setAttribute('id', '" + DIVHISTORY + "');"); //$NON-NLS-1$ //$NON-NLS-2$
					if (useContextClass) {
						buff.append("divH.setAttribute('class', 'transcript');");					 //$NON-NLS-1$
					}
					buff.append("divH.setAttribute('style', 'border-bottom:1px dashed');"); //$NON-NLS-1$
					buff.append("divH.innerHTML = '" + escape(initialTranscript) + "';"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// The history div and then the link are each inserted before the current first
				// child, so the link ends up on top. Nothing is inserted when the transcript div
				// has no children.
				buff.append("var firstChild = mydiv.firstChild; "); //$NON-NLS-1$
				buff.append("if (firstChild) { "); //$NON-NLS-1$
				if (mergeScripts) {
					buff.append("mydiv.insertBefore(divH, firstChild);"); //$NON-NLS-1$
				}
				if (needDiv) {
					buff.append("firstChild = mydiv.firstChild; "); //$NON-NLS-1$
					buff.append("mydiv.insertBefore(divLT, firstChild);"); //$NON-NLS-1$
				}
				buff.append("resizeNewChat(); }"); //$NON-NLS-1$
				
				if (browser != null && !browser.isDisposed()) {
					// When called off the UI thread, the script runs through asyncExec.
					if(Display.getCurrent() == null) {
						final StringBuilder aheader = buff;
						browser.getDisplay().asyncExec(new Runnable() {

							public void run() {
								browserExecuteJS(aheader);
							}
							
						});
					} else
						browserExecuteJS(buff);
				}
			}
		}
	}

	/**
	 * @param buff
	 */
	private void browserExecuteJS(StringBuilder buff) {
		boolean jsDone = false;
		if (browser != null && !browser.isDisposed()) {
			Document doc = browser.getDocument();
			if (doc != null) {
				Element transcriptDiv = doc.getElementById(DIVTRANSCRIPT);
				if (transcriptDiv == null) {
					redraw();
					return;
				}
			}
			if (this.browserLogger.isLoggable(Level.FINE)) {
				long startTime = System.currentTimeMillis();
				ProgressListener pl = new ProgressListener() {
					long time = System.currentTimeMillis();

					public void changed(ProgressEvent event) {
					}

					public void completed(ProgressEvent event) {
						long delta = (System.currentTimeMillis() - time);
						browserLogger.log(Level.FINEST,
								"BrowserChatTranscript.browserExecuteJS/completed took " + delta + " mSec"); //$NON-NLS-1$ //$NON-NLS-2$
						browser.removeProgressListener(this);
					}

				};
				browser.addProgressListener(pl);
				jsDone = browser.execute(buff.toString());
				long delta = (System.currentTimeMillis() - startTime);
				browserLogger.log(Level.FINEST,
						"BrowserChatTranscript.browserExecuteJS/execute took " + delta + " mSec to add " + buff.length() + " bytes, Done: " + jsDone); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				jsDone = browser.execute(buff.toString());
			}
			if (!jsDone) {
				redraw();
			}
		}
	}

	public void setAllowCacheBrowser(boolean allowCacheBrowser) {
		this.allowCacheBrowser = allowCacheBrowser;		
	}
	
	public boolean isAllowCacheBrowser() {
		return allowCacheBrowser;
	}
	
	/**
	 * Is the browser currently disposed to save resources?
	 */
	public boolean isBrowserCached() {
		return browserIsCached;
	}

	public void cacheBrowser() {
		cancelCacheBrowserJob();
		if (isAllowCacheBrowser()) {
			Job findable = new FindableCacheBrowserJob();
			// The browser is disposed 5 s later unless restoreCachedBrowser, a later cacheBrowser
			// call, or disposal of the placeholder cancels it first.
			findable.schedule(5000);
		}
	}

	public void restoreCachedBrowser() {
		cancelCacheBrowserJob();
		if (browserIsCached) {
			doRestoreBrowser();
		}
	}
	
	private void cancelCacheBrowserJob() {
		// Finds this instance's pending jobs through FindableCacheBrowserJob.belongsTo.
		Job[] jobs = Job.getJobManager().find(BrowserChatTranscript.this);
		if (jobs != null) {
			for (int i = 0; i < jobs.length; i++) {
				((FindableCacheBrowserJob) jobs[i]).cancel();
			}
		}
	}
	
	private void doRestoreBrowser() {					
		// Without a live placeholder, the browser stays cached.
		if (cmpBrowser == null || (cmpBrowser != null && cmpBrowser.isDisposed())) {
			return;
		}

		if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE,"Restoring browser"); //$NON-NLS-1$
		}
		browser = createBrowser();
		browserIsCached = false;
		cmpBrowser.layout();
		// Reapplies the context-menu setting and font saved by the cache job.
		browser.setShowContextMenu(cachedShowContextMenu);
		if (lastFont != null) {
			browser.setFont(lastFont);
		}
		if (listeners != null) {
			for (IBrowserChatTranscriptListener l : listeners) {
				try {
					l.browserRestored();
				} catch (Throwable t) {
					logger.log(Level.INFO, t.getMessage(), t);
				}
			}
		}
		// The new browser starts empty, so the transcript is rendered again from the buffer.
		redraw();
	}

	class FindableCacheBrowserJob extends UIJob {
		public FindableCacheBrowserJob() {
			super("FindableCacheBrowserJob"); //$NON-NLS-1$
			setSystem(true);
		}

		public IStatus runInUIThread(IProgressMonitor monitor) {
			if (browser == null || browser.isDisposed()) {
				return Status.OK_STATUS;
			}
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,"Caching browser"); //$NON-NLS-1$
			}
			if (listeners != null) {
				for (IBrowserChatTranscriptListener l : listeners) {
					try {
						l.browserPreCache();
					} catch (Throwable t) {
						logger.log(Level.INFO, t.getMessage(), t);
					}
				}
			}
			// Saved before dispose so doRestoreBrowser can reapply them.
			cachedShowContextMenu = browser.isShowContextMenu();
			lastFont = browser.getFont();
			browser.dispose();
			browser = null;
			browserIsCached = true;
			if (listeners != null) {
				for (IBrowserChatTranscriptListener l : listeners) {
					try {
						l.browserCached();
					} catch (Throwable t) {
						logger.log(Level.INFO, t.getMessage(), t);
					}
				}
			}
			return Status.OK_STATUS;
		}

		public boolean belongsTo(Object obj) {
			if (obj == BrowserChatTranscript.this) {
				return true;
			}
			return false;
		}
	}

		private Browser createBrowser() {
			if (PerformanceMgr.trackPerformanceEvents()) {
				PerformanceMgr.trackPerformanceEvent("chat.window.browser.create.begin",  //$NON-NLS-1$
					System.currentTimeMillis());
			}
			final Browser b = new Browser(cmpBrowser, Window.getDefaultOrientation());
		b.getRealBrowser().getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
			@Override
			public void getValue(AccessibleControlEvent e) {
				e.result = currentValue;
			}
		});
		b.getRealBrowser().getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				// Screen readers get "transcript" as the name until an accessible message is set.
				e.result = currentName.isEmpty() ? "transcript" : currentName; //$NON-NLS-1$
			}
		});
		// On Windows 7 give the accessible focus to the browser itself when it gains focus
		if (OSUtils.isWin7()) {
			b.getRealBrowser().addListener(SWT.FocusIn, new Listener() {
				@Override
				public void handleEvent(Event event) {
					b.getRealBrowser().getAccessible().setFocus(ACC.CHILDID_SELF);
				}
			});
		}
			if (PerformanceMgr.trackPerformanceEvents()) {
				PerformanceMgr.trackPerformanceEvent("chat.window.browser.create.end",  //$NON-NLS-1$
						System.currentTimeMillis());
			}
		return b;
	}

	public void createControl(Composite parent) {
		cmpBrowser = new Composite(parent, SwtUtils.isRunningBidiUI() ? SWT.RIGHT_TO_LEFT : SWT.NONE);
		cmpBrowser.setLayout(new FillLayout());

		// Create the desired HTML viewer.
		browser = createBrowser();
		
		cmpBrowser.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
			@Override
			public void getValue(AccessibleControlEvent e) {
				e.result = currentValue;
			}
		});
		cmpBrowser.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				e.result = currentName;
			}
		});
		if (browserFontData == null) {
			browserFontData = browser.getFont().getFontData()[0];
		}
		
		//	describe the font to use
		if (header.length() == 0) {
			redoHeader();
		}
		registerBrowserListeners();
		addListener(new IBrowserChatTranscriptListener() {
			public void browserPreCache() {}
			public void browserCached() {}
			public void browserRestored() {
				// Every restore creates a new Browser, so its listeners must be registered again.
				registerBrowserListeners();
			}
		});
		// Cancel the browser caching when chat window disposed
		cmpBrowser.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {								
				cancelCacheBrowserJob();
			}
		});
	}

	private void registerBrowserListeners() {
		browser.addLocationListener(locationListener);
		browser.setCreatorClassLoader(ImChatPlugin.class.getClassLoader());
		browser.addJavaScriptAllowedClass(ImChatPlugin.class.getName());
		browser.addControlListener(new ControlAdapter() {

			public void controlResized(ControlEvent e) {
				if (browser.getParent() != null && browser.getParent().isDisposed()) {
					return;
				}
				autoScroll(0);
			}
		});
		final ProgressListener pl = new ProgressListener() {
			public void changed(ProgressEvent event) {}

			public void completed(ProgressEvent event) {
				// Add the text that was buffered while the browser was loading
				UIJob job = new UIJob("append buffered") { //$NON-NLS-1$
					long time = System.currentTimeMillis();
					public IStatus runInUIThread(IProgressMonitor monitor) {
						// The full render has finished loading, and clearing isSetting reopens
						// script appends.
						isSetting = false;
						if (tempHistoryText != null) {
							String history = tempHistoryText.toString();
							String historyAnnotated = tempHistoryTextAnnotated.toString();
							tempHistoryText = null;
							tempHistoryTextAnnotated = null;
							appendText(history, historyAnnotated, false, false);
						}
						if (tempBufferText != null && tempBufferText.length() > 0) {
							if (LogUtils.logChatMessagesIn() || browserLogger.isLoggable(Level.FINE)) {
								long delta = (System.currentTimeMillis() - time);
								LogUtils.LOGGER_CHAT_MSG_IN.finest("Browser adding buffered messages - " + tempBufferText.toString() + " schedule for " + delta + " mSec");
							}
							String txtToAppend = tempBufferText.toString();
							String annToAppend = tempBufferTextAnnotated.toString();
							// The buffers are cleared before appending, so the calls below cannot
							// buffer back into them.
							tempBufferText = null;
							tempBufferTextAnnotated = null;
							// Without the transcript div the buffered text has to cause a redraw.
							Document browserDocument = browser.getDocument();
							// If the loaded page has no transcript div, buffered appends force a
							// full redraw. Prepends take the same path either way.
							if(browserDocument != null && browserDocument.getElementById(DIVTRANSCRIPT) == null) {
								if (!isPrepend) {
									appendText(txtToAppend, annToAppend, true);
								} else {
									prependText(txtToAppend, annToAppend, Optional.empty(), false);
								}
							} else {
								if (!isPrepend) {
									appendText(txtToAppend, annToAppend, false);
								} else {
									prependText(txtToAppend, annToAppend, Optional.empty(), false);
								}
							}
							// the buffered prepends are in: what is buffered next is appended
							isPrepend = false;
						} else {
							// Nothing was buffered, so only scroll, 250 ms later.
							autoScroll(250); // scroll to end
						}
						return Status.OK_STATUS;
					}

				};
				job.setSystem(true);
				job.schedule();
			}
		};
		browser.addProgressListener(pl);
		
		browser.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {								
				browser.removeLocationListener(locationListener);
				browser.removeProgressListener(pl);
			}
		});
	}

	public void autoScroll(int delay) {
		UIJob job = new UIJob("scrollJob") { //$NON-NLS-1$
			long time = System.currentTimeMillis();
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (browserLogger.isLoggable(Level.FINE)) {
					long delta = (System.currentTimeMillis() - time);
					browserLogger.log(Level.FINE, "BrowserChatTranscript.autoScroll: schedule for " + delta + " mSec"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (browser != null && !browser.isDisposed()) {
					if (isForAccess) {
						// In access mode resize the window to the size of the browser
						String resizeStr = "window.resizeTo(" +
								browser.getRealBrowser().getBounds().width + "," +
								browser.getRealBrowser().getBounds().height + ")";
						
						browser.execute(resizeStr);
					} else {								
						// Errors from resize() are caught inside the page.
						browser.execute("try { resize(); } catch (e) {}"); //$NON-NLS-1$
					}
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule(delay);

	}
	
	/** Save the current contents of the transcript to its backing store. */
	public void saveTranscript() {
		synchronized (muxTranscript) {
			if (chatTranscript != null && isLogging) {
				chatTranscript.save();
			}
		}
	}

	public void closeTranscript() {
		synchronized (muxTranscript) {
			if (chatTranscript != null) {
				chatTranscript.close();
			}
		}
	}

	public String getFooter() {
		return tailText;
	}

	public String getHeader() {
		return header.toString();
	}
		
	public String getFileHeader() {
		return fileHeader.toString();
	}


	/**
	 * Get the contents of the internal transcript buffer.
	 * @return a string containing the transcript currently in the Browser.
	*/
	public String getText() {
		synchronized (muxInternalTranscript) {
			return internalTranscript.toString();
		}
	}

	/**
	 * Get the currently showing transcript for the web browser.
	 * @return
	 */
	public String getInternalTranscript() {
		return internalTranscript.toString();
	}
	
	/**
	* Get contents buffer for later modification
	* @return StringBuffer 
	*/
	public StringBuffer getInternalTranscriptBuffer() {
		return internalTranscript;
	}
	
	/**
	 * For N-way chat, the old chat history stored before adding it to the new transcript
	 * @return
	 */
	public String getNwayOldHistory() {
		return (historyBuf!= null ? historyBuf.toString() : null);
	}

	/**
	 * 
	 * @param text
	 */
	public void setText(String text) {
		long startTime = System.currentTimeMillis();
		// Goes through getBrowser, so a cached browser is restored first.
		getBrowser().setText(text);
		
		if (browserLogger.isLoggable(Level.FINE)) {
			long delta = (System.currentTimeMillis() - startTime);
			browserLogger.log(Level.FINE, "BrowserChatTranscript.setText " + delta + " mSec"); //$NON-NLS-1$ //$NON-NLS-2$		
		}
	}
	
	/**
	 * Replaces the contents of the transcript without logging them.
	 */
	public void replaceContents(String html){
		boolean tmp = isLogging;
		// Logging is off only for this append, so the replacement never reaches the log or a save.
		isLogging = false;
		this.internalTranscript = new StringBuffer(BUFSIZETRANSCRIPT);
		appendText(html, html, true);
	    isLogging = tmp;	    
	}	

	public void appendText(String text, String textAnnotated, ChatTranscriptMessage messageObject, boolean forceRedraw) {
		
		synchronized (this.mutexForTranscript) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("appendText: [" + text + "]");
			}
			
			final String signature = messageObject.getLatestSignatureOfLogicalMessage();
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("message PSN = " + messageObject.getLatestPersistentSequnceNoOfLogicalMessage() + ", signature = " + signature); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Drops a message whose signature is already held by a tracked message. Tracked
			// entries with an empty signature are left out of the comparison list.
			if (this.chatTranscriptObjects.stream().filter(o -> (o.getLatestSignatureOfLogicalMessage() != null && !o.getLatestSignatureOfLogicalMessage().isEmpty()))
						.map(o -> o.getLatestSignatureOfLogicalMessage()).collect(Collectors.toList()).contains(signature)) {
				return;
			}
			// An unsigned message is also dropped when isSameMessage matches a tracked entry that
			// already has a signature or a PSN, meaning the confirmed copy arrived first.
			if (messageObject.getLatestSignatureOfLogicalMessage().isEmpty() && this.chatTranscriptObjects.stream()
					.filter(f -> (!f.getLatestSignatureOfLogicalMessage().isEmpty()
							|| f.getLatestPersistentSequnceNoOfLogicalMessage() != -1))
					.filter(e -> (ChatWindowHistoryUiHelper.isSameMessage(e, messageObject)))
					.map(f -> { return true; }).findFirst().orElse(false)) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("Skipping message due to matching recent message from same sender. Likely dupe."); //$NON-NLS-1$
				}
				return;
			}
			
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("message was not yet in the transcript."); //$NON-NLS-1$
			}
		
				// If setTranscript has not finished and this is the first text, the message goes
				// through a full redraw. While a full render is still loading (isSetting), text is
				// buffered and later flushed by the progress listener in registerBrowserListeners.
				// Otherwise it is appended by script.
				if (!doneSettingTranscript && (internalTranscript.length() == 0 || firstNewMessage)) {
					firstNewMessage = false;
					appendText(text, textAnnotated, true);
				} else if (isSetting) {
					if (tempBufferText == null) {
						tempBufferText = new StringBuffer();
						tempBufferTextAnnotated = new StringBuffer();
					}
					tempBufferText.append(text);
					tempBufferTextAnnotated.append(textAnnotated);
				} else {
					appendText(text, textAnnotated, false);
				}
				if (messageObject != null)
				{
					this.addChatTranscriptMessage(messageObject);
				}
		}
	}
	
	public void appendTextFromHistory(String text, String textAnnotated, ChatTranscriptMessage messageObject) {
		synchronized (this.mutexForTranscript) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("appendTextFromHistory: [" + text + "]"); 
			}
		
			if (!checkIfMessageAlreadyPushed(messageObject)) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest("message was not yet pushed");
				}
				if (!messageObject.getLatestSignatureOfLogicalMessage().isEmpty()) {
					// The mirror case: a signed history message is dropped when it matches a
					// tracked entry that still has neither a signature nor a PSN; that entry takes its PSN.
					if (this.chatTranscriptObjects.stream()
							.filter(f -> (f.getLatestPersistentSequnceNoOfLogicalMessage() == -1L 
									&& f.getLatestSignatureOfLogicalMessage().isEmpty()))
							.filter(e -> (ChatWindowHistoryUiHelper.isSameMessage(e, messageObject)))
							.map(f -> { f.setLatestPersistentSequnceNoOfLogicalMessage(messageObject.getLatestPersistentSequnceNoOfLogicalMessage()); return true; }).findFirst().orElse(false)) {
						if (logger.isLoggable(Level.WARNING)) {
							logger.warning(String.format("Skipping history message with signature %s and PSN = %d due to matching recent message from same sender. Likely dupe.", //$NON-NLS-1$
									messageObject.getLatestSignatureOfLogicalMessage(),messageObject.getLatestPersistentSequnceNoOfLogicalMessage()));
						}
						return;
					}
				}
				// Same routing as appendText, but saveLog is false, so history text is never saved
				// again.
				if (!doneSettingTranscript && (internalTranscript.length() == 0 || firstNewMessage)) {
					firstNewMessage = false;
					appendText(text, textAnnotated, true, false);
				} else if (isSetting) {
					if (tempHistoryText == null) {
						tempHistoryText = new StringBuffer();
						tempHistoryTextAnnotated = new StringBuffer();
					}
					tempHistoryText.append(text);
					tempHistoryTextAnnotated.append(textAnnotated);
				} else {
					appendText(text, textAnnotated, false, false);
				}
				if (messageObject != null)
				{
					this.addChatTranscriptMessage(messageObject);
				}
			}
		}
		
	}

	private boolean checkIfMessageAlreadyPushed(ChatTranscriptMessage messageObject) {
		long psn = messageObject.getLatestPersistentSequnceNoOfLogicalMessage();
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(String.format("Signature of the incoming message object inside transcript [%s]", messageObject.getLatestSignatureOfLogicalMessage()));
		}
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("PSN = " + psn); //$NON-NLS-1$
		}
		Optional<ChatTranscriptMessage> findAny = this.chatTranscriptObjects.stream()
				.filter(e -> e.getLatestSignatureOfLogicalMessage() != null)
				.filter(e -> !e.getLatestSignatureOfLogicalMessage().isEmpty())
				.filter(e -> e.getLatestSignatureOfLogicalMessage().equalsIgnoreCase(messageObject.getLatestSignatureOfLogicalMessage()))
				.findAny();
		
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest(String.format("Signature  exit or not  from exiting list [%b]" , findAny.isPresent()));
		}
		
		// A signature match (case-insensitive) copies the incoming PSN onto the tracked entry
		// before the PSN check below runs. As a result, any signature match makes this method
		// return true.
		if (findAny.isPresent()) {
			findAny.get().setLatestPersistentSequnceNoOfLogicalMessage(messageObject.getLatestPersistentSequnceNoOfLogicalMessage());
		}
		
		// Compares raw PSN values, so an incoming PSN of -1 counts as already pushed whenever some
		// tracked entry also still has -1.
		return this.chatTranscriptObjects.stream()
			.map(ChatTranscriptMessage::getLatestPersistentSequnceNoOfLogicalMessage).collect(Collectors.toList())
			.contains(psn);
	}

	/**
	 * Appends text to the transcript.
	 * @param text the text to add to the transcript
	 * @param isSetting whether the browser content should be fully redrawn
	 */
	public void appendText(String text, boolean isSetting) {		
		appendText(text, text, isSetting);		
	}
	
	/**
	 * Appends text to the transcript and saves it.
	 * @param text the text to add to the transcript
	 * @param textAnnotated the annotated text (same as text if no annotations
	 * have occurred).
	 * @param isSetting whether the browser content should be fully redrawn
	 */
	public void appendText(String text, String textAnnotated, boolean isSetting) {
		appendText(text, textAnnotated, isSetting, true);
	}
		
	/**
	 * Appends text to the internal transcript, the logged transcript and the browser.
	 * @param text the text to add to the transcript
	 * @param textAnnotated the annotated text (same as text if no annotations
	 * have occurred).
	 * @param isSetting whether the browser content should be fully redrawn
	 * @param saveLog whether to save it to disk
	 */
	public void appendText(String text, String textAnnotated, boolean isSetting, boolean saveLog) {
		/* Use the correct alignment of Thread messages */
		if (Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
			// Swaps one thread character reference for the other to match the window orientation.
			// prependText and both reorder methods repeat the same swap, so stored text stays
			// consistent.
			text = text.replaceAll("&#9668;", "&#9658;"); //$NON-NLS-1$ //$NON-NLS-2$
			textAnnotated = textAnnotated.replaceAll("&#9668;", "&#9658;"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			text = text.replaceAll("&#9658;", "&#9668;"); //$NON-NLS-1$ //$NON-NLS-2$
			textAnnotated = textAnnotated.replaceAll("&#9658;", "&#9668;"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		boolean doIt = false;
		boolean needDiv = false;
		if (text != null && text.length() > 0) {
			doIt = true;
			synchronized (muxInternalTranscript) {
				this.internalTranscript.append(text);
				// Memory is culled only when the limit is positive and both logging flags are on.
				// The trimmed text can then be read back from chatTranscript through
				// loadEntireTranscript.
				if (canCullBrowser(true)) {
					int transNum = countMessages(this.internalTranscript);
					if (transNum > transcriptLimit) {					
						// Removes just enough of the oldest entries to get back to
						// transcriptLimit. Example: limit 30 and 32 counted, so 2 are removed. If
						// the history wrapper was emptied, the live page cannot be patched and a
						// full redraw is forced.
						boolean doText = removeMemoryMessages(this.internalTranscript, transNum - transcriptLimit);
						if (doText) {
							isSetting = true;
						}
						// The link that loads the whole transcript is added at the front only
						// once. needDiv also tells the script path to add it to the live page.
						if (this.internalTranscript.indexOf(DIVLOADTRANSCRIPTHTML) == -1) {
							needDiv = true;				
							internalTranscript.insert(0, DIVLOADTRANSCRIPTHTML);
						}
					}
				}
			}
			synchronized (muxTranscript) {
				// Nothing is logged until setTranscript has finished, because setTranscript copies
				// the internal buffer into the new transcript itself.
				if (chatTranscript != null && isLogging && doneSettingTranscript) {
					String actualText = text;
					if (OSUtils.isWin32() && ImChatWindowUtil.isUsingSWTBrowser(browser)){
						actualText = getHTMLUtils().parseTagParm(text, TAG_LINK, TAG_LINK_PARM);
					}
					chatTranscript.append(actualText);
					// historyBuf collects two-way chat text only. setTranscript falls back on it
					// after a switch to N-way.
					if(!chatTranscript.isChatNWay() && actualText != null) {
					   historyBuf.append(actualText);
					}
				}
			}
		}
		if (doIt) {
			boolean doJS = ImChatPlugin.getDefault().getPrefAsBoolean("jsappend"); //$NON-NLS-1$
			// With the jsappend preference off, every append rebuilds the whole page.
			if (isSetting || !doJS) {
				redraw();
			} else if (browser != null && !browser.isDisposed()) {
				boolean reload = false;
				boolean redrawFirstMessage = false;
				
				String appendText = textAnnotated;
				if (!isUsingLiveText()) {
					appendText = text;
				}
				
				// check for <img tag
				boolean hasImage = appendText.indexOf("<img ") > -1; //$NON-NLS-1$
								
				// Cull the messages in the browser to make room for the new ones
				if (canCullBrowser(false)) {
					// Culls the live page by the number of message blocks in the incoming text. A
					// result of 0 means the page could not be patched and must be reloaded. A
					// result of 2 means messages were removed but the load link is missing.
					int bCull = removeBrowserMessages(countTags(new StringBuffer(appendText), CHATMSGHTMLSTART));
					if (bCull == 0) {
						reload = true;
					} else if (bCull == 2) {
						needDiv = true;
					}
				}
				
				if (!reload) {
					String dateStamp = null;
					String text2 = appendText;
					// A datestamp is recognized only when the text starts with its div. The text
					// between the first ">" and the first "</div>" becomes a separate DOM node,
					// and only the rest goes through innerHTML. Example: "<div class=\"datestamp
					// dsDisplay\">Mon</div>..." gives dateStamp "Mon".
					if (text2.indexOf(DIVDATESTAMPSTART) == 0) {
						// date stamp tag is present, so get datestamp value and remove tag now
						int end = text2.indexOf(DIV_END);
						if (end != -1) {
							int start = text2.indexOf(">");
							if (start != -1) {
								dateStamp = text2.substring(start + 1, end);
								text2 = text2.substring(end + DIV_END.length());
							}
						}
					}
					StringBuilder buff = new StringBuilder(16384);
					buff.append("var mydiv = document.getElementById('" + DIVTRANSCRIPT + "');"); //$NON-NLS-1$ //$NON-NLS-2$
					if (needDiv) {
						buff.append("var divLT = document.createElement('div');"); //$NON-NLS-1$
						buff.append("divLT.setAttribute('id', 'divLoadTranscript');"); //$NON-NLS-1$
						buff.append("divLT.innerHTML = '" + escape(DIVLOADTRANSCRIPTHTMLINNER) + "';"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if (dateStamp != null) {
						buff.append("var divDS = document.createElement('div');"); //$NON-NLS-1$
						buff.append("divDS.setAttribute('class', '" + DIVDATESTAMPCLASS + "');"); //$NON-NLS-1$ //$NON-NLS-2$
						buff.append("divDS.innerHTML = '" + escape(dateStamp) + "';"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if (needDiv) {
						buff.append("var firstChild = mydiv.firstChild; "); //$NON-NLS-1$
						buff.append("mydiv.insertBefore(divLT, firstChild);"); //$NON-NLS-1$
					}
					if (dateStamp != null) {
						buff.append("mydiv.appendChild(divDS);"); //$NON-NLS-1$
					}
					// Appending to innerHTML re-parses the whole transcript div. escape() keeps
					// the text valid inside the single-quoted script string.
					buff.append("mydiv.innerHTML += '" + escape(text2) + "';"); //$NON-NLS-1$ //$NON-NLS-2$
					if(isForAccess) {
						buff.append("resizeNewChat2();");
					} else {
						buff.append("resizeNewChat();");
					}
					
					// If the last full render had no transcript text, this script patch is
					// followed by a full redraw.
					if (isEmptyContent) {
						redrawFirstMessage = true;
					}
			        boolean jsDone;
			        if (browserLogger.isLoggable(Level.FINE)) {
			            long startTime = System.currentTimeMillis();
			            ProgressListener pl = new ProgressListener() {
			                long time = System.currentTimeMillis();
			                public void changed(ProgressEvent event) {}

			                public void completed(ProgressEvent event) {
			                    long delta = (System.currentTimeMillis() - time);
			                    browserLogger.log(Level.FINEST,
			                            "BrowserChatTranscript.appendText/completed took " + delta //$NON-NLS-1$
			                            + " mSec"); //$NON-NLS-1$
			                    browser.removeProgressListener(this);
			                }

			            };
			            browser.addProgressListener(pl);
			            jsDone = browser.execute(buff.toString());
			            long delta = (System.currentTimeMillis() - startTime);
			            browserLogger.log(Level.FINE,
			                    "BrowserChatTranscript.appendText/execute took " + delta + " mSec to add " //$NON-NLS-1$ //$NON-NLS-2$
			                    + buff.length() + " bytes, Done: " + jsDone); //$NON-NLS-1$
			        } else {
			            jsDone = browser.execute(buff.toString());
			        }

			        // A script the browser reports as not run falls back to a full redraw.
			        if (!jsDone) {
			            reload = true;
			        }
				}
				if (reload) {
					redraw();
				}
				if (redrawFirstMessage && browser != null && !browser.isDisposed()) {
					redraw();
					browserLogger.log(Level.FINEST, "redraw for the first message"); //$NON-NLS-1$
				}
				// Images change the page height after layout, so the scroll to the end is retried
				// 100 ms later.
				if (hasImage){
					// Scroll to the end after a short delay so that images in the message are shown
					UIJob scrollJob = new UIJob("scrollJob") { //$NON-NLS-1$
						
						public IStatus runInUIThread(IProgressMonitor monitor) {						
							if (browser != null && !browser.isDisposed()) {
						        browser.execute(isForAccess ? "gotoEndIfHiddenEndDiv2();" : "gotoEndIfHiddenEndDiv();");
							}
							return Status.OK_STATUS;
						}
					};
					scrollJob.setSystem(true);
			        scrollJob.schedule(100);	
				}
			}
			if (saveLog && this.isLogging && text.length() > 0) {
				this.saveTranscript();
			}
		}
	}

	/**
	 * Convert some characters to Javascript escaped forms.
	 * If you don't do this, you will break script interpretation of text
	 * @param content - the string to escape
	 * @return escaped string
	 */
	private String escape(String content) {
		StringBuilder buff = new StringBuilder();
		char[] c = content.toCharArray();
		// Backslash and single quote are escaped because the result is embedded in a single-quoted
		// JavaScript literal. $ and % become HTML numeric references, which render as the same
		// characters once the string is assigned to innerHTML.
		for (int i = 0; i < c.length; i++) {
			switch (c[i]) {
			case '\\':
				buff.append('\\').append('\\');
				break;
			case '\'':
				buff.append('\\').append('\'');
				break;
			case '$':
				// Handle the $ to escape javascript
				buff.append("&#36;"); //$NON-NLS-1$
				break;
			case '%':
				// Handle the % to escape javascript
				buff.append("&#37;"); //$NON-NLS-1$
				break;
			default:
				buff.append(c[i]);
			}
		}
		return buff.toString();
	}

	/**
	 * Redo the meta data and CSS classes and definitions needed.
	 */
	private synchronized void redoHeader() {
		// Two headers are built: buff for the live page and fbuff for the saved file. The file
		// always shows timestamps and datestamps and carries the transcript meta info. The page
		// follows timestampsOn and the showdatestamp preference.
		StringBuffer buff = new StringBuffer(4096);
		StringBuffer fbuff = new StringBuffer(4096);
		String dir = " dir=\"ltr\""; //$NON-NLS-1$
		if (Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
			dir = " dir=\"rtl\""; //$NON-NLS-1$
		}
		buff.append("<html" + dir + ">").append(NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
		buff.append("<head>").append(NEWLINE); //$NON-NLS-1$
		buff.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>").append(NEWLINE); //$NON-NLS-1$
		buff.append("<style type=\"text/css\">").append(NEWLINE).append(bodyStyle).append(NEWLINE); //$NON-NLS-1$
		buff.append("td,div {").append(convertFontToHtml(this.browserFontData)).append("vertical-align:top}").append(NEWLINE); //$NON-NLS-1$ //$NON-NLS-2$
		// partnerCss takes precedence over cssText, which takes precedence over the individual
		// styles.
		if (partnerCss != null) {
			buff.append(partnerCss);
		} else if (cssText != null) {
			buff.append(cssText);
		} else {
			 buff.append(messageBlockStyle).append(NEWLINE); 
			 buff.append(messageStyle).append(NEWLINE);
			 buff.append(messageContStyle).append(NEWLINE);
			 buff.append(otherStyle).append(NEWLINE);
			 buff.append(myselfStyle).append(NEWLINE);
			 buff.append(otherContStyle).append(NEWLINE);
			 buff.append(myselfContStyle).append(NEWLINE);
			 buff.append(systemStyle).append(NEWLINE);
			 buff.append(showTimestampStyle);			 
		}
		buff.append(NEWLINE);
		
		// fbuff copies only what has been built so far. Everything appended to buff afterwards
		// differs between the two.
		fbuff.append(buff.toString());
		fbuff.append(".tsDisplay { display:block }"); //$NON-NLS-1$
		if (timestampsOn) {
			buff.append(".tsDisplay { display:block }"); //$NON-NLS-1$
		} else {
			buff.append(".tsDisplay { display:none }"); //$NON-NLS-1$
		}
		// The file transcript always shows the datestamps.
		fbuff.append(".dsDisplay { display:block }"); //$NON-NLS-1$
		if (ImChatPlugin.getDefault().getPrefAsBoolean("showdatestamp")) { //$NON-NLS-1$
			buff.append(".dsDisplay { display:block }"); //$NON-NLS-1$
		} else {
			buff.append(".dsDisplay { display:none }"); //$NON-NLS-1$
		}
		fbuff.append(NEWLINE);
		buff.append("</style>"); //$NON-NLS-1$
		fbuff.append("</style>");		 //$NON-NLS-1$
	
		setMetaInfo(fbuff);
		fbuff.append(NEWLINE);
		
		try {				
			StringBuilder s1 = new StringBuilder();
			buff.append(NEWLINE);
			buff.append("<script language=\"javascript\">"); //$NON-NLS-1$
			
			// If lazy loading of images is enabled, pass the preload offset to the script.
			if (!enableImagesLazyLoading) { // Default Load
		    	buff.append("var disableLazyLoading=true;"); //$NON-NLS-1$
		    } else { // Lazy Load with preLoadOffset as the new parameter. 
		    	buff.append("var preloadOffsetVal=" + imagePreLoadOffset + ";"); //$NON-NLS-1$ //$NON-NLS-2$
		    }
			
			buff.append(NEWLINE);
			buff.append(scriptStr);
			buff.append(NEWLINE);
			buff.append("</script>"); //$NON-NLS-1$
			buff.append(NEWLINE);
			
			// The conversation script is added only when an ID is set, and it goes into both
			// headers.
			if(conversationID != null) {				
				Boolean isHeaderEnabled = HTMLJobFactory.JobType.BUBBLE == HTMLJobFactory.getDefaultJobType();
				
				s1.append("<script language=\"javascript\">conversationID = '"); //$NON-NLS-1$
				s1.append(conversationID);
				s1.append("'; \r\nvar headerEnabled="+isHeaderEnabled+ //$NON-NLS-1$
				"; \r\nvar monthNames=[\""+getShortMonth(Calendar.JANUARY)+"\",\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                +getShortMonth(Calendar.FEBRUARY)+"\",\""+getShortMonth(Calendar.MARCH)+"\",\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                +getShortMonth(Calendar.APRIL)+"\",\""+getShortMonth(Calendar.MAY)+"\",\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                +getShortMonth(Calendar.JUNE)+"\",\""+getShortMonth(Calendar.JULY)+"\",\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+getShortMonth(Calendar.AUGUST)+"\",\""+getShortMonth(Calendar.SEPTEMBER)+"\",\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                +getShortMonth(Calendar.OCTOBER)+"\",\""+getShortMonth(Calendar.NOVEMBER)+"\",\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                +getShortMonth(Calendar.DECEMBER)+"\"]"); //$NON-NLS-1$
				s1.append("; \r\nvar todayHeader=\""+ Messages.today.toUpperCase()+ //$NON-NLS-1$
				"\"; \r\nvar yesterdayHeader=\""+Messages.yesterday.toUpperCase()+ //$NON-NLS-1$
				"\"; \r\nvar newMessage=\""+Messages.newMessageClickToGo+ //$NON-NLS-1$
				"\"; \r\nvar closeSrc ='"+ ImageCache.getImageUrl(UiPlugin.getDefault(), "/images/ST_Close_x_h1.png")+ //$NON-NLS-1$ //$NON-NLS-2$
 			    "'; \r\nvar closeHoverSrc='"+ImageCache.getImageUrl(UiPlugin.getDefault(), "/images/ST_Close_x_h2.png")+ //$NON-NLS-1$ //$NON-NLS-2$
			    "'; \r\nvar closeTooltip=\""+SwtUtils.removeMnemonic(Messages.ImChatWindowHandler_34)+ //$NON-NLS-1$
				"\";"); //$NON-NLS-1$
				s1.append("</script>"); 				 //$NON-NLS-1$
			}
			fbuff.append(s1.toString());
			
			fbuff.append("<script language=\"javascript\">\r\n"); //$NON-NLS-1$
	      
			// The saved file gets its own resize and getTopAreaHeight functions and sets isChat to
			// false.
			fbuff.append("function resize() { var divT = document.getElementById(\"divTranscript\"); divT.style.height = (document.body.clientHeight - getTopAreaHeight()) + \"px\"; "); //$NON-NLS-1$
			fbuff.append("divT.style.width = (document.body.clientWidth) + \"px\"; divT.style.overflow = \"auto\"; divT.style.position = \"absolute\"; divT.style.left = \"0px\"; divT.style.top = getTopAreaHeight() + \"px\";}\r\n"); //$NON-NLS-1$
		   
		    	// Add function for return real TopArea Height value
			fbuff.append("function getTopAreaHeight() { var chatAlert = document.getElementById(\"chatAlert\"); if (chatAlert) { return chatAlert.clientHeight; } return document.getElementById(\"divBody\").clientHeight;}\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
			
	        // Setting isChat to false in the file transcript
	        fbuff.append("isChat=false; window.onresize=resize;\r\n"); //$NON-NLS-1$
			fbuff.append("</script>"); //$NON-NLS-1$
			fbuff.append(NEWLINE);
			
			buff.append(s1.toString());			
		} catch(Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}

		fbuff.append("</head>"); //$NON-NLS-1$
		fbuff.append(NEWLINE);
		buff.append("</head>"); //$NON-NLS-1$
		String bodytag = "";				 //$NON-NLS-1$
		// The access-mode body can be resized and scrolls to the end on load. Otherwise resize()
		// runs on load.
		if (isForAccess) {			
			bodytag = "<body style=\"resize:both;overflow:auto;\" onload=\"gotoEndIfHiddenEndDiv2();";		 //$NON-NLS-1$
		} else {
			bodytag = "<body onload=\"try { resize(); } catch (e) {}"; //$NON-NLS-1$
		}		
		if (Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
			bodytag = bodytag + "document.dir='rtl';\">";
		} else {
			bodytag += "\">"; //$NON-NLS-1$
		}
		fbuff.append(bodytag);
		fbuff.append(NEWLINE);
		buff.append(bodytag);
		buff.append(NEWLINE);
		// Both headers end with the transcript div still open. tailText closes it along with body
		// and html.
		fbuff.append("<div id=\"divBody\"></div><div id=\"divTranscript\">"); //$NON-NLS-1$
		buff.append("<div id=\"divBody\"></div><div id=\"divTranscript\">"); //$NON-NLS-1$
		synchronized (header) {
			header = buff;
			fileHeader = fbuff;
		}
		// Ensure that any MetaInfo and the css is in the file.
		synchronized (muxTranscript) {
		    if (chatTranscript != null) {
		        chatTranscript.setHeader(this.fileHeader.toString());
		        chatTranscript.setFooter(tailText);
		    }
		}		
	}
	
	public String getShortMonth(int month)
	{
	      // Uses the default locale. month is a Calendar constant from 0 to 11.
	      DateFormatSymbols dfs=new DateFormatSymbols();
	      String[] month1= dfs.getShortMonths();
	      return  month1[month];
	}
		
	private void setMetaInfo(StringBuffer buff) {
		synchronized (muxTranscript) {
			if(chatTranscript == null) { 
				return;
			}		
			String[] metaInfo = chatTranscript.getMetaInfo();
			if (metaInfo != null) {
				for (int i = 0; i < metaInfo.length; i++) {
					buff.append(NEWLINE);
					buff.append(metaInfo[i]);
				}			
			}
		}
	}

	/**
	 * Set contents of the timestamps (on or off) for the transcript view only
	 * @param showtimestamps the timestamps to set.
	 */
	public void setShowTimestamps(boolean showtimestamps) {
	    timestampsOn = showtimestamps;
	    redoHeader();
	}
	
	/**
	 * Refresh the datestamps for this transcript view.
	 * @param showDatestamps the datestamps to set.
	 */
	public void setShowDatestamps(boolean showDatestamps) {
		redoHeader();
		redraw();
	}

	/**
	 * Update the font for the transcript.
	 * @param font the font to be used.
	 */
	public void updateFont(Font font) {
		if (font != null) {
			if (browser != null && !browser.isDisposed()) {
				browser.setFont(font);
			} else {
				// While the browser is cached, the font is kept for the restore.
				lastFont = font;
			}
			browserFontData = font.getFontData()[0];
			redoHeader();
		}
	}

	/**
	 * Insert a date heading.
	 */
	public void insertDateHeading() {
		if (browser != null && !browser.isDisposed()) {
			browser.execute("insertDateHeading();"); //$NON-NLS-1$
		}
	}

	private void redrawJob() {
		// Runs redraw off the UI thread, which then takes the direct or asyncExec path depending
		// on LiveText.
		Job redoJob = new Job("redrawJob") { //$NON-NLS-1$
			Long time = System.currentTimeMillis();
			protected IStatus run(IProgressMonitor monitor) {
				if (browserLogger.isLoggable(Level.FINE)) {
					long delta = (System.currentTimeMillis() - time);
					browserLogger.log(Level.FINE, "BrowserChatTranscript.redoJob: schedule for " + delta + " mSec"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				redraw();
				return Status.OK_STATUS;
			}
		};
		redoJob.setSystem(true);
		redoJob.schedule();
	}
	
	/**
	 * Redraw the transcript in the browser.
	 */
	public void redraw() {
		// Without LiveText, the page is built on the UI thread. With LiveText, annotation runs off
		// the UI thread, and redoContent moves setText back onto it through a UIJob.
		boolean isUiThread = Thread.currentThread() == Display.getDefault().getThread();
		boolean isLiveText = isUsingLiveText();
		if ((isUiThread && !isLiveText) || (!isUiThread && isLiveText)) {
			redoContent();
		} else if (isUiThread && isLiveText) {
			Job job = new Job("annotationJob") { //$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {
					redoContent();
					return Status.OK_STATUS;
				}
			};
			job.setSystem(true);
			job.schedule();
		} else if (!isUiThread && !isLiveText) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					redoContent();
				}
			});
		}
	}
	
	/**
	 * Rebuild the entire browser content from the header, the transcript and the footer.
	 */
	private void redoContent() {
		if (browser != null && !browser.isDisposed()) {
			StringBuilder buff = new StringBuilder(65536);
			buff.append(getHeader());
		
			String textOrig = getText();
			String text = textOrig;
			// Read by appendText, which follows its next script append with a full redraw when
			// this is true.
			isEmptyContent = (text == null || text.length() == 0);
			if(browserLogger.isLoggable(Level.FINER)) {
				browserLogger.log(Level.FINEST, "redoContent/isEmptyContent=" + isEmptyContent); //$NON-NLS-1$
			}
			if (isUsingLiveText()) {
				LiveTextProvider liveTextProvider = LiveTextProviderUtil.getLiveTextProvider();
				if (liveTextProvider != null) {
					text = liveTextProvider.annotateText(text);
				}
			}
			buff.append(text);
			buff.append(getFooter());
			
			// Off the UI thread, the page is set later from a UIJob.
			if (Display.getCurrent() == null) {
				final StringBuilder entireBuf = buff;
				UIJob job = new UIJob("annotationBrowserJob") { //$NON-NLS-1$
					public IStatus runInUIThread(IProgressMonitor monitor) {
						if (browser != null && !browser.isDisposed()) {
							// If a render is in flight or the text changed since the snapshot,
							// this snapshot is dropped and redraw is retried through redrawJob.
							if (isSetting || (textOrig != null && !textOrig.equals(getText()))) {
								redrawJob();
								return Status.OK_STATUS;
							}
							isSetting = true;
							browser.setText(entireBuf.toString());
						}
						
						// setText replaces the whole page, so a stored alert area must be shown
						// again.
						if (alertImage != null || alertTitle != null || alertDesc != null) {
							showChatAlertArea(alertImage, alertTitle, alertDesc, alertCloseable, isOfflineChatAlert);
						}
						return Status.OK_STATUS;
					}
				};
				job.setSystem(true);
				job.schedule();
			} else if (isSetting) {
				redrawJob();
			} else {
				// Stays true until the completed handler installed by registerBrowserListeners
				// runs.
				isSetting = true;
				if (alertImage != null || alertTitle != null || alertDesc != null) {
					showChatAlertArea(alertImage, alertTitle, alertDesc, alertCloseable, isOfflineChatAlert);
				}
				if (browserLogger.isLoggable(Level.FINE)) {
					long startTime = System.currentTimeMillis();
					ProgressListener pl = new ProgressListener() {
						long time = System.currentTimeMillis();
						public void changed(ProgressEvent event) {}

						public void completed(ProgressEvent event) {
							long delta = (System.currentTimeMillis() - time);
							browserLogger.log(Level.FINE, "BrowserChatTranscript.redoContent/completed took " + delta + " mSec"); //$NON-NLS-1$ //$NON-NLS-2$
							browser.removeProgressListener(this);
						}

					};
					browser.addProgressListener(pl);
					browser.setText(buff.toString());
					long delta = (System.currentTimeMillis() - startTime);
					browserLogger.log(Level.FINE, "BrowserChatTranscript.redoContent/setText took " + delta + " mSec to add " + buff.length() + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					browser.setText(buff.toString());
				}
			}
			
		}
	}
	
	/**
	 * Returns the composite that holds the browser.
	 */
	public Composite getBrowserPlaceholder() {
		return cmpBrowser;
	}
	
	/**
	 * Returns the browser, restoring it first if it was cached.
	 * 
	 * @return Browser
	 */
	public Browser getBrowser() {
		// Calling this undoes caching.
		if (browserIsCached) {
			doRestoreBrowser();
		}
		return this.browser;
	}
	
	public static String convertFontToHtml(FontData fd) {
		//1st check if fd is null
		if (fd == null) {

		    return ""; //$NON-NLS-1$
		}
			
		// Example: "Arial" at height 10 gives "font-family:Arial;font-size:10pt;" when escapeText
		// leaves the name unchanged. A null fd gives an empty string.
		String fontName = fd.getName();
		StringBuilder baf = new StringBuilder(64);
		
		baf.append("font-family:");//$NON-NLS-1$
		baf.append(ImChatWindowHandler.escapeText(fontName));
		baf.append(";");//$NON-NLS-1$
		
		baf.append("font-size:");//$NON-NLS-1$
		baf.append(fd.getHeight());
		baf.append("pt;");//$NON-NLS-1$
		
		return baf.toString();
	}
	
	public void setAccessibleMessage(String name, String value) {
		this.currentName = name;
		this.currentValue = value;
		// Sends a custom accessibility notification on the placeholder so assistive tools read
		// currentName and currentValue.
		CustomAccessibleEvent.notifyEvent(cmpBrowser, -839909668, 
				-34812433);
	}
	
	/**
	 * Supports an MM-specific CSS to be used instead of the standard chat CSS.
	 */
	public void setPartnerCss(String css) {
		this.partnerCss = css;
		redoHeader();
	}

	public void setConversationID(String conversationID) {
		this.conversationID = conversationID;
	}
	
	/** Allow closure by default */
	public void showChatAlertArea(final String image, final String title, final String desc) {
		showChatAlertArea(image, title, desc, true, false);
	}
	
	/** @param closeable Whether it is allowed to close this alert area via the close widget. */
	public void showChatAlertArea(final String image, final String title, final String desc, final boolean closeable){
		showChatAlertArea(image, title,desc, closeable, false);
	}
	
	/**
	 * 
	 * @param imageUrl
	 * @param title
	 * @param desc
	 * @param closeable
	 * @param isOfflineChatGraphic
	 */
	public void showChatAlertArea(final String imageUrl, final String title, final String desc,
			final boolean closeable, final boolean isOfflineChatGraphic){
		// Stored so redoContent can show the area again after a full render.
		alertImage = imageUrl;
		alertTitle = title;
		alertDesc = desc;
		alertCloseable = closeable;
		isOfflineChatAlert = isOfflineChatGraphic;
		UIJob job = new UIJob("showAlertArea") { //$NON-NLS-1$
			public IStatus runInUIThread(IProgressMonitor monitor) {
				StringBuilder js = new StringBuilder();
				js.append(isForAccess?"showChatAlertArea2(":"showChatAlertArea("); //$NON-NLS-1$ //$NON-NLS-2$
				if (imageUrl != null) {
					js.append("'").append(imageUrl).append("',"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					js.append("null,"); //$NON-NLS-1$
				}
				
				if(title != null) {
					js.append("'").append(escape(title)).append("',"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					js.append("null,"); //$NON-NLS-1$
				}
				
				if(desc != null) {
					//we have to escape every string, because user can inject dangerous javascipt
					js.append("'").append(escape(desc)).append("',"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					js.append("null,"); //$NON-NLS-1$
				}
				js.append(closeable).append(",").append(isOfflineChatGraphic);  //$NON-NLS-1$
				// The access variant also takes the browser's width and height.
				if (isForAccess) {
					js.append(",").append(browser.getRealBrowser().getBounds().width); //$NON-NLS-1$
					js.append(",").append(browser.getRealBrowser().getBounds().height); //$NON-NLS-1$
				}
				js.append(");"); //$NON-NLS-1$
				if (browser != null && !browser.isDisposed()) {
					browser.execute(js.toString());
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		// Runs 250 ms later on the UI thread.
		job.schedule(250);
	}
	
	public void hideChatAlertArea() {						
		// Cleared so later full renders do not bring the area back.
		alertImage = null;
		alertTitle = null;
		alertDesc = null;
		if (browser != null && !browser.isDisposed() ) {			
			browser.getDisplay().asyncExec(new Runnable() {
					public void run() {
						StringBuilder js = new StringBuilder();
						js.append("hideChatAlertArea();"); //$NON-NLS-1$
						if (browser != null && !browser.isDisposed()) {
							browser.execute(js.toString());
						}
					}
			});
		}			
	}
	public HTMLUtils getHTMLUtils() {
		if (htmlUtils == null) {
			htmlUtils = new HTMLUtils();
			htmlUtils.setAdapter(new HTMLUtilsAdapter() {
				public String processParm(final String parm) {
					// Turn "http://file//...&nbsp;" back into a file URL
					final String prefix = "http://file//"; //$NON-NLS-1$
					final String suffix = "&nbsp;"; //$NON-NLS-1$
					if (parm.startsWith(prefix) && parm.endsWith(suffix)) {
						return "file://" + parm.substring(prefix.length(), parm.length() - suffix.length()); //$NON-NLS-1$
					}
					return parm;
				}
			});
		}
		return htmlUtils;
	}
	
	private int countTags(StringBuffer ba, String match) {
		if (ba == null) {
			return 0;
		}
		// Counts every occurrence of match by restarting the search one character past the last
		// hit. Example: "abab" with "ab" finds 0 and 2, then -1, and returns 2. An absent match or
		// an empty buffer returns 0.
		int num = -1;
		int pos = -1;
		do {
			num++;
			pos++;
			pos = ba.indexOf(match, pos);
		} while (pos != -1);
		return num;
	}
	
	/**
	 * 
	 * @param ba
	 * @return the number of message blocks and date stamps seen.
	 */
	private int countMessages(StringBuffer ba) {
		return countTags(ba, CHATMSGHTMLSTART) + countTags(ba, DIVDATESTAMPSTART);
	}
	
    /**
     * @param ba the transcript back-end buffer
     * @param offset the number of messages to remove
     * @return true if an emptied history div was removed
     */
    private boolean removeMemoryMessages(StringBuffer ba, int offset) {
        boolean retBool = false;
        if (ba == null) {
            return retBool;
        }
        // Each pass removes whichever comes earlier in the buffer, the first message block or the
        // first datestamp, so the oldest entry always goes first. The inner checks keep an indexOf
        // result of -1 from winning the comparison. The loop stops early once neither marker is
        // left.
        for (int i = 0; i < offset; i++) {
            int r = ba.indexOf(CHATMSGHTMLSTART);
            int d = ba.indexOf(DIVDATESTAMPSTART);
            if (r == -1 && d == -1) {
                break;
            }
            if (r < d) {
                if (r != -1) {
                    removeMessage(ba,r);
                } else if (d != -1) {
                    removeMessage(ba,d);
                }
            } else {
                if (d != -1) {
                    removeMessage(ba,d);
                } else if (r != -1) {
                    removeMessage(ba,r);
                }
            }
        }
        // After culling, the history wrapper may have no child markup left, meaning the ">" of its
        // opening tag is followed directly by "</div>". That empty wrapper is deleted as a whole
        // and true is returned. The caller then forces a full redraw, because the live page still
        // shows the old wrapper.
        int r = ba.indexOf(DIVHISTORYTAGSTART);
        if (r != -1) {
            int s = ba.indexOf(">", r);
            if (s != -1) {
                int e = ba.indexOf("<", s);
                if (e != -1) {
                    if (ba.substring(e).startsWith(DIV_END)) {
                        ba.delete(r, e + DIV_END.length());
                        retBool = true;
                    }
                }
            }
        }
        return retBool;
    }

	/**
	 * Remove the div starting at the given position up to its matching close tag.
	 * @param ba the buffer to remove from
	 * @param close the start position of the div to remove
	 */
	private void removeMessage(StringBuffer ba, int close) {
	  // Walks forward from the opening tag at close, adding one for each "<div" and subtracting
	  // one for each "</div", until the depth is back to 0. At that point offset is the start of
	  // the matching close tag. Example: for "<div><div>a</div></div>" starting at 0, depth
	  // reaches 0 at the second close tag (index 17), and characters 0 to 23 are deleted. If the
	  // tags run out before depth 0, nothing is removed.
	  String openDiv = "<div";
	  String closeDiv = "</div";
	  String divEnd = DIV_END;
	  int divIndex = 1;
	  int indexOfClose = 0;
	  int offset = close;
	  do {
		  int indexOfOpen = ba.indexOf(openDiv,offset + 1);
		  indexOfClose = ba.indexOf(closeDiv,offset + 1);
		  if (indexOfOpen != -1 && indexOfClose != -1) {
			  if (indexOfOpen < indexOfClose) { 
				divIndex++;
				offset = indexOfOpen;
			  } else {
			    divIndex--;
			    offset = indexOfClose;
			  }
		  } else if (indexOfOpen != -1) {
			  divIndex++;
			  offset = indexOfOpen;
		  } else if(indexOfClose != -1) {
			  divIndex--;
			  offset=indexOfClose;
		  } else {
			  break;
		  }
	  } while (divIndex != 0);
	  if (divIndex == 0) {
	    // The end index adds the full "</div>" length, so this expects a plain close tag with
	    // nothing between "</div" and ">".
	    ba.delete(close, offset + divEnd.length());
	  }
	}

    /**
     * @param offset the number of messages about to be added
     * @return 0 if the browser must be redrawn, 1 if messages were removed and the load transcript div exists,
     * 2 if messages were removed and the load transcript div is missing, 3 otherwise
     */
    private int removeBrowserMessages(int offset) {
        boolean completed = true;
        boolean hasLoadDiv = false;
        boolean removed = false;
        Document doc = browser.getDocument();
        if (doc != null) {
            Element divTranscript = doc.getElementById(DIVTRANSCRIPT);
            if (divTranscript == null) {
                completed = false;
            } else if (canCullBrowser(false)) {
                try {
                    int divOffset = 0;
                    if (doc.getElementById(DIVLOADTRANSCRIPT) != null) {
                        divOffset = 1;
                        hasLoadDiv = true;
                    }
                    // When the load-transcript link div is present, it is taken to be the first
                    // child. It is excluded from the count, and removals start just after it, at
                    // index divOffset.
                    int count = divTranscript.getChildNodes().getLength() - divOffset;
                    if (count > 0) {
                        Element divBrowserHistory = doc.getElementById(DIVHISTORY);
                        if (divBrowserHistory == null) {
                            // Without a history div, top-level children are dropped oldest first
                            // until the remaining ones plus the incoming blocks fit the limit.
                            // Example: limit 30, 30 children after the link div and 2 incoming
                            // blocks, so 2 children are removed.
                            while (count + offset > transcriptLimit) {
                                divTranscript.removeChild(divTranscript.getChildNodes().item(divOffset));
                                count--;
                                removed = true;
                            }
                        } else {
                            // the history div itself does not count as a message
                            count--;
                            // With a history div, only its children are trimmed. If the live
                            // messages plus the incoming ones already exceed the limit, returning
                            // 0 forces a full redraw from the culled buffer.
                            if (count + offset <= transcriptLimit) {
                                int count2 = divBrowserHistory.getChildNodes().getLength();
                                while (count2 + offset + count > transcriptLimit) {
                                    divBrowserHistory.removeChild(divBrowserHistory.getFirstChild());
                                    count2--;
                                    removed = true;
                                }
                            } else {
                                completed = false;
                            }
                        }
                    }
                } catch (Throwable t) {
                    completed = false;
                    logger.log(Level.FINE, t.getMessage(), t);
                }
            }
        }
        if (!completed) {
            return 0;
        }
        if (removed && hasLoadDiv) {
            return 1;
        }
        if (removed) {
            return 2;
        }
        return 3;
    }

	/**
	 * @param enableImagesLazyLoading The enableImagesLazyLoading to set.
	 */
	public void setImagesLazyLoadingEnabled(boolean enableImagesLazyLoading) {
		this.enableImagesLazyLoading = enableImagesLazyLoading;
	}

	public boolean isUsingSWTBrowser() {		
		return ImChatWindowUtil.isUsingSWTBrowser(this.browser); 
	}
	
	/**
	 * 
	 * @param text
	 * @param textAnnotated
	 * @param prevMsg
	 * @param removeFooter
	 */
	public void prependText(String text, String textAnnotated, Optional<String> prevMsg, boolean removeFooter) {
		boolean isProcessingLastElement = false;
		if (prevMsg.isPresent()) {
			// A text equal to prevMsg (ignoring case) is treated as the last of the batch and
			// triggers scrolling.
			isProcessingLastElement = prevMsg.get().equalsIgnoreCase(text);
		}
		/* Use the correct alignment of Thread messages */
		if (Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
			text = text.replaceAll("&#9668;", "&#9658;"); //$NON-NLS-1$ //$NON-NLS-2$
			textAnnotated = textAnnotated.replaceAll("&#9668;", "&#9658;"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			text = text.replaceAll("&#9658;", "&#9668;"); //$NON-NLS-1$ //$NON-NLS-2$
			textAnnotated = textAnnotated.replaceAll("&#9658;", "&#9668;"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		boolean doneJS = false;
		
		if (browser != null && !browser.isDisposed()) {		
				synchronized (this.muxInternalTranscript) {
					this.internalTranscript.insert(0, text);
				}
				
				synchronized (this.muxTranscript) {
					this.historyBuf.insert(0, text);
				}
				
				StringBuilder buff = new StringBuilder(16384);
				String t = null;
				if (isUsingLiveText()) {
					t = textAnnotated;
				} else {
					t = text;
				}			
				String s = "prependHistory('" + escape(t) + "'" + "," + isProcessingLastElement + ");"; //$NON-NLS-1$
				buff.append(s);
				// while a full render loads, the script would be lost: the redraw takes the text in
				doneJS = !isSetting && browser.execute(buff.toString());		
			
				if (!doneJS) {
					redraw();
				}
		} else {
			// Without a browser, the text waits in tempBufferText. isPrepend makes the later flush
			// use prependText.
			isPrepend = true;
			if (tempBufferText == null) {
				tempBufferText  = new StringBuffer();
				tempBufferTextAnnotated = new StringBuffer();
			}			
			tempBufferText.append(text);
			tempBufferTextAnnotated.append(textAnnotated);
		}
		
		if (browser != null) {
			// With removeFooter, the last element scrolls by moveScroll(). Otherwise it jumps to
			// the end through a UI job.
			if (isProcessingLastElement && removeFooter) {
				browser.execute("moveScroll();");
			} else if (isProcessingLastElement) {
				this.scrollToEndOnProcessingLastElement();
			}
		}
	}
		
	private void scrollToEndOnProcessingLastElement() {
		UIJob scrollJob = new UIJob("scrollJob") { //$NON-NLS-1$
			public IStatus runInUIThread(IProgressMonitor monitor) {						
				browser.execute(" gotoEnd();");
				return Status.OK_STATUS;
			}
		};
		scrollJob.schedule();
	}
	
	public void reorderAndRedrawChatTranscript() {
		// Sorted by PSN, so entries still at -1 come first. The buffers are rebuilt from every
		// tracked message, with no culling and no load link.
		Comparator<ChatTranscriptMessage> comparator = (first, second) -> Long
				.valueOf(first.getLatestPersistentSequnceNoOfLogicalMessage())
				.compareTo(Long.valueOf(second.getLatestPersistentSequnceNoOfLogicalMessage()));
		this.chatTranscriptObjects.sort(comparator);
		synchronized (muxInternalTranscript) {
			this.internalTranscript = new StringBuffer(BUFSIZETRANSCRIPT);
		}
		synchronized (muxTranscript) {
			this.historyBuf = new StringBuffer();
		}

		this.chatTranscriptObjects.stream().forEach(e -> {
			String text = null;
			if (Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
				text = e.getNormalText().replaceAll("&#9668;", "&#9658;"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				text = e.getNormalText().replaceAll("&#9658;", "&#9668;"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			synchronized (muxInternalTranscript) {
				this.internalTranscript.append(text);
			}
			synchronized (muxTranscript) {
				this.historyBuf.append(text);
			}
		});
		
		this.redraw();
	}
	
	public void reorderAndRedrawChatTranscript2() {
		// Same rebuild as reorderAndRedrawChatTranscript, but ordered by timestamp.
		Comparator<ChatTranscriptMessage> comparator = (first, second) -> Long
				.valueOf(first.getTimestamp().getTime())
				.compareTo(Long.valueOf(second.getTimestamp().getTime()));
		this.chatTranscriptObjects.sort(comparator);
		synchronized (muxInternalTranscript) {
			this.internalTranscript = new StringBuffer(BUFSIZETRANSCRIPT);
		}
		synchronized (muxTranscript) {
			this.historyBuf = new StringBuffer();
		}

		this.chatTranscriptObjects.stream().forEach(e -> {
			String text = null;
			if (Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT) {
				text = e.getNormalText().replaceAll("&#9668;", "&#9658;"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				text = e.getNormalText().replaceAll("&#9658;", "&#9668;"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			synchronized (muxInternalTranscript) {
				this.internalTranscript.append(text);
			}
			synchronized (muxTranscript) {
				this.historyBuf.append(text);
			}
		});
		
		this.redraw();
	}

	/**
	 * @return the historyBuf
	 */
	public StringBuffer getHistoryBuf() {
		return historyBuf;
	}

	/**
	 * @return the chat transcript
	 */
	public IChatTranscript getChatTranscript() {
		return this.chatTranscript;
	}

	public void clearChatTranscriptObjects() {
		this.chatTranscriptObjects.clear();
		this.mapOfPSNsBySignature.clear();
	}

	public List<ChatTranscriptMessage> getChatTranscriptObjects() {
		return this.chatTranscriptObjects;
	}
	public boolean insertChatTranscriptMessage(int position, ChatTranscriptMessage message) {
		// A message without a PSN takes the one stored for its signature, and the stored entry is
		// consumed. A message with a PSN is refused, returning false, when it matches a tracked
		// entry that has neither PSN nor signature.
		if (message.getLatestPersistentSequnceNoOfLogicalMessage() == -1) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Inserting message [" + message.getMessage() + "]. Needs PSN"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Long psnLong = this.mapOfPSNsBySignature.remove(message.getLatestSignatureOfLogicalMessage());
			if (psnLong != null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "Updating PSN on message [" + message.getMessage() + "] to " + psnLong); //$NON-NLS-1$ //$NON-NLS-2$
				}
				message.setLatestPersistentSequnceNoOfLogicalMessage(psnLong);
			} else if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "No PSN for message [" + message.getMessage() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (this.chatTranscriptObjects.stream()
				.filter(f -> (f.getLatestPersistentSequnceNoOfLogicalMessage() == -1L
						&& f.getLatestSignatureOfLogicalMessage().isEmpty()))
				.filter(e -> (ChatWindowHistoryUiHelper.isSameMessage(e, message)))
				.map(f -> { return true; }).findAny().orElse(false)) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Skipping insert of message due to likely dupe."); //$NON-NLS-1$
			}
			return false;
		}
		this.getChatTranscriptObjects().add(position, message);
		return true;
	}

	public void addChatTranscriptMessage(ChatTranscriptMessage message) {
		// As in insertChatTranscriptMessage, a PSN stored for the signature is consumed. No
		// duplicate check is made here.
		if (message.getLatestPersistentSequnceNoOfLogicalMessage() == -1) {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Adding message [" + message.getMessage() + "]. Needs PSN"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Long psnLong = this.mapOfPSNsBySignature.remove(message.getLatestSignatureOfLogicalMessage());
			if (psnLong != null) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "Updating PSN on message [" + message.getMessage() + "] to " + psnLong); //$NON-NLS-1$ //$NON-NLS-2$
				}
				message.setLatestPersistentSequnceNoOfLogicalMessage(psnLong);
			} else if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "No PSN for message [" + message.getMessage() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		this.getChatTranscriptObjects().add(message);
	}

	public void addPSNForSignature(String signature, Long latestPSN) {
		// Holds a PSN reported before its message is tracked, until a matching add or insert picks
		// it up. A later call for the same signature overwrites it.
		this.mapOfPSNsBySignature.put(signature, latestPSN);
	}


	/**
	 * Callers lock this to serialize with appendText and appendTextFromHistory.
	 */
	public Object getMutextForTranscript() {
		return this.mutexForTranscript;
	}
}
