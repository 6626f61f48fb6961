/*
 * Builds and runs the chat window preference page. createContents lays out check boxes, radio
 * groups, a font picker, a chat style combo, an orientation combo and two links in one FormLayout,
 * then fills them from the chat plugin's preference store. performOk copies the widget states back
 * into that store, and performDefaults puts the store's default values into the widgets. The
 * chosen font and color stay in tempChatFont and tempChatRGB until saved, and the page disposes
 * each font it replaces. The static block fixes the font key once per class load, and the static
 * font and color readers let other code read the same settings.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.bubble.HTMLJobFactory;
import com.ibm.collaboration.realtime.chat.bubble.HTMLJobFactory.JobType;
import com.ibm.collaboration.realtime.chat.logging.internal.ChatLoggingPolicy;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.core.CorePlugin;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleApiPlugin;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.collaboration.realtime.ui.managedprefs.UIPreferencePair;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.collaboration.realtime.util.PlatformUtil;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.internal.dialogs.FilteredPreferenceDialog;

/**
 * Widgets are fields because createContents creates them while performOk, performDefaults and the
 * listeners read them later. Widgets that depend on a policy or UI flag may stay null, and the
 * load, save and reset code checks those for null before use.
 */
public class ChatWindowPreferences extends PreferencePage
		implements IWorkbenchPreferencePage {

	/**
	 * Not final because the static block picks its value at class load: an OS-specific key when
	 * the enableNewFont preference is true, otherwise the plain key.
	 */
	public static String PREF_CHAT_FONT;

	private static final Logger logger = Logger.getLogger(ChatWindowPreferences.class.getName());
	
	/**
	 * Names of settings in the chat plugin's preference store, passed to getBoolean, getInt and
	 * setValue. Changing one of these strings moves the setting to a new key, and values already
	 * saved under the old key are no longer read.
	 */
	public static final String PREF_SHOW_BIZCARD = "showuserinfo"; //$NON-NLS-1$
	public static final String PREF_SORT_NWAY_PARTICIPANTS = "sortNWayParticipants"; //$NON-NLS-1$
	/**
	 * Read as a flag in createContents: the sortNWayParticipants box, saved under the key above,
	 * is created only when this is true.
	 */
	public static final String PREF_SORT_NWAY_PARTICIPANTS_UI = "sortNWayParticipantsUI"; //$NON-NLS-1$
	public static final String PREF_SHOW_TIMESTAMPS = "showtimestamp"; //$NON-NLS-1$
	public static final String PREF_SHOW_DATESTAMPS = "showdatestamp"; //$NON-NLS-1$
	public static final String PREF_PLAY_SOUND = "playsound"; //$NON-NLS-1$
	public static final String PREF_SOUND_FILE = "alertsound"; //$NON-NLS-1$
	public static final String PREF_FLASH_WINDOW = "flashwindow"; //$NON-NLS-1$
	public static final String PREF_TRAY_ICON = "showtrayicon"; //$NON-NLS-1$
	public static final String PREF_BRING_TO_FRONT = "bringtofront"; //$NON-NLS-1$
	public static final String PREF_SET_FOCUS = "givefocus"; //$NON-NLS-1$
	public static final String PREF_SHOW_EMOTICONS = "showemoticons"; //$NON-NLS-1$
	public static final String PREF_FONT_COLOR = "chatfontcolor"; //$NON-NLS-1$
	public static final String PREF_AUTO_SAVE_TRANSCRIPTS = "autosavetranscripts"; //$NON-NLS-1$
	public static final String PREF_FONT_OVERRIDE = "usemyfont"; //$NON-NLS-1$
	public static final String PREF_ENTER_SEND = "entersend"; //$NON-NLS-1$
	public static final String PREF_SHOWALERT_NEWCHAT = "showalertfornewchat"; //$NON-NLS-1$
	public static final String PREF_SHOW_STATUSUPDATES = "showstatusupdates"; //$NON-NLS-1$
	public static final String PREF_ESC_CLOSES = "esccloses"; //$NON-NLS-1$
	public static final String PREF_RICHTEXT = "userichtext"; //$NON-NLS-1$
	/**
	 * Stored as an int: performOk writes 24 or 12, and the page shows any value below 24 as the
	 * twelve-hour format.
	 */
	public static final String PREF_TIME_FORMAT = "timeformat"; //$NON-NLS-1$
	public static final String PREF_SHOW_USER_LEFT = "showuserleft"; //$NON-NLS-1$
	public static final String PREF_WARN_INMTG = "warnWhenInMtg"; //$NON-NLS-1$
	public static final String PREF_WARN_AWAY = "warnWhenAway"; //$NON-NLS-1$
	public static final String PREF_WARN_NEW_MSG_ARRIVED = "warnNewMessageArrived"; //$NON-NLS-1$
	public static final String PREF_WARN_NEW_MSG_ARRIVED_Threshhold = "warnNewMessageArrivedThreshhold"; //$NON-NLS-1$
	public static final String PREF_DONT_POP_WHEN_MIN = "dontPopWhenMin"; //$NON-NLS-1$
	public static final String PREF_SHOW_ACTIONBAR = "showActionBar";  //$NON-NLS-1$
	public static final String PREF_SHOW_STATUSBAR = "showStatusBar";  //$NON-NLS-1$
	public static final String PREF_SHOW_TOOLSBAR = "showToolsBar";  //$NON-NLS-1$
	public static final String PREF_USE_TABS = "useTabs"; //$NON-NLS-1$
	public static final String PREF_USE_HORIZ_TABS = "horizontalTabs"; //$NON-NLS-1$
	public static final String PREF_USE_LESS_VERBOSE = "useLessVerbose"; //$NON-NLS-1$
	public static final String PREF_SAVE_CHATS = "saveChats"; //$NON-NLS-1$
	public static final String PREF_SHOW_SEND_BUTTON = "showSendButton"; //$NON-NLS-1$
	public static final String PREF_SHOW_QUICKFIND = "showQuickFind"; //$NON-NLS-1$
	public static final String PREF_PRELOAD_IMAGES_DELAY = "preloadImagesDelay"; //$NON-NLS-1$
	public static final String PREF_SHOW_LAST_SENDER_IN_TABBED_CHAT_TITLE = "showLastSenderInTabbedChatTitle"; //$NON-NLS-1$
	public static final String PREF_USE_DISPLAYNAME_FOR_SUBJECT = "useDisplayNameForSubject"; //$NON-NLS-1$
	public static final String PREF_SHOW_ONLY_UNEXPIRED_OFFLINE_MSG = "showOnlyUnexpiredOfflineMessage"; //$NON-NLS-1$
	public static final String PREF_REPLY_WITH_OFFLINE_MSG_CONTENT = "replyWithOfflineMessageContent"; //$NON-NLS-1$
	public static final String PREF_UI_COLLAPSED_SAVED_IN_CHATROOM = "keepUICollapsedSavedInChatRoom"; //$NON-NLS-1$
	public static final String PREF_ALLOW_ACCESS_NETWORK_IMG = "allowAccessNetworkImg"; //$NON-NLS-1$
	public static final String PREF_DISABLE_EXIT_NOTIFICATION = "disableExitNotification"; //$NON-NLS-1$
	public static final String PREF_CLOSE_MULTIPLE_WARNING = "closemultipletabswarn"; //$NON-NLS-1$
	
	public static final String PREF_AUTO_RECONNECT_LIMIT = "autoReconnectLimit"; //$NON-NLS-1$
	
	/**
	 * PREF_USE_DEFAULT_GO says whether the send area follows the JVM's default orientation;
	 * PREF_USE_GO holds the SWT orientation constant used when it does not, and performOk writes
	 * it only in that case.
	 */
	public static final String PREF_USE_DEFAULT_GO = "useDefaultGO";
	public static final String PREF_USE_GO = "sendAreaGO";
	
	/**
	 * Key for the style chosen in ChatBubbleCombo, stored as the JobType's toString text;
	 * setSelected matches it back ignoring case.
	 */
	private static final String CHAT_UI = "chatui";
	
	/**
	 * Window size and position keys; this page neither shows nor edits them.
	 */
	protected static final String PREF_PREVIOUS_WIDTH = "windowWidth"; //$NON-NLS-1$
	protected static final String PREF_PREVIOUS_HEIGHT = "windowHeight"; //$NON-NLS-1$
	protected static final String PREF_PREVIOUS_X = "xpos"; //$NON-NLS-1$
	protected static final String PREF_PREVIOUS_Y = "ypos"; //$NON-NLS-1$
	public static final String PREF_OFFLINEVIEWER_PREVIOUS_X = "offlineView_xpos"; //$NON-NLS-1$
	public static final String PREF_OFFLINEVIEWER_PREVIOUS_Y = "offlineView_ypos"; //$NON-NLS-1$
	protected static final String PREF_SENDAREA_HEIGHT = "sendAreaHeight"; //$NON-NLS-1$
	public static final String PREF_PERSIST_POSITION = "persistPosition"; //$NON-NLS-1$
	
	// Styles
	public static final String STYLE_BODY = "bodyStyle";
	/**
	 * Names of style entries; this page neither reads nor writes them.
	 */
	public static final String STYLE_TRANSCRIPT = "transcriptStyle";
	public static final String STYLE_MESSAGE_BLOCK = "messageBlockStyle";
	public static final String STYLE_MESSAGE = "messageStyle";
	public static final String STYLE_MESSAGE_CONT = "messageContStyle";
	public static final String STYLE_OTHER = "otherStyle";
	public static final String STYLE_MYSELF = "myselfStyle";	
	public static final String STYLE_SYSTEM = "systemStyle";
	public static final String STYLE_TIMESTAMP = "showTimestampStyle";
	public static final String STYLE_OTHER_CONT = "otherCont";
	public static final String STYLE_MYSELF_CONT = "myselfCont";
	
	
	// this is the bundle from which the font name was taken
	private static final String rcpUiBundle = "com.ibm.rcp.ui";
	/**
	 * Keys looked up in the rcpUiBundle preferences when the chat font key is absent from the
	 * store; they give the face name for the fallback font, and the Mac key is used on Mac.
	 */
	private static final String UI_FONT_FACE = "UI_FONT_FACE";
	private static final String UI_FONT_FACE_FOR_MAC = "UI_FONT_FACE_FOR_MAC";

	/**
	 * Key saved from the warnChatLimitMessage box; the limit and age keys below are not edited on
	 * this page.
	 */
	public static final String PREF_WARN_MAX_TAB_REACHED = "maxChatsShowWarn"; //$NON-NLS-1$
	public static final String PREF_MAX_TAB_ALLOWED = "maxChats"; //$NON-NLS-1$
	public static final int DEFAULT_MAX_TAB_ALLOWED = 25;
	
	public static final String PREF_MAX_CHAT_AGE = "maxChatAge"; //$NON-NLS-1$
	public static final int DEFAULT_MAX_CHAT_AGE = 90;

	public static final String PREF_ALWAYS_FILTER_CHATS = "alwayFilterChats"; //$NON-NLS-1$
	public static final boolean DEFAULT__ALWAYS_FILTER_CHATS = true;
	
	public static final String PREF_SHOW_OFFLINE_PARTICIPANTS = "showOfflineParticipants"; //$NON-NLS-1$
	
    public static final String PREF_SHOW_LOADING_PANEL = "showLoadingPanel"; //$NON-NLS-1$
    public static final String PREF_LAZY_LOADING_PANEL = "lazyLoadingPanel"; //$NON-NLS-1$
	
	static {
		// Runs once at class load, so PREF_CHAT_FONT is set before any instance or static method
		// uses it. The flag is read through the shared preferences service with true as the
		// fallback, so an unset flag selects an OS-specific key. The checks run in the order Win7,
		// Win8, Linux, Mac; any other system, such as another Windows version, gets the plain key.
		// Example: flag unset on Linux gives fontDefault.linux.
		if (Platform.getPreferencesService().getBoolean("com.ibm.collaboration.realtime", 
			"enableNewFont", true, null)) {
		    if (OSUtils.isWin7()) {
		        PREF_CHAT_FONT = "fontDefault.win7"; //$NON-NLS-1$
		    } else if (OSUtils.isWin8()) {
		    		PREF_CHAT_FONT = "fontDefault.win8";
		    } else if (OSUtils.isLinux()) {
		    		PREF_CHAT_FONT = "fontDefault.linux";
		    } else if (OSUtils.isMac()) {
		    		PREF_CHAT_FONT = "fontDefault.mac";
		    } else {
	    			PREF_CHAT_FONT = "fontDefault"; //$NON-NLS-1$
		    }
	    } else {
	    		PREF_CHAT_FONT = "fontDefault";//$NON-NLS-1$
	    }
	}


	private Button showBizcard;
	private Button sortNWayParticipants;
	private Button showTimestamps;
	
	private Button useMine;
	private Button showEmoticons;
	private Button showStatusUpdates;
	private Button showUserLeft;
	private Button twentyFour;
	private Button twelve;

	private Button useTabs;
	private Button saveChats;
	private Button showDatestamps;
	private Button useHoriz;
	private Button useVert;

	private Button sendMessageEnter;
	private Button insertNewline;

	private Button escCloses;
	private Button warnMe;
	private Button warnAway;
	private Button warnNewMessage;
	private Button warnChatLimitMessage;
	private Button warnChatUnavailable;
	private Button flashIncomingMessage;
    
	/**
	 * Font picked on the page but not yet saved. The page creates it with new Font and owns it: it
	 * is disposed when the font dialog or setFontDefaults replaces it, and when chatFontText is
	 * disposed.
	 */
	private Font tempChatFont;
	/**
	 * Color that goes with tempChatFont; performOk saves it under PREF_FONT_COLOR. createContents
	 * replaces this black starting value with the stored color or the parent's foreground.
	 */
	private RGB tempChatRGB = new RGB(0,0,0);
	private Text chatFontText;
	private Button changeFont;
	private Button resetFont;

	/**
	 * When checked, the send area follows the JVM orientation and directionCmb shows that
	 * orientation and is disabled.
	 */
	private Button useDefaultButton;
	private Combo directionCmb;
	private ChatBubbleCombo chatBubbleCombo;
	/**
	 * Combo of chat display styles with its label. It is an inner class because it reads the
	 * page's preference store and enables or disables the page's showDatestamps button, so
	 * showDatestamps must exist before an instance is built.
	 */
	class ChatBubbleCombo extends Composite implements SelectionListener {
		/**
		 * Pairs of {label, JobType}. Combo item i is built from entry i, so a combo index is also
		 * an index into this list.
		 */
		List<Object[]> styles = new ArrayList<Object[]>();
		Combo combo;
		/**
		 * Style last selected, by setSelected or by the user; widgetSelected compares against it
		 * so the warning dialog appears only on a real change.
		 */
		JobType current;
		/**
		 * Builds the two entries, the label and the combo, then selects the saved style straight
		 * away.
		 */
		public ChatBubbleCombo(Composite parent) {
			super(parent,SWT.NONE);
			styles.add(new Object[]{Messages.CLASSIC, JobType.CLASSIC});
			styles.add(new Object[]{Messages.BUBBLE,  JobType.BUBBLE});
			
			// The joined list text is built only when FINE logging is on, so the stream work is
			// skipped otherwise.
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("%d chat styles\n\t%s",
						styles.size(),IntStream.range(0, styles.size()).mapToObj(i->String.format("%d: [%s] ~ [%s]",i, styles.get(i)[0],styles.get(i)[1])).collect(Collectors.joining("\n\t"))));
				
			}
			setLayout(new GridLayout(2,false));
			new Label(this,SWT.NONE).setText(Messages.chatBubbleLabel);
			combo = new Combo(this,SWT.DEFAULT);
			// Items are added in list order, which keeps combo indexes and list indexes aligned.
			combo.setItems(styles.stream().map(os->(String)os[0]).toArray(String[]::new));  
			combo.addSelectionListener(this);
			// Needs the outer page's store, set in the page constructor, and showDatestamps,
			// created earlier in createContents.
			setSelected(false);
			
		}
		
	    
		
		/**
		 * Selects the style to show, from the stored value or, when isDefault is true, the store's
		 * default value. The fallback index is the first style equal to HTMLJobFactory's default
		 * type, or 1 when none is equal. A stored value equal to a style's toString text, ignoring
		 * case, replaces that fallback; any other value keeps it. Example: with factory default
		 * BUBBLE the fallback is 1, and a stored value matching CLASSIC's text moves the selection
		 * to 0.
		 */
		void setSelected(boolean isDefault) {
	        int index = IntStream.range(0, styles.size())
	        		.filter(i->HTMLJobFactory.getDefaultJobType() == getStyle(i))
	        		.findFirst()
	        		.orElse(1);
	        final String chatui = isDefault?
	        		getPreferenceStore().getDefaultString(CHAT_UI)
	        		:getPreferenceStore().getString(CHAT_UI);
	        if (logger.isLoggable(Level.FINE)) {
	        	logger.fine(String.format("default index %d; %s%s pref [%s]",index,isDefault?"default ":"", CHAT_UI,chatui));
	        }
	        // A null value keeps the fallback index; otherwise the stream returns the first
	        // matching index.
	        index = (chatui == null)? index:
				IntStream.range(0, styles.size())
				.filter(i->chatui.equalsIgnoreCase(getStyle(i).toString()))
				.findFirst()
				.orElse(index);
	        if (logger.isLoggable(Level.FINE)) {
	        	logger.fine(String.format("select %d",index));
	        }
	        // A call to select sends no selection event, so widgetSelected and its warning do not
	        // run; current is updated here instead.
	        combo.select(index);
	        current = getCurrentStyle();
	        // Datestamps stay editable when the style factory is off or the classic style is
	        // chosen.
	        showDatestamps.setEnabled(!HTMLJobFactory.enabled() || current == JobType.CLASSIC);
		}
		/**
		 * Returns the JobType half of the list entry at index.
		 */
		JobType getStyle(int index) {
			JobType style = (JobType)styles.get(index)[1];
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("return %d:[%s] ",index,style));
			}
			return style;
		}
		/**
		 * Maps the combo's selected index to its JobType through the list.
		 */
		JobType getCurrentStyle() {
			return getStyle(combo.getSelectionIndex());
		}
		/**
		 * Returns the text performOk stores under CHAT_UI: the selected JobType's toString, or an
		 * empty string when the style is null.
		 */
		String getText() {
			JobType chat = getCurrentStyle();
			String rc = chat != null?chat.toString():"";
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("return [%s]",rc));
			}
			return rc;
		}

		/**
		 * Reacts to a user selection. When the style differs from current it records the new style
		 * and shows the warning dialog, once per change. showDatestamps is then enabled only for
		 * the classic style; HTMLJobFactory.enabled() is not rechecked, as the combo is visible
		 * only when the factory is enabled.
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			if (logger.isLoggable(Level.FINE)) {
				logger.fine(String.format("%d selected; ",combo.getSelectionIndex()));
			}
			JobType newState = getCurrentStyle();
			if (newState != current) {
				if (logger.isLoggable(Level.FINE)) {
					logger.fine(String.format("%s -> %s",current,newState));
				}
				current = newState;
				MessageDialog.openWarning(getShell(), Messages.chatBubbleDialogHeader, Messages.chatBubbleDialogMessage);
			}
			showDatestamps.setEnabled(newState != null && newState == JobType.CLASSIC );
		}
		
		/**
		 * A default selection needs no action.
		 */
		@Override
		public void widgetDefaultSelected(SelectionEvent e) {}
	}


	/**
	 * Points the page at the chat plugin's store, which every getPreferenceStore call here and in
	 * ChatBubbleCombo then reads, and calls initializeTimestamps before any widget is built.
	 */
	public ChatWindowPreferences() {
		super(Messages.prefs_chat_window);
		setPreferenceStore(ImChatPlugin.getDefault().getPreferenceStore());
		ImChatPlugin.getDefault().initializeTimestamps();
	}

	/**
	 * Creates every widget first, then attaches the FormData that positions them, then loads their
	 * values from the store, and last registers widget and key pairs with the managed store.
	 * Widgets shown only under a policy or flag (sortNWayParticipants, showStatusUpdates,
	 * showUserLeft, the transcript link) stay null otherwise, and the layout code chains the next
	 * widget below the last one actually created.
	 */
	protected Control createContents(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setBackground(parent.getBackground());
		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing=15;
		composite.setLayout(new FormLayout());
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		
        // Top-most text, attached to the top, left and right edges; the display settings header is
        // placed below it.
        Text headerLabel1 = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
        headerLabel1.setBackground(composite.getBackground());
        headerLabel1.setText(Messages.prefs_chat_transcript_label);
        FormData data = new FormData();
        data.top = data.left = new FormAttachment(0);
        data.right = new FormAttachment(100);
        headerLabel1.setLayoutData(data);
        
		// General settings
        Text headerLabel = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
        headerLabel.setBackground(composite.getBackground());
        headerLabel.setText(Messages.prefs_display_settings);
        Label sepLabel = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        
		useTabs = new Button(composite, SWT.CHECK);
		useTabs.setText(Messages.useTabbedWindow);
		// Listen to changes and warn and disable options that have no editable prefs
		useTabs.addSelectionListener(new SelectionAdapter() {
			// The direction radios follow the Use Tabs box only when the horizontal-tabs key is
			// editable, so radios locked by managed preferences keep their state.
			public void widgetSelected(SelectionEvent event) {
				// if this pref is editable then enable horiz and vertical
				if (ImChatPlugin.getDefault().isEditable(PREF_USE_HORIZ_TABS)) {
					useHoriz.setEnabled(useTabs.getSelection());
					useVert.setEnabled(useTabs.getSelection());
				}
			}
		});
		// With persistent chat the box is disabled, later shown checked regardless of the store,
		// and performOk skips saving PREF_USE_TABS.
		if (CorePlugin.getDefault().isImPersistentChatEnabled()) {
			// Disable option if persistent transcripts are enabled
			useTabs.setEnabled(false);
		} else {
			// warnTabsListener is a field initializer, so it already exists when createContents
			// runs.
			useTabs.addSelectionListener(warnTabsListener);
		}
		
		// A separate parent makes SWT treat these radios as their own group, apart from the time
		// and Enter-key radios.
		Composite tabOpts = new Composite(composite, SWT.NONE);
		FormLayout tabOptsLayout = new FormLayout();
		tabOptsLayout.marginBottom = 10;
		tabOpts.setLayout(tabOptsLayout);
		
		useHoriz = new Button(tabOpts, SWT.RADIO);
		useHoriz.setText(Messages.useHorizontalTabs);
		useHoriz.addSelectionListener(warnTabsListener);
		useVert = new Button(tabOpts, SWT.RADIO);
	    useVert.setText(Messages.useVerticalTabs);
	    useVert.addSelectionListener(warnTabsListener);
	    
	    Text note = new Text(tabOpts, SWT.READ_ONLY);
	    note.setBackground(tabOpts.getBackground());
	    note.setText(Messages.prefs_chat_tab_notes);


		showBizcard = new Button(composite, SWT.CHECK);
		showBizcard.setText(Messages.prefs_show_bizcard);
		
		// The box exists only when this UI flag is true; load, save and reset all check it for
		// null.
		if (ImChatPlugin.getDefault().getPrefAsBoolean(PREF_SORT_NWAY_PARTICIPANTS_UI)) {
		    sortNWayParticipants = new Button(composite, SWT.CHECK);
		    sortNWayParticipants.setText(Messages.prefs_sort_nway_participants);
		}
		
		escCloses = new Button(composite, SWT.CHECK);
		escCloses.setText(Messages.prefs_esc_closes);

        Text headerLabel2 = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
        headerLabel2.setBackground(composite.getBackground());
        headerLabel2.setText(Messages.prefs_transcript_display_settings);
        Label sepLabel2 = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        
		Label fontLabel = new Label(composite, SWT.NONE);
		fontLabel.setText(Messages.prefs_chat_font);
		chatFontText = new Text(composite, SWT.READ_ONLY | SWT.BORDER);
		// Frees the unsaved font together with the text widget, since fonts made with new Font are
		// operating system resources that garbage collection does not release.
		chatFontText.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent ev) {
				if (tempChatFont != null && !tempChatFont.isDisposed()) {
					tempChatFont.dispose();
				}
			}
		});
		changeFont = new Button(composite, SWT.PUSH);
		changeFont.setText(Messages.prefs_change_font);
		changeFont.addSelectionListener(new SelectionAdapter() {
			// Opens the font dialog seeded with the first FontData of the current font and with
			// the current color. A null result means the dialog was cancelled and nothing changes.
			// Otherwise the old font is disposed before the new one replaces it, and the color is
			// kept only if the dialog returns one.
			public void widgetSelected(SelectionEvent ev) {
				FontDialog dialog = new FontDialog(getShell());
				if (tempChatFont != null) {
					dialog.setFontList(new FontData[] { tempChatFont.getFontData()[0] });
				}
				dialog.setRGB(tempChatRGB);
				FontData selectedFont = dialog.open();
				if (selectedFont != null) {
					if (tempChatFont != null) {
						tempChatFont.dispose();
					}
					tempChatFont = new Font(null, selectedFont);
					// Save the selected color so when performOK
					// we set the value in the preferences
					if (dialog.getRGB() != null) {
						tempChatRGB = dialog.getRGB();
					}
					Color selectedColor = new Color(Display.getDefault(), tempChatRGB);
					chatFontText.setForeground(selectedColor);
					// In high contrast mode a color equal to the widget background would hide the
					// sample text, so the text is drawn in the widget foreground; tempChatRGB
					// still keeps the chosen color for saving.
					if(Display.getDefault().getHighContrast()){
						Color widgetForeground = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
						if(selectedColor.equals(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND))){
							chatFontText.setForeground(widgetForeground);
						}
					}
					chatFontText.setFont(tempChatFont);
					// Shows face name and point height, for example Arial, 12.
					chatFontText.setText(selectedFont.getName() + ", " + selectedFont.getHeight());
					chatFontText.update();
					// The shell is laid out again because a new font size changes the height of
					// the text field.
					getShell().layout(true, true);
					getShell().redraw();
				}
			}
		});
		
		// Reset goes through setFontDefaults, which shows the default font and color and also
		// writes the default font into the store.
		resetFont = new Button(composite, SWT.PUSH);
		resetFont.setText(Messages.prefs_reset_font);
		resetFont.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				setFontDefaults();
			}
		});
		
		useMine = new Button(composite, SWT.CHECK);
		useMine.setText(Messages.prefs_use_my_font);
		Text useMineText = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
		useMineText.setBackground(composite.getBackground());
		data = new FormData();
		data.top = new FormAttachment(useMine, 6, SWT.BOTTOM); 
		data.right = new FormAttachment(100);
		data.left = new FormAttachment(0, 0);
		useMineText.setLayoutData(data);
		useMineText.setText(Messages.prefs_chat_display_option_label);

		showEmoticons = new Button(composite, SWT.CHECK);
		showEmoticons.setText(Messages.prefs_show_emoticons);
		
		// Created only when the DisplayStatusUpdateInChat policy is true; later code checks for
		// null.
		if (ImChatWindowUtil.getBooleanPolicy("DisplayStatusUpdateInChat")) {
			showStatusUpdates = new Button(composite, SWT.CHECK);
			showStatusUpdates.setText(Messages.prefs_show_statusupdates);
		}
		
		showDatestamps =  new Button(composite, SWT.CHECK);
		showDatestamps.setText(Messages.prefs_show_datestamps);
		
		
		showTimestamps = new Button(composite, SWT.CHECK);
		showTimestamps.setText(Messages.prefs_show_timestamps);
		// The current time is formatted twice so each time-format radio is labelled with a live
		// sample.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault(), ULocale.getDefault());
		Date now = cal.getTime();
		DateFormat twentyFourHour = null;
		DateFormat twelveHour = null;
		// Fixed 24-hour pattern, for example 15:04:05.
		twentyFourHour = new SimpleDateFormat("HH:mm:ss"); //$NON-NLS-1$
		String twentyFourHourTime = twentyFourHour.format(now);
		try {
			// The twelve-hour sample starts from the locale's medium time format. If its pattern
			// has no AM/PM field, written a, a 12-hour pattern is built with the marker before or
			// after the time as isAMPMBeforeText reports for that format. Example: pattern
			// HH:mm:ss at 15:04:05 becomes h:mm:ss a and shows 3:04:05 PM. A pattern that already
			// contains a is used as it is.
			DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			twelveHour = df;
			if (df instanceof SimpleDateFormat) {
				String sdf_pattern = ((SimpleDateFormat)df).toPattern();
				if (sdf_pattern.indexOf("a") == -1){
					if (ImChatPlugin.getDefault().isAMPMBeforeText(df)) {
						twelveHour = new SimpleDateFormat("a h:mm:ss"); //$NON-NLS-1$
					} else {
						twelveHour = new SimpleDateFormat("h:mm:ss a"); //$NON-NLS-1$
					}
				}
			}
		} catch (Exception e) {
			// On any exception the locale check is repeated and one of the two fixed 12-hour
			// patterns is used.
			DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			if (ImChatPlugin.getDefault().isAMPMBeforeText(df)) {
				twelveHour = new SimpleDateFormat("a h:mm:ss"); //$NON-NLS-1$
			} else {
				twelveHour = new SimpleDateFormat("h:mm:ss a"); //$NON-NLS-1$
			}
		}
		// use translated AM/PM strings for the Kazakh locale
		String language = twelveHour.getLocale(ULocale.ACTUAL_LOCALE).getLanguage();
		// For Kazakh the AM/PM strings come from Messages.AM and Messages.PM instead of the locale
		// data.
		if (language.equals("kk")) {
			SimpleDateFormat sdf = (SimpleDateFormat)twelveHour;
			DateFormatSymbols dfs = sdf.getDateFormatSymbols();
			dfs.setAmPmStrings(new String[]{Messages.AM, Messages.PM});
			sdf.setDateFormatSymbols(dfs);
		}
		String twelveHourTime = twelveHour.format(now);
		// A separate parent makes the two time radios their own radio group.
		Composite timestamps = new Composite(composite, SWT.NONE);
		timestamps.setLayout(new RowLayout(SWT.VERTICAL));
		//time stamps
		twentyFour = new Button(timestamps, SWT.RADIO);
		twentyFour.setText(NLS.bind(Messages.prefs_twentyfour_hour, twentyFourHourTime));
		twelve = new Button(timestamps, SWT.RADIO);
		// In a right-to-left UI the sample is prefixed with U+200E, the left-to-right mark, so the
		// digits and AM/PM marker keep their order inside the translated label.
		final String orientation = Window.getDefaultOrientation() == SWT.RIGHT_TO_LEFT ? "\u200E" : ""; //$NON-NLS-1$
		twelve.setText(NLS.bind(Messages.prefs_twelve_hour, orientation + twelveHourTime));
		
		showTimestamps.addSelectionListener(new SelectionAdapter() {
			// The time radios follow the timestamps box only when PREF_TIME_FORMAT is editable, so
			// a locked format stays disabled.
			public void widgetSelected(SelectionEvent event) {
				if (ImChatPlugin.getDefault().isEditable(PREF_TIME_FORMAT)) {
					boolean enable = ((Button)event.getSource()).getSelection();
					twentyFour.setEnabled(enable);
					twelve.setEnabled(enable);
				}
			}
		});
		// Datestamps start disabled when BUBBLE is the factory default; ChatBubbleCombo updates
		// this whenever a style is selected.
		if (JobType.BUBBLE == HTMLJobFactory.getDefaultJobType()) {
			showDatestamps.setEnabled(false);
		}

		// Built after showDatestamps because its constructor calls setSelected, which enables or
		// disables that button.
		chatBubbleCombo =  new ChatBubbleCombo(composite);
		// The style combo is hidden unless HTMLJobFactory is enabled; performOk saves its value only
		// when it is shown.
		chatBubbleCombo.setVisible(HTMLJobFactory.enabled());

		// Only offer the transcript link when saving transcripts is allowed
		Link aboutProfileConfig = null;
		// The link to the transcript settings page is created only when a community is logged in
		// and the logging policy allows saving.
		if (CommunityUtil.isAnyCommunityLoggedIn() && ChatLoggingPolicy.checkAllowSavePolicy()) {
			aboutProfileConfig = new Link(composite, SWT.NONE);
			aboutProfileConfig.setText(Messages.prefs_save_transcript);
			// Screen readers get the link text without the <a> and </a> markup as its name and
			// value, and the link role.
			aboutProfileConfig.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
				public void getValue(AccessibleControlEvent e) {
					e.result = Messages.prefs_save_transcript;
				}
			});
			aboutProfileConfig.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
				public void getValue(AccessibleControlEvent e) {
					e.result = Messages.prefs_save_transcript.replaceAll("<a>", "").replaceAll("</a>", "");
				}
				public void getRole(AccessibleControlEvent e) {
					e.detail = ACC.ROLE_LINK;
				}
			});
			aboutProfileConfig.getAccessible().addAccessibleListener(new AccessibleAdapter(){
				public void getName(AccessibleEvent e) {
					e.result = Messages.prefs_save_transcript.replaceAll("<a>", "").replaceAll("</a>", "");
				}
			});
			aboutProfileConfig.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// The page switch runs later through asyncExec, after the link's selection
					// event has finished. Only a FilteredPreferenceDialog can be told to show
					// another page by id; other containers are left as they are.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							IPreferencePageContainer prefDialog = getContainer();
							if (prefDialog instanceof FilteredPreferenceDialog) {
								((FilteredPreferenceDialog)prefDialog).setCurrentPageId(
								"com.ibm.collaboration.realtime.chat.logging.prefs");
							}
						}
					});
				}
			});
		}
		saveChats = new Button(composite, SWT.CHECK);
		// Disabled with persistent chat; its label and position are set further down.
		if (CorePlugin.getDefault().isImPersistentChatEnabled()) {
			saveChats.setEnabled(false);
		}
		
        Text layoutGroup = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
        layoutGroup.setBackground(composite.getBackground());
        layoutGroup.setText(Messages.SendAreaGroupHeader);
        Label headerSep = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
        
		useDefaultButton = new Button(composite, SWT.CHECK);
		useDefaultButton.setText(Messages.defaultOrientationMsg);
		useDefaultButton.addSelectionListener(new SelectionAdapter() {
			// When checked, the combo shows the JVM default orientation: index 1, right to left,
			// for any orientation other than SWT.NONE or LEFT_TO_RIGHT, else index 0. The combo's
			// enabled state follows the box only when PREF_USE_GO is editable.
			public void widgetSelected(SelectionEvent event) {
				Button b = (Button)event.getSource();
				if (ImChatPlugin.getDefault().isEditable(PREF_USE_GO)) {
					directionCmb.setEnabled(!b.getSelection());
				}
				if (b.getSelection()) {
					int defaultOri = Window.getDefaultOrientation();
					directionCmb.select(defaultOri != SWT.NONE && defaultOri != SWT.LEFT_TO_RIGHT ? 1 : 0);
				}
			}
		});
		Label styleLabel = new Label(composite, SWT.NONE);
		styleLabel.setText(Messages.typingDirection);
		// Items are in fixed order, index 0 left to right and index 1 right to left;
		// initDirectionCmb, performDefaults and performOk all rely on that order.
		directionCmb = new Combo(composite, SWT.READ_ONLY);
		directionCmb.add(Messages.Orientation_LTR);
		directionCmb.add(Messages.Orientation_RTL);
        
        Text layoutDescription = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
        layoutDescription.setBackground(composite.getBackground());
        layoutDescription.setText(Messages.prefs_when_type_enter);
        
		// enter handlers
		Composite enterComposite = new Composite(composite, SWT.NONE);
		// A separate parent makes the Enter-key radios their own radio group.
		enterComposite.setLayout(new FillLayout(SWT.VERTICAL));
		sendMessageEnter = new Button(enterComposite, SWT.RADIO);
		sendMessageEnter.setText(Messages.prefs_enter_send_message);
		sendMessageEnter.moveBelow(directionCmb);
		insertNewline = new Button(enterComposite, SWT.RADIO);
		insertNewline.setText(Messages.prefs_enter_insert_newline);
		insertNewline.moveBelow(sendMessageEnter);
		
		// Without bidi support the default orientation box and its label are disabled.
		boolean disableGOControl = !SwtUtils.isBidiCapable();
		useDefaultButton.setEnabled(!disableGOControl);
		styleLabel.setEnabled(!disableGOControl);
		
		// General settings layout
		data = new FormData();
		// From here each widget gets FormData: a top attachment to the widget above, where
		// SWT.BOTTOM means its bottom edge plus the pixel offset, and left and right attachments
		// given as a percentage of the page plus an offset. Example: FormAttachment(100, -10)
		// keeps the right edge 10 pixels in from the page's right side.
		data.top = new FormAttachment(headerLabel1, 15, SWT.BOTTOM);
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		headerLabel.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(headerLabel, 2, SWT.BOTTOM);
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		sepLabel.setLayoutData(data);
		
		data = new FormData();
		// The transcript header goes below escCloses, the last box of the general section.
		data.top = new FormAttachment(escCloses, 15, SWT.BOTTOM);
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		headerLabel2.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(headerLabel2, 2, SWT.BOTTOM);
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		sepLabel2.setLayoutData(data);
		
		// Font row
		data = new FormData();
		data.top = new FormAttachment(sepLabel2, 10, SWT.BOTTOM);
		data.left = new FormAttachment(0, 10);
		fontLabel.setLayoutData(data);
		
		data = new FormData();
		// The font row is laid out from both ends: label at the left, Reset at the right edge,
		// Change to its left, and the text stretched between label and Change. SWT.CENTER on the
		// label keeps text and buttons vertically centred on the label's row.
		data.top = new FormAttachment(fontLabel, 0, SWT.CENTER);
		data.right = new FormAttachment(100, -10);
		resetFont.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(fontLabel, 0, SWT.CENTER);
		data.right = new FormAttachment(resetFont, -5);
		changeFont.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(fontLabel, 0, SWT.CENTER);
		data.left = new FormAttachment(fontLabel, 10);
		data.right = new FormAttachment(changeFont, -5);
		chatFontText.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(chatFontText, 10);
		data.left = new FormAttachment(0, 30);
		data.right = new FormAttachment(100, -10);
		useMine.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(useMine, 6);
		data.left = new FormAttachment(fontLabel, 0, SWT.LEFT);
		data.right = new FormAttachment(100, -10);
		useMineText.setLayoutData(data);
		
		// Optional check boxes are chained below the last one shown
		data = new FormData();
		data.top = new FormAttachment(tabOpts, 0, SWT.BOTTOM);
		data.left = new FormAttachment(useTabs, 0, SWT.LEFT);
		data.right = new FormAttachment(100, -10);
		showBizcard.setLayoutData(data);
		// above tracks the last box created, so a null optional box is skipped and the next box
		// attaches to the one before it.
		Button above = showBizcard;
		
		data = new FormData();
		data.top = new FormAttachment(above, 5, SWT.BOTTOM);
		data.right = new FormAttachment(100, -10);
		data.left = new FormAttachment(above, 0, SWT.LEFT);
		// The FormData is built either way but used only when the box exists.
		if (sortNWayParticipants != null) {
			sortNWayParticipants.setLayoutData(data);
			above = sortNWayParticipants;
		}
		
		data = new FormData();
		data.top = new FormAttachment(above, 5, SWT.BOTTOM);
		data.right = new FormAttachment(100, -10);
		data.left = new FormAttachment(above, 0, SWT.LEFT);
		escCloses.setLayoutData(data);
		
		data = new FormData();
		// The display options chain starts below the use-my-font text, 10 pixels in from the left.
		data.top = new FormAttachment(useMineText, 6);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		showEmoticons.setLayoutData(data);
		above = showEmoticons;
		
		data = new FormData();
		data.top = new FormAttachment(above, 6);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		if (showStatusUpdates != null) {
			showStatusUpdates.setLayoutData(data);
			above = showStatusUpdates;
		}
		
		data = new FormData();
		data.top = new FormAttachment(above, 6);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		showDatestamps.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(showDatestamps, 6);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		showTimestamps.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(showTimestamps, 6);
		// An indent of 25 places the time radios under the timestamps box.
		data.left = new FormAttachment(0, 25);
		data.right = new FormAttachment(100, -10);
		timestamps.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(timestamps, 0);
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(100, -10);
		chatBubbleCombo.setLayoutData(data);
		
		// Tab options
		data = new FormData();
		// useTabs goes under the first separator, with the radio composite indented 30 pixels
		// beneath it.
		data.top = new FormAttachment(sepLabel, 6, SWT.BOTTOM);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		useTabs.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(useTabs, 6);
		data.left = new FormAttachment(0, 30);
		data.right = new FormAttachment(100, -10);
		tabOpts.setLayoutData(data);
		
		data = new FormData();
		// Inside tabOpts the two radios and the note stack down from its top-left corner.
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		useHoriz.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(useHoriz, 6);
		data.left = new FormAttachment(0, 0);
		useVert.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(useVert, 6);
		data.left = new FormAttachment(0, 0);
		note.setLayoutData(data);
		
		// Send area section
		data = new FormData();
		// The send area section starts below saveChats, whose own position depends on whether the
		// transcript link exists.
		data.top = new FormAttachment(saveChats, 10);
		data.right = new FormAttachment(100);
		data.left = new FormAttachment(0, 0);
		layoutGroup.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(layoutGroup, 3, SWT.BOTTOM);
		data.right = new FormAttachment(100);
		data.left = new FormAttachment(0, 0);
		headerSep.setLayoutData(data);
		
		data = new FormData();
		data.top = new FormAttachment(headerSep, 4, SWT.BOTTOM);
		data.left = new FormAttachment(0, 5);
		useDefaultButton.setLayoutData(data);
		
		data = new FormData();
		// The typing-direction label is indented 15 pixels under the default box, and the combo
		// sits to its right on the same top line.
		data.top = new FormAttachment(useDefaultButton, 10, SWT.BOTTOM);
		data.left = new FormAttachment(useDefaultButton, 15, SWT.LEFT);
		styleLabel.setLayoutData(data);
		
		data = new FormData();
		data.left = new FormAttachment(styleLabel, 5, SWT.RIGHT);
		data.top = new FormAttachment(styleLabel, 0, SWT.TOP);
		directionCmb.setLayoutData(data);
		
		Text NotificationHeader = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
	    NotificationHeader.setBackground(composite.getBackground());
	    NotificationHeader.setText(Messages.prefs_notify_title);
	    
	    Label notifySepLabel = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		
		Text notifyLabel = new Text(composite, SWT.READ_ONLY | SWT.WRAP);
		notifyLabel.setText(Messages.prefs_notify_label);
		notifyLabel.setBackground(composite.getBackground());
		
		warnAway = new Button(composite, SWT.CHECK);
		data = new FormData();
		// Notification boxes stack below notifyLabel with 5-pixel gaps, all at the left edge.
		data.top = new FormAttachment(notifyLabel, 5, SWT.BOTTOM); 
		data.right = new FormAttachment(100, -10);
		data.left = new FormAttachment(0, 0);
		warnAway.setLayoutData(data);
		warnAway.setText(Messages.prefs_warn_me_partner_away);
		
		warnMe = new Button(composite, SWT.CHECK);
		data = new FormData();
		data.top = new FormAttachment(warnAway, 5, SWT.BOTTOM); 
		data.right = new FormAttachment(100, -10);
		data.left = new FormAttachment(0, 0);
		warnMe.setLayoutData(data);
		warnMe.setText(Messages.prefs_warn_me_partner_in_mtg);
		// With persistent chat both partner-status warnings are disabled; their values are still
		// loaded and saved.
		if (CorePlugin.getDefault().isImPersistentChatEnabled()) {
			warnMe.setEnabled(false);
			warnAway.setEnabled(false);
		}
		
		boolean displayUserLeft = ImChatWindowUtil.getBooleanPolicy("DisplayStatusWhenPartnerClosesChat");
		// showUserLeft exists only under this policy; warnNewMessage attaches below it or below
		// warnMe accordingly.
		if (displayUserLeft) {
			showUserLeft = new Button(composite, SWT.CHECK);
			showUserLeft.setText(Messages.prefs_show_userleft1);
			data = new FormData();
			data.top = new FormAttachment(warnMe, 5, SWT.BOTTOM); 
			data.left = new FormAttachment(0, 0);
			data.right = new FormAttachment(100, -10);
			showUserLeft.setLayoutData(data);
		}
		
		warnNewMessage = new Button(composite, SWT.CHECK);
		data = new FormData();
		data.top = new FormAttachment(displayUserLeft ? showUserLeft : warnMe, 5, SWT.BOTTOM); 
		data.right = new FormAttachment(100, -10);
		data.left = new FormAttachment(0, 0);
		warnNewMessage.setLayoutData(data);
		warnNewMessage.setText(Messages.prefs_warnMenNewMessageOnClose);
		
		warnChatLimitMessage = new Button(composite, SWT.CHECK);
		data = new FormData();
		data.top = new FormAttachment(warnNewMessage, 5, SWT.BOTTOM); 
		data.right = new FormAttachment(100, -10);
		data.left = new FormAttachment(0, 0);
		warnChatLimitMessage.setLayoutData(data);
		warnChatLimitMessage.setText(Messages.pref_warnMessageChatLimitDoNotShow);
		
		warnChatUnavailable = new Button(composite, SWT.CHECK);
		warnChatUnavailable.setText(Messages.warnCloseMultipleTab);
		data = new FormData();
		data.top = new FormAttachment(warnChatLimitMessage, 5, SWT.BOTTOM); 
		data.right = new FormAttachment(100, -10);
		data.left = new FormAttachment(0, 0);
		warnChatUnavailable.setLayoutData(data);
		
		flashIncomingMessage = new Button(composite, SWT.CHECK);
		flashIncomingMessage.setText(Messages.flashIncomingMessage);
		data = new FormData();
		data.top = new FormAttachment(warnChatUnavailable, 5, SWT.BOTTOM); 
		data.right = new FormAttachment(100, -10);
		data.left = new FormAttachment(0, 0);
		flashIncomingMessage.setLayoutData(data);

		// When created, the transcript link goes under the style combo and saveChats under the
		// link; without it saveChats attaches under the time radios.
		if (aboutProfileConfig != null) {
			data = new FormData();
			data.top = new FormAttachment(chatBubbleCombo, 0, SWT.BOTTOM); 
			data.right = new FormAttachment(100, -10);
			data.left = new FormAttachment(showTimestamps, 0, SWT.LEFT);
			aboutProfileConfig.setLayoutData(data);
		}
		
		saveChats.setText(Messages.saveChatsAcrossSessions);
		data = new FormData();
		if (aboutProfileConfig != null) {
			data.top = new FormAttachment(aboutProfileConfig, 5, SWT.BOTTOM); 
			data.left = new FormAttachment(aboutProfileConfig, 0, SWT.LEFT);
		} else {
			data.top = new FormAttachment(timestamps, 5, SWT.BOTTOM); 
			data.left = new FormAttachment(showTimestamps, 0, SWT.LEFT);
		}
		data.right = new FormAttachment(100, -10);
		saveChats.setLayoutData(data);

		
		data = new FormData();
		// The Enter-key description goes below the direction combo, and the Enter radios below it
		// indented 20 pixels.
		data.top = new FormAttachment(directionCmb, 1, SWT.BOTTOM);
		data.left = new FormAttachment(useDefaultButton, 0, SWT.LEFT);
		layoutDescription.setLayoutData(data);
		
		// Enter handler
        data = new FormData();
        data.top = new FormAttachment(layoutDescription, 6);
        data.left = new FormAttachment(0, 20);
        enterComposite.setLayoutData(data);
        
        // Notifications Section
        data = new FormData();
        // The notifications section follows the Enter radios.
        data.top = new FormAttachment(enterComposite, 10, SWT.BOTTOM);
        data.right = new FormAttachment(100, -10);
        data.left = new FormAttachment(0, 0);
        NotificationHeader.setLayoutData(data);
    
        data = new FormData();
        data.top = new FormAttachment(NotificationHeader, 2, SWT.BOTTOM);
        data.right = new FormAttachment(100, -10);
        data.left = new FormAttachment(0, 0);
        notifySepLabel.setLayoutData(data);
        
        data = new FormData();
        data.top = new FormAttachment(notifySepLabel, 2, SWT.BOTTOM);
        data.right = new FormAttachment(100, -10);
        data.left = new FormAttachment(0, 0);
        notifyLabel.setLayoutData(data);
        
        //link to the notifications page
        Link aboutNotify = new Link(composite, SWT.NONE);
        // The link to the notifications page ends the page, 15 pixels below the last box.
        data = new FormData();
        data.top = new FormAttachment(flashIncomingMessage, 15, SWT.BOTTOM);
        data.right = new FormAttachment(100);
        data.left = new FormAttachment(0, 0);
        aboutNotify.setLayoutData(data);
        aboutNotify.setText(Messages.prefs_goto_alerts);
        // As with the transcript link, screen readers get the text without link markup, and the
        // link role.
        aboutNotify.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
		public void getValue(AccessibleControlEvent e) {
			e.result = Messages.prefs_goto_alerts;
			}
		});
        aboutNotify.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
		public void getValue(AccessibleControlEvent e) {
			e.result = Messages.prefs_goto_alerts.replaceAll("<a>", "").replaceAll("</a>", "");
			}
			public void getRole(AccessibleControlEvent e) {
			e.detail = ACC.ROLE_LINK;
			}
		});
        aboutNotify.getAccessible().addAccessibleListener(new AccessibleAdapter(){
		public void getName(AccessibleEvent e) {
			e.result = Messages.prefs_goto_alerts.replaceAll("<a>", "").replaceAll("</a>", "");
			}
		});
        aboutNotify.addKeyListener(new KeyAdapter() {
            // Key presses on the link keep doit set only for carriage return and line feed; every
            // other key is cancelled.
            public void keyPressed(KeyEvent e) {
                e.doit = (e.character == SWT.CR || e.character == SWT.LF);
            }
        });
        aboutNotify.addTraverseListener(new TraverseListener() {
            public void keyTraversed(TraverseEvent e) {
                // Cancelling the Return traversal keeps Enter on the link, where it activates the
                // link rather than the dialog's default button.
                switch( e.detail ) {
                case SWT.TRAVERSE_RETURN:
                    e.doit = false;
                    break;
                }
            }
        });
        aboutNotify.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        // getContainer can be null; under Notes the Notes preference dialog is
                        // used instead, and the page switch still happens only for a
                        // FilteredPreferenceDialog.
                        Object prefDialog = getContainer();
                        if( prefDialog == null && PlatformUtil.isNotes() ) {
                        	prefDialog = WorkbenchAdapter.getNotesPreferenceDialog();
                        }
                        if (prefDialog instanceof FilteredPreferenceDialog) {
                            ((FilteredPreferenceDialog)prefDialog).setCurrentPageId(
                            "com.ibm.collaboration.realtime.alertmanager.notifications.preferences.NotificationsPreferences");
                        }
                    }
                });
            }
        });
		

		
		// Loading starts here: each widget takes its stored value, and optional widgets only when
		// created.
		this.showBizcard.setSelection(getPreferenceStore().getBoolean(PREF_SHOW_BIZCARD));
		if (sortNWayParticipants != null) {
		    this.sortNWayParticipants.setSelection(getPreferenceStore().getBoolean(PREF_SORT_NWAY_PARTICIPANTS));
		}        
		this.showDatestamps.setSelection(getPreferenceStore().getBoolean(PREF_SHOW_DATESTAMPS));
		this.showTimestamps.setSelection(getPreferenceStore().getBoolean(PREF_SHOW_TIMESTAMPS));
		this.showEmoticons.setSelection(getPreferenceStore().getBoolean(PREF_SHOW_EMOTICONS));
		this.useMine.setSelection(getPreferenceStore().getBoolean(PREF_FONT_OVERRIDE));
		this.sendMessageEnter.setSelection(getPreferenceStore().getBoolean(PREF_ENTER_SEND));
		if (showStatusUpdates != null) {
			this.showStatusUpdates.setSelection(getPreferenceStore().getBoolean(PREF_SHOW_STATUSUPDATES));
		}
		// The two Enter radios show the two sides of one setting.
		this.insertNewline.setSelection(!sendMessageEnter.getSelection());
		this.escCloses.setSelection(getPreferenceStore().getBoolean(PREF_ESC_CLOSES));
		if (showUserLeft != null) {
			this.showUserLeft.setSelection(getPreferenceStore().getBoolean(PREF_SHOW_USER_LEFT));
		}
		this.warnMe.setSelection(getPreferenceStore().getBoolean(PREF_WARN_INMTG));
		this.warnNewMessage.setSelection(getPreferenceStore().getBoolean(PREF_WARN_NEW_MSG_ARRIVED));
		this.warnChatLimitMessage.setSelection(getPreferenceStore().getBoolean(PREF_WARN_MAX_TAB_REACHED));
		
		this.warnAway.setSelection(getPreferenceStore().getBoolean(PREF_WARN_AWAY));
		// A disabled box, under persistent chat, is shown checked whatever the store holds.
		this.useTabs.setSelection(useTabs.getEnabled() ? getPreferenceStore().getBoolean(PREF_USE_TABS) : true);
		this.useHoriz.setSelection(getPreferenceStore().getBoolean(PREF_USE_HORIZ_TABS));
		// Both direction radios come from the one horizontal-tabs setting and are enabled only
		// while useTabs is checked.
		this.useVert.setSelection(!getPreferenceStore().getBoolean(PREF_USE_HORIZ_TABS));
		useHoriz.setEnabled(useTabs.getSelection());
		useVert.setEnabled(useTabs.getSelection());
		this.saveChats.setSelection(getPreferenceStore().getBoolean(PREF_SAVE_CHATS));
		this.warnChatUnavailable.setSelection(getPreferenceStore().getBoolean(PREF_CLOSE_MULTIPLE_WARNING));
		this.flashIncomingMessage.setSelection(PeopleApiPlugin.getDefault().getPrefAsBoolean("incomingMessageFlashing"));
		
		this.useDefaultButton.setSelection(getPreferenceStore().getBoolean(PREF_USE_DEFAULT_GO));
		// Runs after useDefaultButton is loaded because it reads that box's selection.
		initDirectionCmb();
		// Example: a stored 12 selects twelve; 24 or more selects twentyFour.
		if (getPreferenceStore().getInt(PREF_TIME_FORMAT) < 24) {
			twelve.setSelection(true);
		} else {
			twentyFour.setSelection(true);
		}
		twelve.setEnabled(showTimestamps.getSelection());
		twentyFour.setEnabled(showTimestamps.getSelection());
		
		// The page now owns this font, which the text's dispose listener frees. A color absent
		// from the store falls back to the foreground of the text's parent.
		tempChatFont = getFontFromPrefs(getPreferenceStore(), false);
		tempChatRGB = getFontColorFromPrefs(getPreferenceStore(), false);
		if (tempChatRGB == null) {
			tempChatRGB = chatFontText.getParent().getForeground().getRGB();
		}
		Color color = new Color(Display.getDefault(), tempChatRGB);
		chatFontText.setForeground(color);
		if(Display.getDefault().getHighContrast()){
			Color widgetForeground = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
			if(color.equals(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND))){
				chatFontText.setForeground(widgetForeground);
			}
		}
		chatFontText.setFont(tempChatFont);
		// Shows the first FontData as face and height, for example Arial, 10.
		chatFontText.setText(tempChatFont.getFontData()[0].getName() + ", " + tempChatFont.getFontData()[0].getHeight());
		
		// Passes the pairs from createWidgetPrefList to the managed store's setEditable; this runs
		// last, once every listed widget has been created and loaded.
		ImChatPlugin.getDefault().getManagedPreferenceStore().setEditable(createWidgetPrefList());
		
		return composite;
	}
	
	/**
	 * Shared by useTabs, when persistent chat is off, and both direction radios. Once
	 * doWarnTabsCheck returns true it detaches from all three, so the check stops for the rest of
	 * this page's life.
	 */
	private final SelectionAdapter warnTabsListener = new SelectionAdapter() {
		public void widgetSelected(SelectionEvent event) {
			if (doWarnTabsCheck()) {
				// Warning has been shown; the listeners are no longer needed
				useTabs.removeSelectionListener(this);
				useHoriz.removeSelectionListener(this);
				useVert.removeSelectionListener(this);
			}
		}
	};
	/**
	 * Set once the tab warning has been shown and never reset, so the warning appears at most once
	 * per page instance.
	 */
	private boolean warned = false;
	
	/**
	 * Returns true when the warning was already shown or is shown now, and false when nothing
	 * needs a warning yet. It compares the saved tab and direction values with the widget states,
	 * and warns only if they differ and getConversations returns a non-empty map. Example: stored
	 * useTabs true, box unchecked and two open conversations give a warning and true; with no
	 * conversations it returns false and the listener stays attached for later changes.
	 */
	private boolean doWarnTabsCheck() {
		if (warned) { // already showed message; no need for future checks
			return true;
		}

		// There is an open tabs/window and either the Use Tabs or
		// the Type of Tabs check boxes differs from the values in
		// the prefs. Popup warning before prefs are saved.
		boolean isTabs = getPreferenceStore().getBoolean(PREF_USE_TABS);
		boolean isHorz = getPreferenceStore().getBoolean(PREF_USE_HORIZ_TABS);
		if (isTabs != useTabs.getSelection() || isHorz != useHoriz.getSelection()) {
			Map conversations = ImChatPlugin.getDefault().getImChatController().getConversations();
			if (conversations != null && conversations.size() > 0) {
				warned = true;
				MessageDialog.openWarning(getShell(), Messages.prefs_chat_window,
						Messages.changesToTabs);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Shows the orientation in the combo: the JVM default when useDefaultButton is checked,
	 * otherwise the saved preference. The combo is enabled only when the JVM default is not used.
	 */
	private void initDirectionCmb() {
		int newGO = 0;
		if (useDefaultButton.getSelection()) { // Get JVM GO
			newGO = Window.getDefaultOrientation();
		} else { // Get ApplicationOrientation from chat module preferences
			newGO = getPreferenceStore().getInt(PREF_USE_GO);
		}
		// Example: a stored SWT.RIGHT_TO_LEFT selects index 1; SWT.NONE or SWT.LEFT_TO_RIGHT
		// selects index 0.
		directionCmb.select(newGO != SWT.NONE && newGO != SWT.LEFT_TO_RIGHT ? 1 : 0);
		directionCmb.setEnabled(!useDefaultButton.getSelection());
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.IPreferencePage#performOk()
	 */
	public boolean performOk() {
		// Writes widget states into the store and then returns the superclass result. Optional
		// boxes are saved only when created, the chat style only while its combo is visible, and
		// PREF_USE_TABS only while useTabs is enabled, so hidden or disabled settings keep their
		// stored values.
		getPreferenceStore().setValue(PREF_SHOW_BIZCARD, showBizcard.getSelection());
		if (sortNWayParticipants != null) {
		    getPreferenceStore().setValue(PREF_SORT_NWAY_PARTICIPANTS, sortNWayParticipants.getSelection());
		}
		getPreferenceStore().setValue(PREF_SHOW_DATESTAMPS, showDatestamps.getSelection());	
		getPreferenceStore().setValue(PREF_SHOW_TIMESTAMPS, showTimestamps.getSelection());	
		getPreferenceStore().setValue(PREF_SHOW_EMOTICONS, showEmoticons.getSelection());		
		getPreferenceStore().setValue(PREF_FONT_OVERRIDE, useMine.getSelection());
		if (showStatusUpdates != null) {
			getPreferenceStore().setValue(PREF_SHOW_STATUSUPDATES, showStatusUpdates.getSelection());
		}
		if (showUserLeft != null) {
			getPreferenceStore().setValue(PREF_SHOW_USER_LEFT, showUserLeft.getSelection());
		}
		if (chatBubbleCombo.getVisible())
			getPreferenceStore().setValue(CHAT_UI, chatBubbleCombo.getText());
		getPreferenceStore().setValue(PREF_ENTER_SEND, sendMessageEnter.getSelection());
		getPreferenceStore().setValue(PREF_ESC_CLOSES, escCloses.getSelection());
		getPreferenceStore().setValue(PREF_WARN_INMTG, warnMe.getSelection());
		getPreferenceStore().setValue(PREF_WARN_AWAY, warnAway.getSelection());
		getPreferenceStore().setValue(PREF_WARN_NEW_MSG_ARRIVED, warnNewMessage.getSelection());
		getPreferenceStore().setValue(PREF_WARN_MAX_TAB_REACHED, warnChatLimitMessage.getSelection());
		getPreferenceStore().setValue(PREF_CLOSE_MULTIPLE_WARNING, warnChatUnavailable.getSelection());
		// the flashing setting is kept in the people plugin's preferences
		PeopleApiPlugin.getDefault().getPluginPreferences().setValue("incomingMessageFlashing", flashIncomingMessage.getSelection());
		
		if (tempChatFont != null) {
			// Only the first FontData of the chosen font is saved.
			PreferenceConverter.setValue(getPreferenceStore(), PREF_CHAT_FONT, tempChatFont.getFontData()[0]);
		}
		if (tempChatRGB != null) {
			PreferenceConverter.setValue(getPreferenceStore(), PREF_FONT_COLOR, tempChatRGB);
		}
		// Saved as 24 or 12; loading treats anything below 24 as twelve-hour.
		getPreferenceStore().setValue(PREF_TIME_FORMAT, twentyFour.getSelection() ? 24 : 12);
		if (useTabs.getEnabled()) {
			getPreferenceStore().setValue(PREF_USE_TABS, useTabs.getSelection());
		}
		getPreferenceStore().setValue(PREF_USE_HORIZ_TABS, useHoriz.getSelection());
		getPreferenceStore().setValue(PREF_USE_DEFAULT_GO, useDefaultButton.getSelection());
		// The explicit direction is saved only when the default orientation is off, so a saved
		// direction survives while the default is in use. Index 0 maps to LEFT_TO_RIGHT, any other
		// index to RIGHT_TO_LEFT.
		if (!useDefaultButton.getSelection()) {
			int direction = directionCmb.getSelectionIndex() == 0 ? SWT.LEFT_TO_RIGHT : SWT.RIGHT_TO_LEFT;
			getPreferenceStore().setValue(PREF_USE_GO, direction);
		}
		getPreferenceStore().setValue(PREF_SAVE_CHATS, saveChats.getSelection());
		
		return super.performOk();
	}
	
	/**
	 * Returns the saved color, or the default color when fromDefault is true, and null when the
	 * store does not contain the key, letting callers fall back to a widget's foreground.
	 */
	public static RGB getFontColorFromPrefs(IPreferenceStore prefs, boolean fromDefault) {
		if (!prefs.contains(PREF_FONT_COLOR)) {
			return null;
		}
		
		if (fromDefault) {
			return PreferenceConverter.getDefaultColor(prefs, PREF_FONT_COLOR);
		} else {
			return PreferenceConverter.getColor(prefs, PREF_FONT_COLOR);
		}
	}
	
	/**
	 * Returns a new Font that the caller must dispose. When fromDefault is true or the saved value
	 * still equals the default string, that default string is parsed as three colon-separated
	 * parts: face, an ignored middle part and a height truncated to an int. Example: Arial:x:9.5
	 * gives Arial at 9 points. If it is not in that form, Windows uses Arial 10 and other systems
	 * the system font at 10. The result is written back into the store. Otherwise the saved
	 * FontData list is read.
	 */
	public static Font getFontFromPrefs(IPreferenceStore prefs, boolean fromDefault) {
		if (fromDefault || prefs.getDefaultString(PREF_CHAT_FONT).equals(prefs.getString(PREF_CHAT_FONT))){
			FontData fontData = null;
			String storedFont = prefs.getDefaultString(PREF_CHAT_FONT);
			if (storedFont != null) {				
				StringTokenizer token = new StringTokenizer(storedFont, ":"); //$NON-NLS-1$
				// Any token count other than three leads to the fixed fallback font below.
				if (token.countTokens() == 3) {
					String typeFace = token.nextToken();
					// The system font height stays if the third part does not parse as a number.
					int height = Display.getDefault().getSystemFont().getFontData()[0].getHeight();
					token.nextToken();
					String fontHeightString = token.nextToken();
					try {
						if (fontHeightString != null) {
							height = (int)Float.parseFloat(fontHeightString);
						}
					} catch (Exception e) {};
	
					fontData = new FontData(typeFace, height, SWT.NORMAL);
				}
			}
			
			if (fontData == null) {
				if (OSUtils.isWin32()) {
					fontData = new FontData("Arial", 10, SWT.NORMAL);//$NON-NLS-1$
				} else {
					// This code is for mac/linux
					fontData = Display.getDefault().getSystemFont().getFontData()[0];
					fontData.setHeight(10);
				}
			}

			// The store's value becomes the FontData in PreferenceConverter's format rather than
			// the colon form, so the saved value then usually no longer equals the default string
			// and later calls take the second branch.
			PreferenceConverter.setValue(prefs, PREF_CHAT_FONT, fontData);
			
			Font rc = new Font(null, fontData);
			
			return rc;
		}else{
			// PreferenceConverter parses the saved FontData list.
			FontData[] fontData = PreferenceConverter.getFontDataArray(prefs, PREF_CHAT_FONT);
			// When the store does not contain the key, the face comes from rcpUiBundle's UI font
			// setting if one is set, and on Mac the height becomes 10.
			if (! prefs.contains(PREF_CHAT_FONT)) {
				String tempFontName = Platform.getPreferencesService().getString(rcpUiBundle, 
						OSUtils.isMac() ? UI_FONT_FACE_FOR_MAC : UI_FONT_FACE,
						null, null);
				if (tempFontName != null && tempFontName.length() > 0) {
					fontData[0].setName(tempFontName);
				}
				if (OSUtils.isMac()){
					fontData[0].setHeight(10);
				}
			}
			return new Font(null, fontData);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		// Puts the store's default values into the widgets; the store is written only on OK,
		// except the default font, which setFontDefaults writes through getFontFromPrefs. Enabled
		// states of the direction combo, time radios and tab radios change only when their keys
		// are editable.
		super.performDefaults();
		showBizcard.setSelection(getPreferenceStore().getDefaultBoolean(PREF_SHOW_BIZCARD));
		if (sortNWayParticipants != null) {
		    sortNWayParticipants.setSelection(getPreferenceStore().getDefaultBoolean(PREF_SORT_NWAY_PARTICIPANTS));
		}
		showDatestamps.setSelection(getPreferenceStore().getDefaultBoolean(PREF_SHOW_DATESTAMPS));
		showTimestamps.setSelection(getPreferenceStore().getDefaultBoolean(PREF_SHOW_TIMESTAMPS));
		showEmoticons.setSelection(getPreferenceStore().getDefaultBoolean(PREF_SHOW_EMOTICONS));
		useMine.setSelection(getPreferenceStore().getDefaultBoolean(PREF_FONT_OVERRIDE));
		sendMessageEnter.setSelection(getPreferenceStore().getDefaultBoolean(PREF_ENTER_SEND));
		insertNewline.setSelection(!sendMessageEnter.getSelection());
		if (showStatusUpdates != null) {
			showStatusUpdates.setSelection(getPreferenceStore().getDefaultBoolean(PREF_SHOW_STATUSUPDATES));
		}
		// Reselects the style from the default CHAT_UI value and updates current, so no warning
		// dialog appears.
		chatBubbleCombo.setSelected(true);
		escCloses.setSelection(getPreferenceStore().getDefaultBoolean(PREF_ESC_CLOSES));
		if (showUserLeft != null) {
			showUserLeft.setSelection(getPreferenceStore().getDefaultBoolean(PREF_SHOW_USER_LEFT));
		}
		warnMe.setSelection(getPreferenceStore().getDefaultBoolean(PREF_WARN_INMTG));
		warnAway.setSelection(getPreferenceStore().getDefaultBoolean(PREF_WARN_AWAY));
		warnNewMessage.setSelection(getPreferenceStore().getDefaultBoolean(PREF_WARN_NEW_MSG_ARRIVED));
		warnChatLimitMessage.setSelection(getPreferenceStore().getDefaultBoolean(PREF_WARN_MAX_TAB_REACHED));		
		flashIncomingMessage.setSelection(PeopleApiPlugin.getDefault().getPluginPreferences().getDefaultBoolean("incomingMessageFlashing"));
		
		useDefaultButton.setSelection(getPreferenceStore().getDefaultBoolean(PREF_USE_DEFAULT_GO));
		// Same index mapping as initDirectionCmb, but from the default values.
		int direction = 0;
		if (useDefaultButton.getSelection()) { // Get JVM SWOrientation
			direction = Window.getDefaultOrientation();
		} else { // Get SendArea Orientation from prefStore
			direction = getPreferenceStore().getDefaultInt(PREF_USE_GO);
		}
		directionCmb.select(direction != SWT.NONE && direction != SWT.LEFT_TO_RIGHT ? 1 : 0);
		if (ImChatPlugin.getDefault().isEditable(PREF_USE_GO)) {
			directionCmb.setEnabled(!useDefaultButton.getSelection());
		}
		
		// True when the default format is below 24, which selects the twelve-hour radio.
		boolean requires24HourTime = getPreferenceStore().getDefaultInt(
				PREF_TIME_FORMAT) < 24;
		twelve.setSelection(requires24HourTime);
		twentyFour.setSelection(!requires24HourTime);
		if (ImChatPlugin.getDefault().isEditable(PREF_TIME_FORMAT)) {
			twelve.setEnabled(showTimestamps.getSelection());
			twentyFour.setEnabled(showTimestamps.getSelection());
		}
		
		// Same rule as loading: a disabled useTabs stays checked.
		useTabs.setSelection(useTabs.getEnabled() ? getPreferenceStore().getDefaultBoolean(PREF_USE_TABS) : true);
		useHoriz.setSelection(getPreferenceStore().getDefaultBoolean(PREF_USE_HORIZ_TABS));
		useVert.setSelection(!getPreferenceStore().getDefaultBoolean(PREF_USE_HORIZ_TABS));
		if (ImChatPlugin.getDefault().isEditable(PREF_USE_HORIZ_TABS)) {
			useHoriz.setEnabled(useTabs.getSelection());
			useVert.setEnabled(useTabs.getSelection());
		}
		saveChats.setSelection(getPreferenceStore().getDefaultBoolean(PREF_SAVE_CHATS));
		
		insertNewline.setSelection(!sendMessageEnter.getSelection());
		
		// Font Reset
		this.setFontDefaults();
	}

	/**
	 * Replaces the shown font and color with the defaults. The old font is disposed only after the
	 * text uses the new one, so the widget never holds a disposed font. A missing default color
	 * falls back to the parent's foreground, and high contrast mode keeps the text readable as in
	 * the font dialog.
	 */
	private void setFontDefaults() {
		Font oldChatFont = tempChatFont;
		tempChatRGB = getFontColorFromPrefs(getPreferenceStore(), true);
		if (tempChatRGB == null) {
			tempChatRGB = chatFontText.getParent().getForeground().getRGB();
		}
		Color color = new Color(Display.getDefault(), tempChatRGB);
		chatFontText.setForeground(color);
		if(Display.getDefault().getHighContrast()){
			Color widgetForeground = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
			if(color.equals(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND))){
				chatFontText.setForeground(widgetForeground);
			}
		}
		tempChatFont = getFontFromPrefs(getPreferenceStore(), true);
		chatFontText.setFont(tempChatFont);
		chatFontText.setText(tempChatFont.getFontData()[0].getName() + ", " + tempChatFont.getFontData()[0].getHeight());
		// Lays out again because the default font may have a different height.
		chatFontText.getParent().layout();
		if (oldChatFont != null) {
			oldChatFont.dispose();
		}
	}
	
	/**
	 * Pairs each widget with the key it edits, for the managed store's setEditable. Several
	 * widgets share one key: the font text and both font buttons, both time radios, both direction
	 * radios and both Enter radios, so one key covers every widget showing it. useTabs is added
	 * only while it is enabled.
	 */
	private List<UIPreferencePair> createWidgetPrefList() {
		List<UIPreferencePair> list = new ArrayList<UIPreferencePair>();
		
		list.add(new UIPreferencePair(chatFontText, PREF_CHAT_FONT));
		list.add(new UIPreferencePair(changeFont, PREF_CHAT_FONT));
		list.add(new UIPreferencePair(resetFont, PREF_CHAT_FONT));
		list.add(new UIPreferencePair(useMine, PREF_FONT_OVERRIDE));
		list.add(new UIPreferencePair(showBizcard, PREF_SHOW_BIZCARD));
		list.add(new UIPreferencePair(sortNWayParticipants, PREF_SORT_NWAY_PARTICIPANTS)); // Might be null
		list.add(new UIPreferencePair(showEmoticons, PREF_SHOW_EMOTICONS));
		list.add(new UIPreferencePair(showStatusUpdates, PREF_SHOW_STATUSUPDATES)); // Might be null
		list.add(new UIPreferencePair(showUserLeft, PREF_SHOW_USER_LEFT)); // Might be null
		list.add(new UIPreferencePair(showDatestamps, PREF_SHOW_DATESTAMPS));
		list.add(new UIPreferencePair(showTimestamps, PREF_SHOW_TIMESTAMPS));
		list.add(new UIPreferencePair(twentyFour, PREF_TIME_FORMAT));
		list.add(new UIPreferencePair(twelve, PREF_TIME_FORMAT));
		// The inner Combo is paired, not the ChatBubbleCombo composite around it.
		list.add(new UIPreferencePair(chatBubbleCombo.combo, CHAT_UI));
		if (useTabs.getEnabled()) {
			list.add(new UIPreferencePair(useTabs, PREF_USE_TABS));
		}
		list.add(new UIPreferencePair(useHoriz, PREF_USE_HORIZ_TABS));
		list.add(new UIPreferencePair(useVert, PREF_USE_HORIZ_TABS));
		
		list.add(new UIPreferencePair(useDefaultButton, PREF_USE_DEFAULT_GO));
		list.add(new UIPreferencePair(directionCmb, PREF_USE_GO));
		
		list.add(new UIPreferencePair(warnAway, PREF_WARN_AWAY));
		list.add(new UIPreferencePair(warnMe, PREF_WARN_INMTG));
		list.add(new UIPreferencePair(warnNewMessage, PREF_WARN_NEW_MSG_ARRIVED));
		list.add(new UIPreferencePair(warnChatLimitMessage, PREF_WARN_MAX_TAB_REACHED));
		list.add(new UIPreferencePair(escCloses, PREF_ESC_CLOSES));
		list.add(new UIPreferencePair(saveChats, PREF_SAVE_CHATS));
		list.add(new UIPreferencePair(sendMessageEnter, PREF_ENTER_SEND));
		list.add(new UIPreferencePair(insertNewline, PREF_ENTER_SEND));
		
		return list;
	}
}
