/*
 * Bundle activator for the chat window component: it keeps a static singleton, lazily creates the
 * shared ImChatController, and sets up chat support when initialize is called. Setup runs in two
 * parts. A background system job registers message listeners, reads three extension points,
 * settles the default time format and installs the transcript style listener. Image preloading
 * runs on the calling thread and fills the static JFace ResourceManager, which every image helper
 * here reads, so preloadImages must run before those helpers. On shutdown or bundle stop the open
 * chats are written once to openChats.xml, guarded by a mutex and the bSavedChats flag; timestamp
 * formats are built from the "timeformat" preference.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.application.RTCEventHandler;
import com.ibm.collaboration.realtime.browser.Browser;
import com.ibm.collaboration.realtime.chat.bubble.HTMLJobFactory;
import com.ibm.collaboration.realtime.chatwindow.conversation.Conversations;
import com.ibm.collaboration.realtime.chatwindow.reaction.ChatReactionManager;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.ui.BrowserChatTranscript;
import com.ibm.collaboration.realtime.core.CorePlugin;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventCode;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.collaboration.realtime.ui.DisplayLoop;
import com.ibm.collaboration.realtime.ui.RtcUIPlugin;
import com.ibm.collaboration.realtime.ui.UiPlugin;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.collaboration.realtime.util.PerformanceMgr;
import com.ibm.collaboration.realtime.util.PlatformUtil;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.ULocale;
import com.ibm.rcp.platform.IShutdownListener;
import com.ibm.rcp.platform.PersonalityPlatform;
import com.ibm.rcp.security.auth.SecurePlatform;
import com.ibm.rcp.security.auth.events.ILoginContextEventListener;
import com.ibm.rcp.security.auth.events.LoginContextEvent;
import com.ibm.rcp.security.auth.service.ILoginContextService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Also registered as a platform shutdown listener in the constructor, so handleShutdown is called
 * when the platform exits.
 */
public class ImChatPlugin extends RtcUIPlugin implements IShutdownListener {
	
	/**
	 * Shared by the static helpers, the nested jobs and the listeners to report failures that are
	 * otherwise swallowed.
	 */
	static final Logger logger = Logger.getLogger (ImChatPlugin.class.getName());
	
	public final static String BUNDLE_ID = "com.ibm.collaboration.realtime.chatwindow"; //$NON-NLS-1$
	
	public final static String DEFAULTPALLETEFOLDER = "DefaultPalleteFolder";
	
	public final static String KEEPCHATWINDOW = "keepChatWindow";
	
	final static String ACTIVITY_FILTER = "activityFilter";
	
	final static String AUTOACCEPTINVITATION = "autoAcceptInvitation";
					
	public final static String ALLOWOTHERSTOSEETRANSCRIPT = "allowOthersToSeeTranscript";
	
	/**
	 * Last value passed to setAllChatsVisibility; the UI job reads it when it runs, so a later
	 * call made before the job runs decides the result.
	 */
	private static boolean bChatVisibility = true;
	
	/**
	 * Set by the first handleSaveChatWindowSession call so the session is written at most once,
	 * even when both handleShutdown and stop call it; start clears it again.
	 */
	private static boolean bSavedChats = false;
	
	/**
	 * Lock for the check-and-set of bSavedChats in handleSaveChatWindowSession.
	 */
	private static final Object mutex = new Object();
	
	protected static final String LEFT_AREA_COLLAPSED = "left";
	
	protected static final String RIGHT_AREA_COLLAPSED = "right";

	private static final String MINIMIZE_INIT_CHAT = "minimizeInitChat";
	
	private static final String WRAP_LINE = "wrapLine";
	
	private static final String CHAT_UI = "chatui";
	
	/**
	 * Holds only the value most recently computed by getChatStyle; each call overwrites it.
	 */
	private static String chatStyle = null;
	
	private static final String DISABLE_BIDIRECTIONAL_CHAT_TYPING = "disableBidirectionalChatTyping";
	
	protected static final String PREF_ALLOWPRINTTRANSCRIPT = "allowPrintTranscript";
	
	/**
	 * Created on first use by getImChatController and kept for the plugin's lifetime.
	 */
	private ImChatController controller = null;
	
	/**
	 * Recreated as an empty list at the start of each loadChatWindowExtensions run; null until the
	 * startup job has run.
	 */
	private ArrayList<ImChatActionDescriptor> chatActions;
	
	/**
	 * Stays null when the extension point is missing or has no extensions; callers of
	 * getListExtensions must check for null.
	 */
	private ArrayList<ListExtension> listExtensions;
	
	/**
	 * Keyed by each contribution's "id" attribute; stays null under the same conditions as
	 * listExtensions.
	 */
	private HashMap<String, ImChatAreaView> chatAreas;
	
	/**
	 * Lets initialize schedule the startup job and preload images only once.
	 */
	private boolean isInitialized = false;
	
	/**
	 * Image registry keys; initializeImageRegistry maps them to image descriptors.
	 */
	protected static String IMAGE_TYPING = "IMAGE_TYPING"; //$NON-NLS-1$
	
	protected static String IMAGE_ENCRYPTED = "IMAGE_ENCRYPTED"; //$NON-NLS-1$
	
	protected static String IMAGE_NOT_ENCRYPTED= "IMAGE_NOT_ENCRYPTED"; //$NON-NLS-1$
		
	/**
	 * Assigned only in preloadImages; findImage, getCachedImage, returnCachedImage, loadImageInJob
	 * and PreloadImagesJob all dereference it, so each of them needs preloadImages to have run
	 * first.
	 */
	private static ResourceManager resourceManager;
	
	/**
	 * Public event codes identified by their path strings, for other components that send or
	 * listen for these chat window events.
	 */
	public static final MessageEventCode PopupAddon = new MessageEventCode(
			"/app/chatwindow/addon");

	public static final MessageEventCode EmbedObject = new MessageEventCode(
			"/app/chatwindow/embedobject");
	
	public static final MessageEventCode ChatAlertArea = new MessageEventCode(
			"/app/chatwindow/chatalertarea");


    /**
     * Assigned in the constructor; getDefault returns null before the bundle has been
     * instantiated.
     */
    private static ImChatPlugin plugin;
    /**
     * Installed at most once by doInitialize and removed again in stop.
     */
    private IPropertyChangeListener prefListener;
	
	/**
	 * Hex strings in the same form that getKeyboardPrimaryIdentifier returns; ENGLISH_ID is its
	 * fallback value.
	 */
	public static final String POLISH_ID = "415";
	public static final String IRELAND_ID = "1809";
	public static final String ENGLISH_ID = "409";
	
	public static String SAMETIME_BASE_URL = "sametimeBaseURL";
	
    /**
     * Registered only on the Notes platform; login and logout events themselves need no work, and
     * only the pre-logout check saves transcripts.
     */
    public class LoginContextListener implements ILoginContextEventListener
    {
        /*
         * @see com.ibm.rcp.security.auth.events.ILoginContextEventListener#handleLogin(com.ibm.rcp.security.auth.events.LoginContextEvent)
         */
        public void handleLogin(LoginContextEvent event)
        {
            // no-op
        }

        /*
         * @see com.ibm.rcp.security.auth.events.ILoginContextEventListener#handleLogout(com.ibm.rcp.security.auth.events.LoginContextEvent)
         */
        public void handleLogout(LoginContextEvent event)
        {
            // no-op
        }

        /**
         * Saves all chat transcripts only when the event type is 2; it always returns true,
         * whatever the type and whether or not it saved.
         */
        public boolean handlePreLogoutCheck(LoginContextEvent event) {
            if(event.type == 2)
            {
            	getImChatController().saveAllChatTranscripts();
            }
            return true;
        }
    }

	/**
	 * Synchronized so that callers racing on first use all get the same controller instance.
	 */
	public synchronized ImChatController getImChatController() {
		if ( controller == null ) {
			controller = new ImChatController();
		}
		
		return controller;
	}

	/**
	 * The singleton is assigned before any listener is registered so that callbacks can already
	 * use getDefault. The login listener is added only on Notes, and only when the login context
	 * service is available.
	 */
	public ImChatPlugin() {
		super ();
	    plugin = this;
	    PersonalityPlatform.addShutdownListener(this);
	    //register for logout events - need to store set of chat messages.
	    if(PlatformUtil.isNotes()) {
	        ILoginContextService service = SecurePlatform.getLoginContext();
	        if(service != null) {
	            service.addListener(new LoginContextListener());
	        }
	    }
	}
	
	private BundleContext bundleCtx;
	
	/**
	 * Clears bSavedChats so a restarted bundle can save its session again, and keeps the context
	 * for the OSGi lookup in getX509CertTrustValidateService.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		bSavedChats = false;
		bundleCtx = context;
	}
	
	/**
	 * doInitialize runs in a background system job, so listeners and extension lists may not be
	 * ready yet when this method returns. preloadImages runs on the calling thread. The flag is
	 * set after both steps, so later calls do nothing.
	 */
	synchronized protected void initialize() {
		if ( !isInitialized ) {
	        Job startupJob = new Job("ImChatPlugin StartupJob") { //$NON-NLS-1$
	            @Override
	            protected IStatus run(IProgressMonitor monitor) {
	            	doInitialize();
	            	return Status.OK_STATUS;
	            }
	        };
	        startupJob.setSystem(true);
	        startupJob.schedule();
	        
	        preloadImages();
	        
	        isInitialized = true;
		}
	}
	
	/**
	 * Runs inside the startup job; the begin and end performance events bracket the whole setup
	 * when tracking is on.
	 */
	private void doInitialize() {
		if (PerformanceMgr.trackPerformanceEvents()) {
			PerformanceMgr.trackPerformanceEvent("chat.window.init.begin", System.currentTimeMillis()); //$NON-NLS-1$
		}
		
		MessageEventMgr messageEventMgr = new MessageEventMgr();
		
		// One MessageEventMgr instance handles both event types.
		MessageProcessor.getInstance().registerEventListener(MessageEventConstants.PolicyChanged, messageEventMgr);
		MessageProcessor.getInstance().registerEventListener(MessageEventConstants.PartnerStatusUpdate, messageEventMgr);
		
		loadChatWindowExtensions();
		initializeTimestamps();
		
		// Applies the stored style once now, because the listener below only reacts to later
		// changes.
		BrowserChatTranscript.resetStyleFromPrefs(getPreferenceStore());
		
		// The null check keeps a second run from adding a duplicate preference listener.
		if (prefListener == null) {
			prefListener = new IPropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent event) {
					// The "currentCss" and chat style preferences cause the transcript style to be
					// rebuilt.
					if (event.getProperty().equals("currentCss") || event.getProperty().equals(CHAT_UI)) {
						BrowserChatTranscript.resetStyleFromPrefs(ImChatPlugin.this.getPreferenceStore());
					}
				}
			};
			getPreferenceStore().addPropertyChangeListener(prefListener);
		}
		
		if (PerformanceMgr.trackPerformanceEvents()) {
			PerformanceMgr.trackPerformanceEvent("chat.window.init.end", System.currentTimeMillis()); //$NON-NLS-1$
		}
	}
	
	/**
	 * event listner - propagates events to corresponding components
	 */
	private class MessageEventMgr extends MessageEventAdapter {
		/**
		 * Returns true only for PolicyChanged. PartnerStatusUpdate is passed to the UI thread but
		 * still returns false, as does any other event.
		 */
		public boolean handleMessageEvent(MessageEvent event) {
			
			boolean result = false;
			
			if (event.matches(MessageEventConstants.PolicyChanged)) {
				
				String key = (String)event.getProperty("policyKey");
				
				String uid = (String)event.getProperty("connectionUID");
				
				Object value = event.getProperty("policyValue");

				// The policy change goes to the controller, then to conversations, then to the
				// reaction manager, and finally to this plugin's own handling.
				getDefault().getImChatController().handlePolicyUpdate(uid, key, value);

				Conversations.getDefault().handlePolicyUpdate(uid, key, value);

				ChatReactionManager.getDefault().handlePolicyUpdate(uid, key, value);
				
				handlePolicyChanged(key, value);
				
				result = true;
				
			} else if (event.matches(MessageEventConstants.PartnerStatusUpdate)) {

	        	final String conversationID = (String)event.getProperty("conversationID");
	        	// PartnerStatusUpdate is sent for every transport of a conversation;
	        	// only handle updates that carry a conversation ID
				if (conversationID != null) {
		            final String connectionUID = (String)event.getProperty("connectionUID");
		        	final String partnerID = (String)event.getProperty("partnerID");
		        	final String partnerLoginID = (String)event.getProperty("partnerLoginID");
		
		            // The properties are read on the event thread and captured as final locals;
		            // the controller update runs later on the SWT UI thread through asyncExec.
		            Display.getDefault().asyncExec(new Runnable() {
		                public void run() {
		                	getDefault().getImChatController().handleOneToOnePartnerUpdate(connectionUID, partnerID, partnerLoginID, conversationID);
		                }
		                
		            });
	            }
			}
            return result;
		}
	}

	/**
	 * Only "im.enableOfflineMessages" with a true value does anything; a false value, a null value
	 * or any other key is ignored. The enabling runs in a UIJob.
	 */
	private void handlePolicyChanged(String key, Object value){
		if("im.enableOfflineMessages".equals(key)) {
			final Boolean enableOfflineMessages = (Boolean)value;
			if(enableOfflineMessages!=null && enableOfflineMessages) {
				UIJob job = new UIJob("Enable OfflineChatWindow Job") { //$NON-NLS-1$
					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						//only enable offline chat windows, no new chat windows will be opened
						getDefault().getImChatController().enableOfflineChatWindows();
						return Status.OK_STATUS;
					}
				};
				job.schedule();
			}
		}
	}
	
	/**
	 * Compares the real browser class name against two known class names; compareTo returning 0
	 * means the strings are equal.
	 */
	public static boolean isUsingXulrunner() {
		Class<?> realBrowser = Browser.getRealBrowserClass();
		String browserClass = realBrowser.getName();
		if (browserClass.compareTo("com.ibm.swt.xulrunner.browser.SWTXULRunnerBrowser") == 0 || 
			browserClass.compareTo("com.ibm.rcp.dombrowser.browser.DOMBrowser") == 0) {
			return true;
		}
		return false;
	}

	/**
	 * A stored 0 means no choice has been recorded yet. The locale's medium time pattern decides
	 * the default: a pattern containing the marker 'a', such as "h:mm:ss a", gives 12, while
	 * "HH:mm:ss" gives 24. If the format is not a SimpleDateFormat, 0 is stored, so this branch
	 * runs again on the next start.
	 */
	protected void initializeTimestamps() {
		int timeFormat = getDefault().getPrefAsInt("timeformat");// 0 if unset, 12/24 if set by user
		if (timeFormat == 0) { // only true the first time
			// choose default depending on locale
			DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			if (df instanceof SimpleDateFormat) {
				String format = ((SimpleDateFormat)df).toPattern();
				if (format.indexOf("a")>-1) { //$NON-NLS-1$
					timeFormat = 12;
				} else {
					timeFormat = 24;
				}
			}
			getPreferenceStore().setValue("timeformat", timeFormat);
			savePluginPreferences();
		}
	}
	
	/**
	 * A failure while removing the listener is ignored so that stopping continues. Standalone mode
	 * saves the session here, while other modes save it in handleShutdown.
	 */
	public void stop(BundleContext context) throws Exception {
		try {
            if ( getPreferenceStore() != null ) {
                getPreferenceStore().removePropertyChangeListener(prefListener);
            }
		} catch ( Throwable th ) {
			// ignore
		}
		if (PlatformUtil.isStandalone()) {
			handleSaveChatWindowSession();
		}
		super.stop(context);
	}

	public static ImChatPlugin getDefault() {
		return plugin;
	}

	/**
	 * Resolves the path inside this bundle; the descriptor is created even if no file exists at
	 * that path.
	 */
	public static ImageDescriptor getImageDesc (String path) {
		return imageDescriptorFromPlugin(getDefault().getBundle().getSymbolicName(), path );		
	}

	/**
	 * Warms the shared resource manager with the two chat window icons. A failed load is logged
	 * and the job still reports OK.
	 */
	private static final class PreloadImagesJob extends UIJob {
		private PreloadImagesJob() {
			super("preload images"); //$NON-NLS-1$
		}
		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {
			if (PerformanceMgr.trackPerformanceEvents()) {
				PerformanceMgr.trackPerformanceEvent("chat.window.preload.images.begin", System.currentTimeMillis()); //$NON-NLS-1$
			}
			
			String bundleID = getDefault().getBundle().getSymbolicName();
			try {
		    	//pre-load Awns images
		    	resourceManager.createImage(ImChatPlugin.imageDescriptorFromPlugin(bundleID,"icon/ST_Awns_Chat_Window_16x16.png"));
		    	resourceManager.createImage(ImChatPlugin.imageDescriptorFromPlugin(bundleID,"icon/ST_Awns_Chat_Window_32x32.png"));
			} catch ( DeviceResourceException ex ) {
				logger.log(Level.WARNING, ex.getMessage(), ex);
			}
					            
			if (PerformanceMgr.trackPerformanceEvents()) {
				PerformanceMgr.trackPerformanceEvent("chat.window.preload.images.end", System.currentTimeMillis()); //$NON-NLS-1$
			}
			return Status.OK_STATUS;
		}
	}
	
	/**
	 * Null until preloadImages schedules the job; it is never cleared afterwards.
	 */
	private static PreloadImagesJob preloadImagesJob;
	
	/**
	 * preload images into resource manager - asynchronously
	 */
	public static synchronized void preloadImages() {
		long iPreloadImagesDelay = getDefault().getPrefAsLong("preloadImagesDelay");
		if ( preloadImagesJob == null && iPreloadImagesDelay > -1 ) {
			resourceManager = JFaceResources.getResources(PlatformUI.getWorkbench().getDisplay());
			getDefault().getImChatController().setDonePreload(true);
			preloadImagesJob = new PreloadImagesJob();
			preloadImagesJob.setPriority(Job.DECORATE);
			preloadImagesJob.schedule(iPreloadImagesDelay);
			//preload done when job is done
			preloadImagesJob.addJobChangeListener(getDefault().getImChatController().jobListener);
		} else {
			resourceManager = JFaceResources.getResources(PlatformUI.getWorkbench().getDisplay());
			getDefault().getImChatController().setDonePreload(true);
		}
	}
	
	/**
	 * @param listener
	 */
	public static void addImagePreloadListener(IJobChangeListener listener) {
		if ( preloadImagesJob == null ) {
			ImChatPlugin.preloadImages();
		}
		if ( preloadImagesJob != null ) {
			preloadImagesJob.addJobChangeListener(listener);
		}
	}
	
	/**
	 * @param pluginID
	 * @param iconPath
	 * @return
	 */
	public static ImageDescriptor loadImageInJob(String pluginID, String iconPath) {
		final ImageDescriptor imageDescriptor = ImageCache.getImageDescriptor(pluginID, iconPath);
		if (imageDescriptor == null) {
			return null;
		} 
		// should be in resource manager by now - just return immediately.
		if ( resourceManager.find(imageDescriptor) == null ) {
			//	if not, then load in background
			Job job = new UIJob("load image") { //$NON-NLS-1$
				@Override
				public IStatus runInUIThread(IProgressMonitor monitor) {
					try {
						resourceManager.createImage(imageDescriptor);
					} catch ( Exception ex ) {
						logger.log(Level.FINE, LogMessages.ImChatPlugin_48, ex );
					}
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		}
		return imageDescriptor;
	}
	
    /**
     * Defaults to true when the preference is unset; passing null contexts uses the preference
     * service's default lookup order.
     */
    public static boolean enableNwayTranscriptHistory() {
    	return Platform.getPreferencesService().getBoolean(
    			ImChatPlugin.BUNDLE_ID, 
    			"enableNwayTranscriptHistory",
    			true,
    			null);
    }	

	/**
	 * @param path
	 * @return
	 */
	public static Image findImage(String path) {
		Image image = null;
		try {
			ImageDescriptor desc = getImageDesc(path);
			
			Object o = resourceManager.find(desc);
			if ( o instanceof Image ) {
				image = (Image)o;
			}
			
			if ( image == null ) {
				image = resourceManager.createImage(desc);
			}
		} catch ( DeviceResourceException ex ) {
			logger.log(Level.FINE, LogMessages.ImChatPlugin_49, ex );
		}					
		
		return image;
	}

	/**
	 * Get resource from image registry, load if not there 
	 * @param path
	 * @return
	 */
	public static Image getCachedImage(String path) {
		Image image = null;
		try {
			image = resourceManager.createImage(getImageDesc(path));
		} catch ( DeviceResourceException ex ) {
			logger.log(Level.FINE, LogMessages.ImChatPlugin_50, ex );
		}
		return image;
	}
	
	/**
	 * Return resource to image registry
	 * @param path
	 */
	public static void returnCachedImage(String path) {
		resourceManager.destroyImage(getImageDesc(path));
	}
	
	/**
	 * Only descriptors are registered here; the registry creates the images when they are first
	 * requested.
	 */
	protected void initializeImageRegistry(ImageRegistry reg) {
		super.initializeImageRegistry(reg);
		reg.put(IMAGE_ENCRYPTED, getImageDesc("images/oneui/ST_Lock.png"));
		reg.put(IMAGE_TYPING, getImageDesc("images/oneui/ST9_typing.png"));
		reg.put(IMAGE_NOT_ENCRYPTED, getImageDesc("images/oneui/ST_Unlock.png"));
	}
	
	/**
	 * Reads three extension points declared by this bundle: "chatAction", "nwayListExtension" and
	 * "chatArea".
	 */
	private void loadChatWindowExtensions() {
		//	 we need to do some basic initialization here, right at load time before extensions
		//	 of type ImChatActionExtension are loaded
		chatActions = new ArrayList<ImChatActionDescriptor>();		
		String pluginId = getBundle().getSymbolicName();		
		IExtensionPoint extPt = Platform.getExtensionRegistry().getExtensionPoint(pluginId, "chatAction");
		if (extPt != null) {
			IExtension[] extensions = extPt.getExtensions();
			if (extensions != null) {
				for (int i=0; i<extensions.length; i++) {
					IConfigurationElement[] children = extensions[i].getConfigurationElements();
					for (int j=0; j<children.length; j++) {
						// One descriptor per configuration element, tagged with the namespace of
						// the contributing extension.
						ImChatActionDescriptor extinst = new ImChatActionDescriptor(extensions[i].getNamespaceIdentifier(),
					   			children[j]);
						chatActions.add(extinst);
					}
				}
			}
		}		
		
		IExtensionPoint extPtListExtension = 
				Platform.getExtensionRegistry().getExtensionPoint(pluginId, "nwayListExtension");
		
		if (extPtListExtension!=null) { 
			IExtension[] extensions = extPtListExtension.getExtensions();
			
			if (extensions!=null) {
				
				for (int i=0; i<extensions.length; i++) {
					
					IConfigurationElement[] children = extensions[i].getConfigurationElements();
					
					if (children!=null) {
						
						// Created on the first extension that has elements, so it stays null when
						// nothing is contributed.
						if (listExtensions==null) {
							
							listExtensions = new ArrayList<ListExtension>();
							
						}
						
						for (int j=0; j<children.length; j++) {
							
							ListExtension le = new ListExtension(children[j]);
							
							listExtensions.add(le);
							
						}

					}
					
				}
				
			}
			
		}
		
		IExtensionPoint extPtChatArea = Platform.getExtensionRegistry()
				.getExtensionPoint(pluginId, "chatArea");
		if (extPtChatArea != null) {
			IExtension[] extensions = extPtChatArea.getExtensions();
			if (extensions != null) {
				
				for (int i=0; i<extensions.length; i++) {
					
					IConfigurationElement[] children = extensions[i].getConfigurationElements();
					
					if (children!=null) {
						
						if (chatAreas==null) {
							
							chatAreas = new HashMap<String,ImChatAreaView>(5);
							
						}
						
						for (int j=0; j<children.length; j++) {
							
							// Entries are keyed by the "id" attribute; a duplicate id replaces the
							// earlier view, and a missing id becomes a null key.
							chatAreas.put(children[j].getAttribute("id"), //$NON-NLS-1$
									new ImChatAreaView(extensions[i].getNamespaceIdentifier(), 
											children[j]));
							
						}

					}

				}
				
			}
			
		}

	
	}

	/**
	 * Returns the live list, not a copy; it is null before the startup job has run.
	 */
	public ArrayList<ImChatActionDescriptor> getChatWindowActions() {
		return chatActions;
	}
	
	public ArrayList<ListExtension> getListExtensions() {
		return listExtensions;
	}
	
	public HashMap<String,ImChatAreaView> getChatAreas() {
		return chatAreas;
	}
	
	/**
	 * The lookup has three steps. First, an image already in the registry is returned. Second, if
	 * only a descriptor is registered, the image is created and the entry replaced; the remove
	 * comes first because JFace ImageRegistry.put refuses a key that already exists. Third,
	 * otherwise the image is loaded from the bundle path and registered. The registry keeps
	 * ownership in each case.
	 */
	public Image getImage (String iconURL) {
		ImageRegistry imgReg = getImageRegistry();
		Image image = imgReg.get (iconURL);
		if (image != null) {
			return image;
		}
		ImageDescriptor imgDescriptor = imgReg.getDescriptor (iconURL);
		if (imgDescriptor != null) {
			Image img = imgDescriptor.createImage();
			imgReg.remove (iconURL);
			imgReg.put (iconURL, img);
			return img;
		}
		
		imgDescriptor = getImageDesc (iconURL);
		Image img = imgDescriptor.createImage();
		imgReg.put (iconURL, img);
		return img;
	}
	
	/**
	 * Converts a bundle entry to a file URL, which may extract it to disk. On any failure,
	 * including a missing entry, the original path string is returned unchanged.
	 */
	public String getImageAsURL ( String iconPath ) {
		try {
			java.net.URL ns = getDefault ().getBundle ().getEntry ("/" + iconPath); //$NON-NLS-1$
			ns  = FileLocator.toFileURL (ns);
			return ns.toString ();
		} catch ( Exception ex ) {
			return iconPath;
		}
	}
 	
	/**
	 * get chat window from conversation ID
	 * @param chatWindowID
	 * @return
	 */
	public static ImChatWindowHandler getChatWindow(String chatWindowID) {
		if ( getDefault().getImChatController() != null ) {
			return getDefault().getImChatController().getHandler(chatWindowID);
		}
		return null;
	}

	/**
	 * get chat window from place ID
	 * @param placeID
	 * @return
	 */
	public static ImChatWindowHandler getChatWindowFromPlaceID(String placeID) {
	    Map<?, ?> map = getDefault().getImChatController().getConversations();
	    if (map != null) {
	        Collection<?> cWnds = map.values();
	        Iterator<?> itr = cWnds.iterator();
	        while (itr.hasNext()) {
	            ImChatWindowHandler cWnd = (ImChatWindowHandler) itr.next();
	            if (cWnd.getPlaceID() != null && cWnd.getPlaceID().equals(placeID)) {
	                return cWnd;
	            }
	        }
	    }
	    return null;
	}
	
	/**
	 * @param filename
	 * @return
	 */
	protected XMLMemento getReadMemento(String filename) {
		XMLMemento readMem = null;
		try {
			FileReader reader = new FileReader(getStateLocation().append(filename).toFile());
			readMem = XMLMemento.createReadRoot(reader);
		} catch (Exception e) {
			// nothing stored yet or unreadable
			return null;
		}
		return readMem;
	}
	
	/**
	 * @param filename
	 * @param memento
	 */
	protected void saveMemento(String filename, XMLMemento memento) {
		try {
			File memFile = getStateLocation().append(filename).toFile();
			FileWriter w = new FileWriter(memFile);
			memento.save(w);
		} catch (Exception ex) {
			logger.log(Level.WARNING, ex.getMessage(), ex);
		}
	}

	/**
	 * obtains list of open conversations and saves in memento
	 */
	public static void handleSaveChatWindowSession() {
		
		synchronized (mutex) {
		
			if (bSavedChats)
				return;
			
			bSavedChats = true;
		
			// When persistent chat is enabled, nothing is saved; otherwise the "saveChats"
			// preference decides.
			boolean saveChat = CorePlugin.getDefault().isImPersistentChatEnabled() ? false : getDefault().getPrefAsBoolean("saveChats");
			
			IMemento memento = null;
			
			if ( saveChat ) {
				memento = XMLMemento.createWriteRoot("openChats"); //$NON-NLS-1$
			}

			// Takes a snapshot of the handlers so that changes to the conversation map do not
			// disturb the loop.
			ImChatWindowHandler[] handlers = getDefault().getImChatController().getConversations().values().toArray(new ImChatWindowHandler[0]);
			
			for (ImChatWindowHandler ah : handlers) {
				
				// With saving off, the memento is null and every handler is skipped.
				if (ah!=null && memento!=null) {
					
					// Three kinds are written. A chatroom is keyed by its conversation ID, an
					// n-way chat by its place ID, and a one-to-one chat by its first partner's
					// contact ID; a handler that is not a multi-chat and has no partner is
					// skipped.
					if (ah.isMultiChat()) {
						
						if (ah.hasActivity("chatroom")) {
							IMemento chatroomMem = memento.createChild("chat");
							
							chatroomMem.putString("type", "chatroom");
							
							chatroomMem.putString("chatid", ah.getConversationId());
							
							/*
							 * Persist the place name
							 */
							String placeName = (String)ah.getMetaProperty("chatroomname");
							
							// The "chatroomname" meta property wins; otherwise the display name is
							// used, and if both are null no name is written.
							if (placeName!=null) {
								
								chatroomMem.putString("name", placeName);
								
							} else {
								
								if (ah.chatDisplayName!=null) {
									
									chatroomMem.putString("name", ah.chatDisplayName);
									
								}
								
							}
							
							chatroomMem.putString("community", ah.getCommunityId());

							if (ah.hasActivity("separateTabbedWindow")) {

								chatroomMem.putString("separateTabbedWindow", "true");

							}
							
							// When both areas are collapsed, only "left" is recorded because it is
							// checked first.
							if ( getDefault().isKeepUICollapsedSavedInChatRoom() ) {
								if ( ah.isLeftAreaCollapsed() ) {
									chatroomMem.putString("collapsed",LEFT_AREA_COLLAPSED);
								} else if ( ah.isRightAreaCollapsed() ) {
									chatroomMem.putString("collapsed",RIGHT_AREA_COLLAPSED);
								}
							}
						} else {
							IMemento nwayMem = memento.createChild("chat");
							
							nwayMem.putString("type", "nway");
							
							nwayMem.putString("chatid", ah.getPlaceID());
							
							if (ah.chatDisplayName!=null) {
								
								nwayMem.putString("name", ah.chatDisplayName);
								
							}
							
							nwayMem.putString("community", ah.getCommunityId());
						}
					} else if ( ah.getFirstPartner() != null ) {
						IMemento chatMem = memento.createChild("chat");
						chatMem.putString("type", "single");
						chatMem.putString("chatid", ah.getFirstPartner().getContactId());
						chatMem.putString("community", ah.getCommunityId());
					}
				}
			}
	
			if ( saveChat && memento != null ) {
				getDefault().saveMemento("openChats.xml", (XMLMemento)memento);
			}
		}
	}
	
	/**
	 * 
	 * @return
	 */
	public boolean isKeepUICollapsedSavedInChatRoom() {
		return getDefault().getPrefAsBoolean("keepUICollapsedSavedInChatRoom");
	}
	
	/*
	 * set visibility of all chat scoped shells
	 */
	public void setAllChatsVisibility(boolean bVisible) {
		
		bChatVisibility = bVisible;

		new UIJob("set ChatShell visibility") { //$NON-NLS-1$
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
					/*
					 * Iterate over a copy of the map
					 */
					ImChatController controller = getDefault().getImChatController();
					
					HashMap map = new HashMap<>(controller._conversations);
					
					if (!map.isEmpty()) {
						Collection<ImChatWindowHandler> cWnds = (Collection<ImChatWindowHandler>) map.values();
						for (ImChatWindowHandler handler : cWnds) {
							if (handler != null) {
								handler.getShell().setVisible(bChatVisibility);
							}
						}
					}
				} catch ( Exception ex ) {
					logger.log(Level.FINE, LogMessages.ImChatPlugin_48, ex );
				}
				return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	/**
	 * Raises only shells that are already visible; moveAbove(null) puts a shell at the top of the
	 * drawing order. Hidden shells stay hidden.
	 */
	public void bringUpAllChats() {

		new UIJob("set ChatShell visibility") { //$NON-NLS-1$
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				try {
					
					/*
					 * Iterate over a copy of the map
					 */
					HashMap map = new HashMap<>(getDefault().getImChatController()._conversations);
					
					if (!map.isEmpty()) {
						Collection<ImChatWindowHandler> cWnds = (Collection<ImChatWindowHandler>) map.values();
						for (ImChatWindowHandler handler : cWnds) {
							if (handler != null) {
								Shell shell = handler.getShell();
								
								if (shell.isVisible()) {
									
									shell.moveAbove(null);
									
								}
							}
						}
					}
					
				} catch ( Exception ex ) {
					logger.log(Level.FINE, LogMessages.ImChatPlugin_48, ex );
				}
				return Status.OK_STATUS;
			}
		}.schedule();
		
	}

	/**
	 * asks for confirmation if chats are open, then saves the session and closes the chat windows
	 */
	public boolean handleShutdown () {
		boolean bSaveChats = true;
		if (! PlatformUtil.isStandalone()) {
		    HashMap map = new HashMap<>(getDefault().getImChatController()._conversations);
			if (!getDefault().getPrefAsBoolean("disableExitNotification") && !map.isEmpty() && RTCEventHandler.getOpenChatWindowCount() > 0 &&
					!CorePlugin.getDefault().isImPersistentChatEnabled()) {
				bSaveChats = MessageDialog.openQuestion(
						DisplayLoop.getDisplay().getActiveShell(),
						UiPlugin.getDefault ().getSharedString("com.ibm.collaboration.realtime.application.open_window_exit_prompt_title"),
						UiPlugin.getDefault ().getSharedString("com.ibm.collaboration.realtime.application.open_window_exit_prompt_content"));
			}
			if ( bSaveChats ) {
				handleSaveChatWindowSession();
				getImChatController().closeAllChatWindows();
			}
		}

		return bSaveChats;
	}
	
	/**
	 * Values below 24, including an unset 0, give a 12-hour format. When the locale pattern has no
	 * 'a' marker, a 12-hour pattern is built: for example, without seconds, "HH:mm" becomes "h:mm
	 * a", or "a h:mm" for ja and zh. With a date, the locale's date pattern is placed in front,
	 * separated by a space.
	 */
	public DateFormat getDateFormatFromPrefs(boolean inclDate, boolean inclSecs) {
		int timeFormat = ImChatPlugin.getDefault().getPrefAsInt("timeformat");
		DateFormat df;
		if ( timeFormat < 24 ) {
			if ( inclDate ) {
				df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,(inclSecs?DateFormat.MEDIUM:DateFormat.SHORT));
			} else {
				df = DateFormat.getTimeInstance((inclSecs?DateFormat.MEDIUM:DateFormat.SHORT));
			}
			if ( df instanceof SimpleDateFormat ) {
				String pattern = ((SimpleDateFormat)df).toPattern();
				// check for the AM/PM marker
				if ( pattern.indexOf("a") == -1 ) { //$NON-NLS-1$
					String fmt = null;
					if ( isAMPMBeforeText(df) ) {
						fmt = (inclSecs ? "a h:mm:ss" : "a h:mm"); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						fmt = (inclSecs ? "h:mm:ss a" : "h:mm a"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					if ( inclDate ) {
						DateFormat dateFormat = DateFormat.getDateInstance();
						if ( dateFormat instanceof SimpleDateFormat ) {
							String dateFmt = ((SimpleDateFormat)dateFormat).toPattern();
							df = new SimpleDateFormat( dateFmt+" "+fmt); //$NON-NLS-1$
						} else {
							df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,(inclSecs?DateFormat.MEDIUM:DateFormat.SHORT));
						}
					} else {
						df = new SimpleDateFormat(fmt);
					}	
				}
				
				// For Kazakh locales, the AM and PM strings come from the localized Messages,
				// replacing the ones the locale supplies.
				if(df.getLocale(ULocale.ACTUAL_LOCALE).getLanguage().equals("kk")){
					DateFormatSymbols dfSymbols = ((SimpleDateFormat)df).getDateFormatSymbols();
					String[] amAndPmStr=new String[2];
					amAndPmStr[0]=Messages.AM;
					amAndPmStr[1]=Messages.PM;
					dfSymbols.setAmPmStrings(amAndPmStr);
					((SimpleDateFormat)df).setDateFormatSymbols(dfSymbols);
				}
			}
		} else {
			// In the 24-hour branch, a format with a date always includes seconds whatever
			// inclSecs is, for example a date pattern followed by " HH:mm:ss".
			String fmt = "HH:mm:ss"; //$NON-NLS-1$
			if ( inclDate ) {
				DateFormat dateFormat = DateFormat.getDateInstance();
				if ( dateFormat instanceof SimpleDateFormat ) {
					String dateFmt = ((SimpleDateFormat)dateFormat).toPattern();
					df = new SimpleDateFormat( dateFmt+" "+fmt); //$NON-NLS-1$
				} else {
					df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,(inclSecs?DateFormat.MEDIUM:DateFormat.SHORT));
				}
			} else {
				if ( inclSecs ) {
					df = new SimpleDateFormat(fmt);
				} else {
					df = new SimpleDateFormat("HH:mm"); //$NON-NLS-1$
				}
			}
		}
		return df;
	}

	
	/**
	 * Checks if the current locale shows AM/PM before the text or after the text.
	 * 
	 * @return
	 */
	public boolean isAMPMBeforeText(DateFormat df) {
		String[] array_language_with_AMPM_before_text = {"ja", "zh"};
		boolean isAMPMbeforeText = false;

		for (String ampm_before_text : array_language_with_AMPM_before_text) {
			if (df.getLocale(ULocale.ACTUAL_LOCALE).getLanguage().equals(ampm_before_text)) {
				isAMPMbeforeText = true;
				break;
			}
		}
		return isAMPMbeforeText;
	}
 	
	
	/**
	 * @return
	 */
	public String getDefaultPalleteFolder(){
		return getPreferenceStore().getString(DEFAULTPALLETEFOLDER);
	}
	
	/**
	 * Applies changes in activity filter to all open Awns chat windows
	 * @param activities
	 * @param bWantActivity
	 */
	public void updateChatWindowToolBars(final String[] activities, final boolean bWantActivity) {

		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				
				ImChatController controller = getImChatController();
				String[] conversationIDs = controller.getConversationIds();
				if ( conversationIDs != null ) {
					for ( String conversationID : conversationIDs ) {
						ImChatWindowHandler chatWindow = (ImChatWindowHandler)controller.getChatWindowHandler(conversationID);
						if ( chatWindow != null ) {
							chatWindow.updateToolBars(activities,bWantActivity);
						}
					}
				}
			}
		});
	}
 
	/**
	 * 
	 * @return
	 */
	static public String getKeyboardPrimaryIdentifier(){
		String hexLowOrderWord = ImChatPlugin.ENGLISH_ID;	// English id is the default setting
		if ( logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE,"osName " + OSUtils.osName); //$NON-NLS-1$
		}
		if(OSUtils.isWin32()||OSUtils.isWin7() || OSUtils.isWin8()) {
			try {
                Class<?> cls = Class.forName("org.eclipse.swt.internal.win32.OS");
                Class<?>[] parameterTypes = new Class[] { int.class };
                Method method = cls.getMethod("LOWORD" ,parameterTypes);
                method = cls.getMethod("GetKeyboardLayout",parameterTypes);
				// The methods are static, so the receiver passed to invoke is ignored; the 0
				// argument is autoboxed to match the int parameter.
				Object ret = method.invoke(cls, 0);
				method = cls.getMethod("LOWORD",parameterTypes);
				ret = method.invoke(cls,ret);

				if(logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE,"LOWORD " + Integer.toHexString(((Integer) ret).intValue())); //$NON-NLS-1$
				}
        		hexLowOrderWord = Integer.toHexString(((Integer)ret));

			} catch (java.lang.ClassNotFoundException e) {
				logger.finest("The class org.eclipse.swt.internal.win32.OS can not be found");
			} catch (SecurityException e) {
				if(logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE,"SecurityException"); //$NON-NLS-1$
				}
			} catch (NoSuchMethodException e) {
				if(logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE,"NoSuchMethodException"); //$NON-NLS-1$
				}
			} catch (IllegalArgumentException e) {
				if(logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE,"IllegalArgumentException"); //$NON-NLS-1$
				}
			} catch (IllegalAccessException e) {
				if(logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE,"IllegalAccessException"); //$NON-NLS-1$
				}
			} catch (InvocationTargetException e) {
				if(logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE,"InvocationTargetException"); //$NON-NLS-1$
				}
			}
		} else {
			if(logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,"OS is not in win32 or win7 or win8"); //$NON-NLS-1$
			}
		}
		return hexLowOrderWord;
	}

	
	public boolean getKeepChatWindow(){
		return  getPreferenceStore().getBoolean(KEEPCHATWINDOW);
	}
	
	public void setKeepChatWindow(boolean keepValue){
		getPreferenceStore().setValue(KEEPCHATWINDOW, keepValue);
	}
	
	/**
	 * Reads through the preferences service with a default of false; passing null contexts uses
	 * the default scope lookup order.
	 */
	public static boolean getMinimizedInitChat() {
		return Platform.getPreferencesService().getBoolean(
				"com.ibm.collaboration.realtime.chatwindow", MINIMIZE_INIT_CHAT,
				false, null);
	}

	public static boolean getWrapLine() {
		return Platform.getPreferencesService().getBoolean(
				"com.ibm.collaboration.realtime.chatwindow", WRAP_LINE,
				false, null);
	}
	
	public static String getChatStyle() {
		// With HTML jobs disabled the style is always CLASSIC. Otherwise the preference is read at
		// each call, so a chat window opened after a change uses the new style.
		if (!HTMLJobFactory.enabled()) {
			chatStyle = HTMLJobFactory.JobType.CLASSIC.toString();
		} else {
			chatStyle = Platform.getPreferencesService().getString(
				"com.ibm.collaboration.realtime.chatwindow", CHAT_UI,
				HTMLJobFactory.JobType.BUBBLE.toString(), null);
		}
		return chatStyle;
	}
	
	public static boolean getDisableBidirectionalChatTyping() {
		return Platform.getPreferencesService().getBoolean(
				"com.ibm.collaboration.realtime.chatwindow", DISABLE_BIDIRECTIONAL_CHAT_TYPING,
				false, null);
	}
	
	/**
	 * Returns null when the service hub lookup throws; the failure is logged as a warning.
	 */
	public static SendFileService getSendFileService() {
		try {
			return (SendFileService) ServiceHub.getService(SendFileService.class.getName());
		} catch (Exception e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		
		return null;
	}
	
	public boolean isPrintEnable() {
		return getDefault().getPrefAsBoolean(PREF_ALLOWPRINTTRANSCRIPT);
	}

    /**
     * Looks up the trust manager in the OSGi service registry. If start has not run, bundleCtx is
     * null, and the resulting exception is caught so the method returns null.
     */
    public X509TrustManager getX509CertTrustValidateService() {
        X509TrustManager x509TrustManager = null;

        try {
            ServiceReference x509TrustManagerRef = bundleCtx.getServiceReference(X509TrustManager.class.getName());
            if (x509TrustManagerRef != null) {
	            x509TrustManager = (X509TrustManager)bundleCtx.getService(x509TrustManagerRef);
            }
            if (x509TrustManager == null) {
            	logger.logp(Level.FINEST, UiPlugin.class.getName(), "getX509CertTrustValidateService", "SSL certificate validating service unavailable");
            }
        } catch (Exception x) {
        	logger.logp(Level.FINEST, UiPlugin.class.getName(), "getX509CertTrustValidateService", "SSL certificate validating service unavailable");
    	}
        return x509TrustManager;
    }

}
