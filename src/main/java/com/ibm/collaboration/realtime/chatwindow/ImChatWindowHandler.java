/*
 * Holds the state of one conversation (partners, flags, meta properties and activities) and the
 * widgets that show it, which createContents builds either in a private shell or in a tab's
 * Composite. Incoming bus events reach handleMessageEvent, which routes text, data commands and
 * transcripts. Every transcript line, whether incoming, sent or system, goes through appendText,
 * whose HTML jobs are chained through renderQueue so they finish in arrival order before the
 * display thread appends them. Outgoing text leaves through sendFromSendArea and sendContent as
 * MessageEvents posted to MessageProcessor. Closing runs through close and confirmClose, all
 * cleanup happens once in disposed when the container goes away, and isAbandoned then turns late
 * callbacks into no-ops.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.hcl.sametime.ledger.Receipt;
import com.ibm.collaboration.realtime.browser.LocationEvent;
import com.ibm.collaboration.realtime.browser.LocationListener;
import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegateInit;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chat.bubble.AbstractHTMLJob;
import com.ibm.collaboration.realtime.chat.bubble.HTMLJobFactory;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.chatwindow.addon.ChatWindowExtension;
import com.ibm.collaboration.realtime.chatwindow.addon.Embeddable;
import com.ibm.collaboration.realtime.chatwindow.addon.PopupAddOn;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.ui.BrowserChatTranscript;
import com.ibm.collaboration.realtime.chatwindow.ui.IBrowserChatTranscriptListener;
import com.ibm.collaboration.realtime.chatwindow.ui.SendButton;
import com.ibm.collaboration.realtime.chatwindow.ui.StyledTextChatArea;
import com.ibm.collaboration.realtime.chatwindow.ui.ToolPallete;
import com.ibm.collaboration.realtime.core.CorePlugin;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.messages.im.ManyToManyCreateMessage;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.internal.PeoplePlugin;
import com.ibm.collaboration.realtime.util.DataMessage;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rcp.jface.action.SActionContributionItem;
import com.ibm.rcp.jface.action.SToolBarManager;
import com.ibm.rcp.swt.custom.GrabbyBar;
import com.ibm.rcp.swt.swidgets.SViewForm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;

/**
 * The window of one conversation. It builds the chat window, either in its own shell or in a
 * parent composite given by a tabbed ImChatWindow, renders the incoming and outgoing text into
 * the transcript and sends what the user types through the controller's events.
 */
public class ImChatWindowHandler implements ChatWindowHandler
{
	private final static Logger logger = Logger.getLogger(ImChatWindowHandler.class.getName());

	/**
	 * Most characters the send area holds; a paste is cut to fit.
	 */
	public static final int MAX_TEXT_CHARS = 20000;

	/**
	 * Width in pixels of the sender column of the classic transcript style.
	 */
	private static final int NAME_WIDTH = 95;

	/**
	 * Link of the retry text appended after the automatic reconnects are used up.
	 */
	private static final String RECONNECT_LINK = "http://internallinkrecon/"; //$NON-NLS-1$

	/**
	 * Milliseconds without typing after which the partner is told that typing stopped.
	 */
	private static final int TYPING_IDLE = 5000;

	// ---------------------------------------------------------------- conversation

	final String _sourceID;
	/**
	 * Also the conversation's community: getCommunityId returns it, and outgoing events carry it
	 * as connectionUID or communityID.
	 */
	final String _connectionUID;
	/**
	 * Can change after construction. setConversationId passes the new value on to the transcript
	 * area.
	 */
	private String conversationID;
	/**
	 * When set, the conversation is addressed by place: markRead, n-way sends, data messages and
	 * the closed event all prefer it to the partner.
	 */
	private String placeID;
	String _displayName;
	/**
	 * The topic or channel name. ImChatWindow reads it directly as a tab title fallback, and a
	 * "topic" data message replaces it.
	 */
	String chatDisplayName;
	/**
	 * Set only by setFullTitle, and then preferred by getChatSubject over every other name.
	 */
	private String chatSubject;

	/**
	 * Kept by identity. The same object may also sit in _remotePartners, which is why every reader
	 * looking for others skips it with !=.
	 */
	ImChatWindowPartner _localPartner;
	/**
	 * Every partner of the conversation, invitees that never joined included. This is the model of
	 * the n-way participant list.
	 */
	final ArrayList<ImChatWindowPartner> _remotePartners = new ArrayList<ImChatWindowPartner>();
	/**
	 * The partners that are in the conversation now, the local user never among them.
	 */
	private final ArrayList<ImChatWindowPartner> activePartners = new ArrayList<ImChatWindowPartner>();

	/**
	 * The prelogue is sent through the controller, the prologue is shown once as a system line,
	 * and the controller sends the epilogue from disposed while the chat is active.
	 */
	String prelogueText;
	String prologueText;
	String epilogueText;
	boolean hidePrelogueText;
	boolean hidePrologueText;
	boolean hideEpilogueText;

	/**
	 * Read once, by the runnable that decides whether to ask the controller for the logged
	 * transcript.
	 */
	boolean allowTranscript = true;
	/**
	 * Cleared by the no-save data command. While false, a resend of chat attributes sends that
	 * command again.
	 */
	boolean _allowSaveChat = true;
	boolean isChatWithYourself = false;
	/**
	 * While true, nothing can be sent, the send area is read-only and no typing state is reported.
	 */
	boolean isDisabled = false;
	boolean hideChatArea = false;
	boolean saveOverride = false;
	/**
	 * One-shot: the next connection-open event acts on it and clears it.
	 */
	boolean resendChatAttributes = false;
	/**
	 * Read and cleared by handleMessageEvent, so one transcript event is parsed per request and
	 * any later one is ignored.
	 */
	volatile boolean requestedTranscript = false;

	private boolean multiChat = false;
	private boolean chatRoom = false;
	private boolean offlineChat = false;
	/**
	 * Gates typing notifications and the epilogue. setIsChatActive(false) also forgets the typing
	 * state.
	 */
	private boolean chatActive = true;
	private boolean richTextEnabled = true;
	/**
	 * Together with imageTransferEnabled, decides isPasteImageDisabled: either one false disables
	 * pasting images.
	 */
	private boolean richTextBytesCapable = true;
	private boolean imageTransferEnabled = true;
	private boolean openByIm = false;
	/**
	 * An incoming chat (false) may open minimized in initWindow. A chat the user started never
	 * does.
	 */
	private boolean locallyInitiated = false;
	private boolean manualOpen = false;
	private boolean canAcceptChatWithDnd = true;
	/**
	 * When false, confirmClose allows the close without asking any of the warnings.
	 */
	private boolean closeSavePrompt = true;
	private boolean hasActiveFileTransfer = false;
	/**
	 * Guards close against re-entry: removeChatWindowHandler and a shell close both call close
	 * again while it runs.
	 */
	private boolean closing = false;
	/**
	 * Makes disposed run its cleanup only once, and makes isAbandoned true from then on.
	 */
	private boolean closed = false;
	/**
	 * The typing state last sent to the partner. setTyping only sends when the wanted state
	 * differs from it.
	 */
	private boolean typingSent = false;
	/**
	 * True while this window is registered with the blink job, so stopAttention knows to remove
	 * it.
	 */
	private boolean blinking = false;
	/**
	 * Lets showTrayIcon(false) skip the controller when no icon was ever shown.
	 */
	private boolean trayIconShown = false;
	private ITransfer transferObject;
	private String[] originalInvitees;
	/**
	 * The display name of the sender of the last received text.
	 */
	private String latestSender;

	/**
	 * Synchronized because meta properties can be set and read from bus threads as well as the
	 * display thread. Setting null removes the key.
	 */
	private final Map<String, Object> metaProperties = Collections.synchronizedMap(new HashMap<String, Object>());
	/**
	 * A synchronized set: addActivityBulk and removeActivityBulk change it on the caller's thread,
	 * while fillToolBarItem reads it on the display thread.
	 */
	private final Set<String> activities = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Keyed by plug-in ID, so each plug-in has at most one warning. Insertion order is the order
	 * confirmClose asks them in, and replacing a warning keeps its place.
	 */
	private final Map<String, Object> closeWarnings = new LinkedHashMap<String, Object>();
	/**
	 * Actions told of every preference change through handlePreferenceChange. registerChangeAction
	 * keeps out duplicates.
	 */
	private final ArrayList<ChatActionWindowDelegateInit> changeActions = new ArrayList<ChatActionWindowDelegateInit>();
	/**
	 * Guarded by its own lock, because queueActivationListener may be called from any thread.
	 */
	private final ArrayList<Runnable> activationListeners = new ArrayList<Runnable>();
	/**
	 * Created on the first addActivity and reused for every later one.
	 */
	private UpdateChatActivitiesJob activitiesJob;

	// ---------------------------------------------------------------- transcript

	/**
	 * The rendered messages of this session, each as the job's [when, name, text, isUser].
	 */
	private final List<Object[]> transcript = Collections.synchronizedList(new ArrayList<Object[]>());
	/**
	 * The HTML jobs of this window not yet done, in the order their messages came in: each is
	 * scheduled when the one before it is done (the rule below alone lets a waiting job overtake).
	 */
	private final ArrayDeque<Job> renderQueue = new ArrayDeque<Job>();

	/**
	 * One rule for all HTML jobs of this window, so messages are rendered one at a time.
	 */
	private final ISchedulingRule renderRule = new ISchedulingRule()
	{
		public boolean contains(ISchedulingRule rule)
		{
			return rule == this;
		}

		public boolean isConflicting(ISchedulingRule rule)
		{
			return rule == this;
		}
	};
	/**
	 * The contact ID (or name) of the last non-system sender. A message from the same sender is
	 * rendered as a continuation.
	 */
	private String lastSenderKey;
	/**
	 * Starts at -1, so the first message always counts as a new day.
	 */
	private int lastMessageDay = -1;
	/**
	 * True only until the first appendText hands its job the first-message flag.
	 */
	private boolean firstMessage = true;

	/**
	 * Given to GetTranscriptJob by the controller; hands the logged transcript to the transcript
	 * area and the send area.
	 */
	final IJobChangeListener jobChangeListener = new JobChangeAdapter()
	{
		@Override
		public void done(IJobChangeEvent event)
		{
			// The cast only succeeds for GetTranscriptJob, so this listener must not be added to
			// any other job.
			final IChatTranscript chatTranscript = ((GetTranscriptJob) event.getJob()).transcript;
			// done runs on the job's thread, so the widgets are set on the display thread. If the
			// window closed in between, the transcript is dropped.
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					if (!isAbandoned())
					{
						transcriptArea.setTranscript(chatTranscript);
						sendArea.setTranscript(chatTranscript);
					}
				}
			});
		}
	};

	// ---------------------------------------------------------------- widgets

	/**
	 * The shell the conversation is shown in: its own, or the tabbed window's.
	 */
	Shell _localShell;
	/**
	 * True only after initWindow() made a private shell. It picks the close path, whether setTitle
	 * may write the shell text, and whether setActive/setPassive act.
	 */
	private boolean ownShell = false;
	Composite container;
	MainSash _sash_Main;
	Composite _rightSide;
	Composite _comp_UserList;
	ViewStack stack;
	SViewForm form;
	Composite outsideShelf;
	Control outsideSash;
	SToolBarManager _nwayToolBar;
	SendButton _sendBtn;

	private BrowserChatTranscript transcriptArea;
	/**
	 * The chat font of the preferences, shown by the transcript and the send area.
	 */
	private Font chatFont;
	private StyledTextChatArea sendArea;
	private ToolPallete toolPallete;
	private ImChatWindowGearMenu gearMenu;
	private MenuManager menuManager;
	private SToolBarManager actionBar;
	private Composite topBar;
	private Composite actionBarComp;
	private CLabel bizCard;
	private Person bizCardPerson;
	private Composite statusBar;
	private CLabel statusLabel;
	private Label encryptionLabel;
	private Composite chatAreaComp;
	/**
	 * One Composite per chat-area ID, made the first time the area is enabled, and remade if it
	 * has been disposed.
	 */
	private final Map<String, Composite> chatAreas = new HashMap<String, Composite>();
	private Composite popupArea;
	/**
	 * Popup composites keyed by their add-on's name, in the order they were opened. popupArea is
	 * hidden whenever this map is empty.
	 */
	private final Map<String, Composite> popups = new LinkedHashMap<String, Composite>();
	/**
	 * createParticipantArea creates one of the two lists, so at most one is non-null and every
	 * method tries nwayList first.
	 */
	private NwayParticipantList nwayList;
	private NewNwayParticipantList newNwayList;
	/**
	 * The title without the blink mark, taken from the shell text on the first blink step and
	 * cleared by setTitle and stopBlinkWindow.
	 */
	private String blinkTitle;
	/**
	 * Created on the first keystroke and then cancelled and rescheduled, so one job is reused for
	 * the whole conversation.
	 */
	private UIJob typingStopJob;

	private final IPropertyChangeListener prefListener = new IPropertyChangeListener()
	{
		public void propertyChange(final PropertyChangeEvent event)
		{
			Display display = Display.getDefault();
			// Preference events may come on any thread. On the display thread the change is
			// applied at once, otherwise it is posted with asyncExec.
			if (display.getThread() == Thread.currentThread())
			{
				handlePreferenceChange(event);
			}
			else
			{
				display.asyncExec(new Runnable()
				{
					public void run()
					{
						handlePreferenceChange(event);
					}
				});
			}
		}
	};

	/**
	 * The emoticons preference change the ShowHideEmoticonsJob was last scheduled for.
	 */
	private static PropertyChangeEvent lastEmoticonsChange;

	/**
	 * Shows the partners' status changes as they come.
	 */
	private final java.beans.PropertyChangeListener partnerStatusListener = new java.beans.PropertyChangeListener()
	{
		public void propertyChange(java.beans.PropertyChangeEvent event)
		{
			// The event's source is the Person whose status changed. A person who is not a partner
			// of this chat, or a closed window, is ignored.
			ImChatWindowPartner partner = findPartner(((Person) event.getSource()).getContactId());
			if (partner != null && !isAbandoned())
			{
				runStatusChangedJob(partner, 0);
			}
		}
	};

	private final Listener activationListener = new Listener()
	{
		public void handleEvent(Event event)
		{
			// Fires for Show on the container and for Activate on the shell. A shared tabbed shell
			// activates every tab's handler, so only the handler whose container is visible (the
			// selected tab) acts.
			if (container != null && !container.isDisposed() && container.isVisible())
			{
				activated();
			}
		}
	};

	/**
	 * A click anywhere in the chat: the user reads it.
	 */
	private final Listener readListener = new Listener()
	{
		public void handleEvent(Event event)
		{
			// The filter is registered display-wide, so it sees clicks in every window. Walking up
			// the parents keeps only clicks inside this container.
			for (Control c = event.widget instanceof Control ? (Control) event.widget : null; c != null; c = c.getParent())
			{
				if (c == container)
				{
					markRead();
					return;
				}
			}
		}
	};

	/**
	 * The user reads the chat (clicks in it, or picks its tab): with persistent chat its conversation is marked read.
	 */
	public void markRead()
	{
		ImChatWindowPartner partner = getFirstPartnerInternal();
		// && binds before ||: the method returns when persistent chat is off, or when there is
		// neither a place nor a partner to name.
		if (!CorePlugin.getDefault().isImPersistentChatEnabled() || placeID == null && partner == null)
		{
			return;
		}
		MessageEvent reset = new MessageEvent(MessageEventConstants.ConversationReset);
		reset.setProperty("communityID", _connectionUID); //$NON-NLS-1$
		// A place wins over a partner: an n-way chat is reset by placeID, a one-to-one chat by the
		// partner's contact ID.
		reset.setProperty(placeID != null ? "placeID" : "partnerID", placeID != null ? placeID : partner.getContactId()); //$NON-NLS-1$ //$NON-NLS-2$
		MessageProcessor.getInstance().postMessageEvent(reset);
	}

	public ImChatWindowHandler(String sourceID, String connectionUID, String conversationID)
	{
		this._sourceID = sourceID;
		this._connectionUID = connectionUID;
		this.conversationID = conversationID;
	}

	private static ImChatController controller()
	{
		return ImChatPlugin.getDefault().getImChatController();
	}

	/**
	 * Escapes the characters that are special in HTML, so the text shows as written.
	 */
	public static String escapeText(String text)
	{
		return text == null ? null : AbstractHTMLJob.escapeText(text);
	}

	/**********************************************************************************************
	 * Window
	 *********************************************************************************************/

	/**
	 * Opens the conversation in its own shell; used when chat tabs are off.
	 */
	public void initWindow()
	{
		_localShell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
		ownShell = true;
		_localShell.setLayout(new FillLayout());
		_localShell.setImage(ImChatPlugin.getDefault().getImage("images/ST_Awns_Logo.png")); //$NON-NLS-1$
		createContents(_localShell);
		ImChatWindowPartner partner = getFirstPartnerInternal();
		// The title is chosen in this order: chatDisplayName, the first partner's name, then
		// _displayName.
		setTitle(chatDisplayName != null ? chatDisplayName : (partner != null ? partner.getName() : _displayName));

		int width = ImChatPlugin.getDefault().getPrefAsInt(ChatWindowPreferences.PREF_PREVIOUS_WIDTH);
		int height = ImChatPlugin.getDefault().getPrefAsInt(ChatWindowPreferences.PREF_PREVIOUS_HEIGHT);
		// A stored size of 100 or less counts as missing. For example, width 80 and height 600
		// give 460 x 600.
		_localShell.setSize(width > 100 ? width : 460, height > 100 ? height : 480);
		_localShell.addListener(SWT.Close, new Listener()
		{
			public void handleEvent(Event event)
			{
				// A warning answered with Cancel vetoes the close, so the shell stays and its size
				// is not saved.
				if (!confirmClose())
				{
					event.doit = false;
					return;
				}
				// The size is stored only for a close that goes ahead, so the next window opens at
				// the size of the last one closed.
				Point size = _localShell.getSize();
				ImChatPlugin.getDefault().getPreferenceStore().setValue(ChatWindowPreferences.PREF_PREVIOUS_WIDTH, size.x);
				ImChatPlugin.getDefault().getPreferenceStore().setValue(ChatWindowPreferences.PREF_PREVIOUS_HEIGHT, size.y);
			}
		});
		// An incoming chat opens minimized when the user asked for that.
		if (ImChatPlugin.getMinimizedInitChat() && !locallyInitiated)
		{
			_localShell.setMinimized(true);
		}
		_localShell.open();
	}

	/**
	 * Builds the conversation inside the given parent, a tab of the tabbed window. Disposing the
	 * parent closes the conversation.
	 */
	public void initWindow(ImChatWindow window, Composite parent)
	{
		// The shell is the tabbed window's. ownShell stays false, so closing goes through the
		// tabbed window instead of a private shell.
		_localShell = parent.getShell();
		createContents(parent);
	}

	/**
	 * The tabbed window brought this conversation's tab to the front.
	 */
	public void handleActivated()
	{
		activated();
	}

	private void createContents(Composite parent)
	{
		// The container's FormLayout stacks topBar at the top, statusBar at the bottom and the
		// main sash between them, attached below.
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new FormLayout());

		// Top bar: business card, chat actions and the gear menu
		topBar = new Composite(container, SWT.NONE);
		// Three columns: the business card, the chat actions and the gear menu.
		// applyLayoutPreferences decides which of them grabs the free width.
		GridLayout topLayout = new GridLayout(3, false);
		topLayout.marginHeight = topLayout.marginWidth = 0;
		topBar.setLayout(topLayout);
		bizCard = new CLabel(topBar, SWT.NONE);
		bizCard.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		actionBarComp = new Composite(topBar, SWT.NONE);
		actionBarComp.setLayout(new FillLayout());
		actionBarComp.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		actionBar = new SToolBarManager(SWT.FLAT);
		actionBar.createControl2(actionBarComp);
		gearMenu = new ImChatWindowGearMenu(this);
		Composite gear = gearMenu.createGearMenu(topBar, OSUtils.isForAccess());
		GridData gearData = new GridData(SWT.END, SWT.FILL, false, false);
		// The gear menu gets a fixed width hint of 40 pixels.
		gearData.widthHint = 40;
		gear.setLayoutData(gearData);

		// Status line
		statusBar = new Composite(container, SWT.NONE);
		GridLayout statusLayout = new GridLayout(2, false);
		statusLayout.marginHeight = 0;
		statusBar.setLayout(statusLayout);
		statusLabel = new CLabel(statusBar, SWT.NONE);
		statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		encryptionLabel = new Label(statusBar, SWT.NONE);

		_sash_Main = new MainSash(container, SWT.HORIZONTAL);
		topBar.setLayoutData(attach(new FormAttachment(0, 0), null));
		statusBar.setLayoutData(attach(null, new FormAttachment(100, 0)));
		_sash_Main.setLayoutData(attach(new FormAttachment(topBar, 0), new FormAttachment(statusBar, 0)));

		// Right side: chat areas, popups, transcript and send area
		_rightSide = new Composite(_sash_Main, SWT.NONE);
		GridLayout rightLayout = new GridLayout(1, false);
		rightLayout.marginHeight = rightLayout.marginWidth = rightLayout.verticalSpacing = 0;
		_rightSide.setLayout(rightLayout);
		chatAreaComp = new Composite(_rightSide, SWT.NONE);
		chatAreaComp.setLayout(new GridLayout(1, false));
		// The chat-area and popup composites start excluded, so they take no height until
		// enableChatArea or createPopupMessageArea shows them.
		chatAreaComp.setLayoutData(excluded());
		popupArea = new Composite(_rightSide, SWT.NONE);
		popupArea.setLayout(new GridLayout(1, false));
		popupArea.setLayoutData(excluded());
		// Transcript above, send area below, split 75:25 by the weights set after both children
		// exist.
		SashForm transcriptSash = new SashForm(_rightSide, SWT.VERTICAL);
		transcriptSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The transcript gets its font, id and header before its first page is drawn.
		transcriptArea = new BrowserChatTranscript();
		transcriptArea.setConversationID(conversationID);
		chatFont = ChatWindowPreferences.getFontFromPrefs(ImChatPlugin.getDefault().getPreferenceStore(), false);
		transcriptArea.setBrowserFontData(chatFont.getFontData()[0]);
		transcriptArea.createControl(transcriptSash);
		transcriptArea.setShowTimestamps(ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_SHOW_TIMESTAMPS));
		transcriptArea.redraw();
		// The browser may be restored after being cached, and the listener below adds both
		// listeners again when that happens.
		addReconnectListener();
		addCopyListener();
		transcriptArea.addListener(new IBrowserChatTranscriptListener()
		{
			public void browserPreCache() {}

			public void browserCached() {}

			public void browserRestored()
			{
				addReconnectListener();
				addCopyListener();
			}
		});

		Composite sendComp = new Composite(transcriptSash, SWT.NONE);
		sendComp.setLayout(new FormLayout());
		sendArea = new StyledTextChatArea(sendComp, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL, this);
		sendArea.setFont(chatFont);
		// The lambda reads the field when the send area is disposed, so it disposes whichever font
		// is current then, not the one created here.
		sendArea.addListener(SWT.Dispose, event -> chatFont.dispose());
		RGB fontColor = ChatWindowPreferences.getFontColorFromPrefs(ImChatPlugin.getDefault().getPreferenceStore(), false);
		// set even without a preference: a dimmed (disabled) StyledText would answer a grey foreground, which the area
		// takes as the colour of the text typed next
		updateColor(fontColor != null ? fontColor : sendArea.getForeground().getRGB());
		sendArea.setRichTextEnabled(richTextEnabled);
		toolPallete = new ToolPallete(sendComp, SWT.NONE, this, sendArea);
		_sendBtn = new SendButton(sendComp, SWT.NONE, Messages.sendButton, new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				sendFromSendArea();
			}
		});
		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		toolPallete.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(toolPallete, 0);
		data.bottom = new FormAttachment(100, 0);
		data.right = new FormAttachment(100, 0);
		// A hidden send button has width 0 rather than being removed, so the send area, attached
		// to its left edge, still has an anchor.
		data.width = ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_SHOW_SEND_BUTTON) ? SWT.DEFAULT : 0;
		_sendBtn.setLayoutData(data);
		data = new FormData();
		data.top = new FormAttachment(toolPallete, 0);
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(_sendBtn, 0);
		sendArea.setLayoutData(data);
		transcriptSash.setWeights(new int[] { 75, 25 });

		sendArea.addVerifyKeyListener(event -> {
			if (event.keyCode != SWT.CR && event.keyCode != SWT.KEYPAD_CR)
			{
				return;
			}
			// With "entersend" Enter sends and Shift+Enter or Ctrl+Enter make a new line;
			// without it Ctrl+Enter sends.
			boolean modified = (event.stateMask & (SWT.SHIFT | SWT.MOD1)) != 0;
			boolean enterSends = ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_ENTER_SEND);
			// For example, without entersend a plain Enter is not consumed and adds a new line,
			// while Ctrl+Enter sends. With entersend, Shift+Enter is consumed by neither branch
			// and inserts a new line.
			if (enterSends ? !modified : (event.stateMask & SWT.MOD1) != 0)
			{
				// doit false keeps the Enter that sent from also inserting a line break.
				event.doit = false;
				sendFromSendArea();
			}
		});
		// Every edit goes through typed, which reports typing to the partner.
		sendArea.addModifyListener(e -> typed());

		// Chat area contributions
		Map<String, ImChatAreaView> areas = ImChatPlugin.getDefault().getChatAreas();
		// Chat areas that are enabled globally show in every new window from the start.
		if (areas != null)
		{
			for (Map.Entry<String, ImChatAreaView> area : areas.entrySet())
			{
				if (area.getValue().isEnabled())
				{
					enableChatArea(area.getKey());
				}
			}
		}

		// Each registration here is undone in disposed, except the container's own listeners,
		// which go with it.
		container.addListener(SWT.Show, activationListener);
		getShell().addListener(SWT.Activate, activationListener);
		// A filter rather than a listener, so clicks on any child of the container count, however
		// deep.
		container.getDisplay().addFilter(SWT.MouseDown, readListener);
		// The container's disposal is the single cleanup point, whether the window was closed by
		// the user, by a tab or by the shell going away.
		container.addListener(SWT.Dispose, event -> disposed());
		ImChatPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(prefListener);

		// These run after every widget they touch exists, and before the first layout the user
		// sees.
		applyLayoutPreferences();
		updateBizCard();
		updateToolBars(null, false);
		fillGearMenu();

		// The logged transcript is asked for once the controller has said whether this is an
		// n-way chat, which it does right after the window is built.
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				if (isAbandoned())
				{
					return;
				}
				if (controller().getChatLoggingService() == null || !allowTranscript)
				{
					transcriptArea.setTranscript(null);
				}
				else if (multiChat)
				{
					controller().retrieveNwayTranscript(ImChatWindowHandler.this);
				}
				else
				{
					controller().retrieveTranscript(ImChatWindowHandler.this);
				}
			}
		});
	}

	private static FormData attach(FormAttachment top, FormAttachment bottom)
	{
		// Left and right are attached to the edges, so each band spans the container's full width.
		FormData data = new FormData();
		data.top = top;
		data.bottom = bottom;
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		return data;
	}

	private static GridData excluded()
	{
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.exclude = true;
		return data;
	}

	private static void show(Control control, boolean visible)
	{
		// Tolerates null and disposed controls, so callers can use it before or after the widgets
		// exist.
		if (control == null || control.isDisposed())
		{
			return;
		}
		// A GridData child leaves the layout through exclude, and a FormData child collapses to
		// height 0. Any other layout data only changes visibility.
		if (control.getLayoutData() instanceof GridData)
		{
			((GridData) control.getLayoutData()).exclude = !visible;
		}
		else if (control.getLayoutData() instanceof FormData)
		{
			((FormData) control.getLayoutData()).height = visible ? SWT.DEFAULT : 0;
		}
		control.setVisible(visible);
		// Only the parent is laid out again. Callers that change several bars lay out the
		// container themselves.
		control.getParent().layout(true);
	}

	/**
	 * Shows or hides the bars the user can switch off, as their preferences say.
	 */
	private void applyLayoutPreferences()
	{
		if (container == null || container.isDisposed())
		{
			return;
		}
		ImChatPlugin plugin = ImChatPlugin.getDefault();
		boolean showBizCard = plugin.getPrefAsBoolean(ChatWindowPreferences.PREF_SHOW_BIZCARD);
		boolean showActionBar = plugin.getPrefAsBoolean(ChatWindowPreferences.PREF_SHOW_ACTIONBAR);
		// For example, with the card hidden and the action bar shown, the action bar grabs the
		// free width and the gear stays at the right edge.
		show(bizCard, showBizCard);
		show(actionBarComp, showActionBar);
		// The first item shown takes the free width, so the others stay at the right.
		((GridData) actionBarComp.getLayoutData()).grabExcessHorizontalSpace = !showBizCard;
		((GridData) gearMenu.getGear().getLayoutData()).grabExcessHorizontalSpace = !showBizCard && !showActionBar;
		show(toolPallete, plugin.getPrefAsBoolean(ChatWindowPreferences.PREF_SHOW_TOOLSBAR));
		show(statusBar, plugin.getPrefAsBoolean(ChatWindowPreferences.PREF_SHOW_STATUSBAR));
		container.layout(true, true);
	}

	/**
	 * Forwards a preference change to the actions registered for it and applies the ones the
	 * window shows.
	 */
	private void handlePreferenceChange(PropertyChangeEvent event)
	{
		if (isAbandoned())
		{
			return;
		}
		// Preference stores may deliver booleans as the strings "true"/"false". These are turned
		// into Boolean for the actions, while any other value goes through as it came.
		PropertyChangeEvent forwarded = event;
		// The actions read the new value as a Boolean.
		if (event.getNewValue() instanceof String && ("true".equals(event.getNewValue()) || "false".equals(event.getNewValue()))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			forwarded = new PropertyChangeEvent(event.getSource(), event.getProperty(), event.getOldValue(), Boolean.valueOf((String) event.getNewValue()));
		}
		// A copy is iterated, so an action may register another action while it is being notified.
		for (ChatActionWindowDelegateInit action : new ArrayList<ChatActionWindowDelegateInit>(changeActions))
		{
			try
			{
				action.propertyChange(forwarded);
			}
			catch (Exception e)
			{
				// One failing action is logged and the others are still notified.
				logger.log(Level.FINE, e.getMessage(), e);
			}
		}
		String property = event.getProperty();
		if (ChatWindowPreferences.PREF_SHOW_TIMESTAMPS.equals(property))
		{
			transcriptArea.setShowTimestamps(ImChatPlugin.getDefault().getPrefAsBoolean(property));
			transcriptArea.redraw();
		}
		else if (ChatWindowPreferences.PREF_CHAT_FONT.equals(property))
		{
			Font old = chatFont;
			chatFont = ChatWindowPreferences.getFontFromPrefs(ImChatPlugin.getDefault().getPreferenceStore(), false);
			transcriptArea.updateFont(chatFont);
			transcriptArea.redraw();
			sendArea.setFont(chatFont);
			// The old font is disposed only after the transcript and the send area have switched
			// to the new one.
			old.dispose();
		}
		else if (ChatWindowPreferences.PREF_FONT_COLOR.equals(property))
		{
			updateColor(ChatWindowPreferences.getFontColorFromPrefs(ImChatPlugin.getDefault().getPreferenceStore(), false));
		}
		else if (ChatWindowPreferences.PREF_SHOW_DATESTAMPS.equals(property))
		{
			transcriptArea.setShowDatestamps(ImChatPlugin.getDefault().getPrefAsBoolean(property));
		}
		else if (ChatWindowPreferences.PREF_SHOW_EMOTICONS.equals(property))
		{
			// One job rewrites the transcripts of all open windows, so only the first window
			// told of this change schedules it.
			if (lastEmoticonsChange != event)
			{
				// Every window receives the same event object, so an identity check lets only the
				// first window schedule the job.
				lastEmoticonsChange = event;
				ShowHideEmoticonsJob job = new ShowHideEmoticonsJob("showHideEmoticons", !ImChatPlugin.getDefault().getPrefAsBoolean(property)); //$NON-NLS-1$
				job.setSystem(true);
				job.schedule();
			}
		}
		else if (ChatWindowPreferences.PREF_SHOW_SEND_BUTTON.equals(property))
		{
			((FormData) _sendBtn.getLayoutData()).width = ImChatPlugin.getDefault().getPrefAsBoolean(property) ? SWT.DEFAULT : 0;
			// Only the button's width changes. The send area follows, because its right edge is
			// attached to the button.
			_sendBtn.getParent().layout(true);
		}
		else if (ChatWindowPreferences.PREF_SHOW_BIZCARD.equals(property) || ChatWindowPreferences.PREF_SHOW_ACTIONBAR.equals(property)
				|| ChatWindowPreferences.PREF_SHOW_TOOLSBAR.equals(property) || ChatWindowPreferences.PREF_SHOW_STATUSBAR.equals(property))
		{
			applyLayoutPreferences();
		}
	}

	public void registerChangeAction(ChatActionWindowDelegateInit action)
	{
		// Registering the same action twice keeps one entry, so it is notified once.
		if (!changeActions.contains(action))
		{
			changeActions.add(action);
		}
	}

	public void toggleShowActionsBar()
	{
		togglePreference(ChatWindowPreferences.PREF_SHOW_ACTIONBAR);
	}

	public void toggleShowBizCard()
	{
		togglePreference(ChatWindowPreferences.PREF_SHOW_BIZCARD);
	}

	public void toggleShowStatus()
	{
		togglePreference(ChatWindowPreferences.PREF_SHOW_STATUSBAR);
	}

	public void toggleShowTools()
	{
		togglePreference(ChatWindowPreferences.PREF_SHOW_TOOLSBAR);
	}

	/**
	 * The windows follow the stored value through their preference listeners.
	 */
	private static void togglePreference(String key)
	{
		// For example, a stored false becomes true, and every open window's prefListener then
		// applies the change.
		ImChatPlugin.getDefault().storePref(key, !ImChatPlugin.getDefault().getPrefAsBoolean(key));
		ImChatPlugin.getDefault().savePluginPreferences();
	}

	/**
	 * Off the display thread, as bus listeners ask, the shell the window was made in.
	 */
	public Shell getShell()
	{
		// Display.getCurrent is non-null only on the display thread. Any other thread gets
		// _localShell without touching widgets.
		if (container != null && !container.isDisposed() && Display.getCurrent() != null)
		{
			return container.getShell();
		}
		return _localShell;
	}

	public void setTitle(String title)
	{
		Shell shell = getShell();
		if (title == null || shell == null || shell.isDisposed())
		{
			return;
		}
		// A tabbed window shows the title of its top tab only.
		ImChatWindow tabbedWindow = ownShell ? null : controller().findTabbedWindow(this);
		if (ownShell || (tabbedWindow != null && tabbedWindow.getTopWindowHandler() == this))
		{
			shell.setText(title);
			// A new title ends the current blink cycle, so the next blink step starts from this
			// title.
			blinkTitle = null;
		}
	}

	public void setFullTitle(String title)
	{
		chatSubject = title;
		setTitle(title);
	}

	public String getChatSubject()
	{
		// The subject is chosen in this order: chatSubject, chatDisplayName, the first partner's
		// name, then _displayName.
		if (chatSubject != null)
		{
			return chatSubject;
		}
		if (chatDisplayName != null)
		{
			return chatDisplayName;
		}
		ImChatWindowPartner partner = getFirstPartnerInternal();
		return partner != null ? partner.getName() : _displayName;
	}

	public StyledTextChatArea getSendArea()
	{
		return sendArea;
	}

	public BrowserChatTranscript getTranscriptArea()
	{
		return transcriptArea;
	}

	public MenuManager getMenuManager()
	{
		// Created lazily, so disposed can hand it to disposeMenuActions even if no menu was ever
		// built.
		if (menuManager == null)
		{
			menuManager = new MenuManager();
		}
		return menuManager;
	}

	public ImChatWindowGearMenu getGearMenuComposite()
	{
		return gearMenu;
	}

	public void refreshBrowser()
	{
		if (transcriptArea != null)
		{
			transcriptArea.redraw();
		}
	}

	/**
	 * Sets the text colour of the send area.
	 */
	public void updateColor(RGB rgb)
	{
		if (sendArea != null && !sendArea.isDisposed() && rgb != null)
		{
			// The colour comes from the send area's resource manager instead of being created
			// here.
			sendArea.setForeground(sendArea.getResourceManager().createColor(rgb));
		}
	}

	public boolean isBackgroundGradient()
	{
		return !Display.getDefault().getHighContrast();
	}

	/**********************************************************************************************
	 * Closing
	 *********************************************************************************************/

	public void close()
	{
		if (closing || isAbandoned())
		{
			return;
		}
		// The flag stays set for the whole method, so the nested close calls made by the shell's
		// close listener or by removeChatWindowHandler return at once.
		closing = true;
		try
		{
			if (ownShell)
			{
				// The close listener asks the close warnings and may keep the window open.
				_localShell.close();
				return;
			}
			// A tab has no shell Close event, so the close warnings are asked here, before the tab
			// is touched.
			if (!confirmClose())
			{
				return;
			}
			ImChatWindow tabbedWindow = controller().findTabbedWindow(this);
			if (tabbedWindow != null)
			{
				// Disposing the tab's item and content also disposes this container, its child,
				// and that runs disposed.
				tabbedWindow.removeChatWindowHandler(this);
			}
			// Covers a conversation no tabbed window holds any more. Its container is disposed
			// directly.
			if (container != null && !container.isDisposed())
			{
				container.dispose();
			}
		}
		finally
		{
			// Cleared even when a warning kept the chat open, so the user can try to close it
			// again.
			closing = false;
		}
	}

	private boolean confirmClose()
	{
		if (!closeSavePrompt)
		{
			return true;
		}
		// Warnings are asked in registration order on a copy, and the first refusal stops the
		// loop. With two warnings, Cancel on the first means the second is never shown.
		for (Object warning : new ArrayList<Object>(closeWarnings.values()))
		{
			if (warning instanceof Dialog)
			{
				// A Dialog warning must return OK. A String warning is shown in a confirm dialog
				// titled with the shell's current text.
				if (((Dialog) warning).open() != Window.OK)
				{
					return false;
				}
			}
			else if (!MessageDialog.openConfirm(getShell(), getShell().getText(), (String) warning))
			{
				return false;
			}
		}
		return true;
	}

	public void setCloseWarning(String pluginId, boolean enabled, Dialog dialog)
	{
		setCloseWarning(pluginId, enabled, (Object) dialog);
	}

	public void setCloseWarning(String pluginId, boolean enabled, String text)
	{
		setCloseWarning(pluginId, enabled, (Object) text);
	}

	private void setCloseWarning(String pluginId, boolean enabled, Object warning)
	{
		// Disabling, or passing a null warning, removes the plug-in's warning.
		if (enabled && warning != null)
		{
			closeWarnings.put(pluginId, warning);
		}
		else
		{
			closeWarnings.remove(pluginId);
		}
	}

	public void setCloseSavePrompt(boolean prompt)
	{
		closeSavePrompt = prompt;
	}

	/**
	 * Runs when the window's contents go away, however the window was closed.
	 */
	private void disposed()
	{
		// Later disposals, or calls from other paths, find closed already set and do nothing.
		if (closed)
		{
			return;
		}
		closed = true;
		ImChatController controller = controller();
		if (chatActive)
		{
			// The epilogue goes out only while the conversation is still active.
			controller.sendEpilogueText(this);
		}
		// A typing state still on is switched off for the partner before the window goes.
		setTyping(false);
		stopAttention();
		ImChatPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(prefListener);
		// The status listeners are removed from every listed partner, including invitees that
		// never joined.
		for (ImChatWindowPartner partner : _remotePartners)
		{
			if (partner.getPerson() != null)
			{
				partner.getPerson().removePropertyChangeListener(partnerStatusListener);
			}
		}
		Shell shell = getShell();
		// For a tab the shell is the tabbed window's, which lives on, so this handler's Activate
		// listener must be taken off it.
		if (shell != null && !shell.isDisposed())
		{
			shell.removeListener(SWT.Activate, activationListener);
		}
		// The display-wide filter would otherwise keep this handler reachable and reacting to
		// every click.
		Display.getDefault().removeFilter(SWT.MouseDown, readListener);
		transcriptArea.closeTranscript();
		ImChatWindowMenuManager.disposeMenuActions(getMenuManager());
		actionBar.dispose();
		if (_nwayToolBar != null)
		{
			_nwayToolBar.dispose();
		}
		// The controller drops the conversation before the closed event is posted.
		controller.removeConversation(conversationID);

		MessageEvent closedEvent = new MessageEvent(MessageEventConstants.ImWindowClosed);
		closedEvent.setProperty("connectionUID", _connectionUID); //$NON-NLS-1$
		closedEvent.setProperty("conversationID", conversationID); //$NON-NLS-1$
		// The closed event names the place when there is one, and the first partner when that
		// partner has a person.
		if (placeID != null)
		{
			closedEvent.setProperty("placeID", placeID); //$NON-NLS-1$
		}
		ImChatWindowPartner partner = getFirstPartnerInternal();
		if (partner != null && partner.getPerson() != null)
		{
			closedEvent.setProperty("partnerID", partner.getContactId()); //$NON-NLS-1$
			closedEvent.setProperty("partnerUID", partner.getPerson().getId()); //$NON-NLS-1$
		}
		MessageProcessor.getInstance().postMessageEvent(closedEvent);
	}

	/**
	 * True once the window is closed: such a handler no longer belongs to a live conversation.
	 */
	public boolean isAbandoned()
	{
		// A disposed container counts as abandoned even before disposed has run.
		return closed || (container != null && container.isDisposed());
	}

	/**********************************************************************************************
	 * Identity and state
	 *********************************************************************************************/

	public String getConversationId()
	{
		return conversationID;
	}

	public void setConversationId(String conversationID)
	{
		this.conversationID = conversationID;
		// The transcript area, if it exists, gets the new ID too, so its logging follows the
		// conversation.
		if (transcriptArea != null)
		{
			transcriptArea.setConversationID(conversationID);
		}
	}

	public String getCommunityId()
	{
		return _connectionUID;
	}

	public String getSourceID()
	{
		return _sourceID;
	}

	public String getPlaceID()
	{
		return placeID;
	}

	public void setPlaceID(String placeID)
	{
		this.placeID = placeID;
	}

	public boolean isMultiChat()
	{
		return multiChat;
	}

	public void setMultiChat(boolean multiChat)
	{
		setMultiChat(multiChat, false);
	}

	/**
	 * Turns the window into an n-way chat, or a chat room, with its participant list.
	 */
	public void setMultiChat(boolean multiChat, boolean chatRoom)
	{
		this.multiChat = multiChat;
		this.chatRoom = chatRoom;
		// The participant list is built only for a multi-chat whose widgets exist.
		// createParticipantArea returns at once on later calls.
		if (multiChat && container != null && !container.isDisposed())
		{
			createParticipantArea();
			updateBizCard();
			updateToolBars(null, false);
		}
	}

	public boolean isChatRoom()
	{
		return chatRoom;
	}

	/**
	 * A FreeJam channel is an n-way chat titled with its channel name.
	 */
	public void setFreeJam(String channel, String topic)
	{
		setMultiChat(true);
		if (channel != null)
		{
			chatDisplayName = channel;
			setTitle(channel);
		}
		if (topic != null)
		{
			appendSystemMessage(NLS.bind(Messages.topic_is, topic));
		}
	}

	public boolean isOfflineChat()
	{
		return offlineChat;
	}

	public void setOfflineChat(boolean offlineChat)
	{
		this.offlineChat = offlineChat;
	}

	public boolean isChatActive()
	{
		return chatActive;
	}

	public void setIsChatActive(boolean active)
	{
		chatActive = active;
		if (!active)
		{
			// The typing state is forgotten without telling the partner, so after reactivation the
			// next keystroke is sent as new typing.
			typingSent = false;
		}
	}

	public boolean isOpenByIm()
	{
		return openByIm;
	}

	public void setIsOpenByIm(boolean openByIm)
	{
		this.openByIm = openByIm;
	}

	public boolean getLocallyInitiated()
	{
		return locallyInitiated;
	}

	public void setLocallyInitiated(boolean locallyInitiated)
	{
		this.locallyInitiated = locallyInitiated;
	}

	public void setManualOpen(boolean manualOpen)
	{
		this.manualOpen = manualOpen;
	}

	public boolean CanAcceptChatWithDnd()
	{
		return canAcceptChatWithDnd;
	}

	public void setCanAcceptChatWithDnd(boolean accept)
	{
		canAcceptChatWithDnd = accept;
	}

	/**
	 * Brings the window up for the user.
	 */
	public void setActive()
	{
		// Acts only on a private shell. A tabbed conversation is brought up through its
		// ImChatWindow instead.
		if (ownShell && !_localShell.isDisposed())
		{
			_localShell.setMinimized(false);
			_localShell.setVisible(true);
			_localShell.forceActive();
		}
	}

	/**
	 * Keeps the window from taking the focus, as for a user in do-not-disturb.
	 */
	public void setPassive()
	{
		if (ownShell && !_localShell.isDisposed())
		{
			_localShell.setMinimized(true);
		}
	}

	public boolean isRichTextEnabled()
	{
		return richTextEnabled;
	}

	public void setRichTextEnabled(boolean enabled)
	{
		richTextEnabled = enabled;
		if (sendArea != null && !sendArea.isDisposed())
		{
			sendArea.setRichTextEnabled(enabled);
			toolPallete.setRichTextEnabled(enabled);
		}
	}

	public void setRichTextBytesCapable(boolean capable)
	{
		richTextBytesCapable = capable;
	}

	public void setImageTransferEnabled(boolean enabled)
	{
		imageTransferEnabled = enabled;
	}

	public boolean isPasteImageDisabled()
	{
		return !imageTransferEnabled || !richTextBytesCapable;
	}

	/**
	 * The partner's client reports whether it takes rich text.
	 */
	public void handleImRichTextEnableDisable(MessageEvent m)
	{
		Object value = m.getProperty("richTextEnabled"); //$NON-NLS-1$
		// The property may be a Boolean or a string. A string is parsed with Boolean.valueOf, so
		// "TRUE" gives true and "yes" or a missing value (which becomes "null") gives false.
		boolean enabled = value instanceof Boolean ? (Boolean) value : Boolean.valueOf(String.valueOf(value));
		// Nothing happens when the partner's state already matches. The system line is added only
		// when rich text is switched off.
		if (enabled != richTextEnabled)
		{
			setRichTextEnabled(enabled);
			if (!enabled)
			{
				appendSystemMessage(Messages.richTextMessagingDisabled);
			}
		}
	}

	public void setEncrypted(boolean encrypted)
	{
		if (encryptionLabel != null && !encryptionLabel.isDisposed())
		{
			encryptionLabel.setImage(ImChatPlugin.getDefault().getImageRegistry().get(encrypted ? ImChatPlugin.IMAGE_ENCRYPTED : ImChatPlugin.IMAGE_NOT_ENCRYPTED));
			encryptionLabel.setToolTipText(encrypted ? Messages.chat_encrypted : Messages.chat_not_encrypted);
			statusBar.layout(true);
		}
	}

	public void setHasActiveFileTransfer(boolean active)
	{
		hasActiveFileTransfer = active;
	}

	public void setTransferObject(ITransfer transfer)
	{
		transferObject = transfer;
	}

	public int getActiveFileTransferSize()
	{
		// Counts 0, 1 or 2: one for the active-transfer flag and one for a held transfer object.
		return (hasActiveFileTransfer ? 1 : 0) + (transferObject != null ? 1 : 0);
	}

	public void setMetaProperty(String key, Object value)
	{
		// Storing null removes the key, so getMetaProperty cannot tell a null value from a missing
		// one.
		if (value == null)
		{
			metaProperties.remove(key);
		}
		else
		{
			metaProperties.put(key, value);
		}
	}

	public Object getMetaProperty(String key)
	{
		return metaProperties.get(key);
	}

	public String getStringMetaProperty(String key)
	{
		Object value = metaProperties.get(key);
		return value != null ? value.toString() : null;
	}

	/**
	 * Policies change what the chat actions allow, so their enablement is checked again (on the
	 * display thread: the policy change comes on the event bus's).
	 */
	public void updatePolicy(String policyName, Object policy, boolean refresh)
	{
		// Only refreshed policies redraw, and only while the window is open and built. The check
		// is repeated on the display thread, since the window may close before the runnable runs.
		if (refresh && !isAbandoned() && toolPallete != null)
		{
			Display.getDefault().asyncExec(() -> {
				if (!isAbandoned())
				{
					updateToolBars(null, false);
					toolPallete.setRichTextEnabled(richTextEnabled);
				}
			});
		}
	}

	/**********************************************************************************************
	 * Partners
	 *********************************************************************************************/

	public void setLocalPartner(ImChatWindowPartner localPartner)
	{
		_localPartner = localPartner;
	}

	public ImChatWindowPartner getLocalPartner()
	{
		return _localPartner;
	}

	/**
	 * Adds the partner to the conversation and, when it is shown, to the participant list.
	 */
	public void addPartner(ImChatWindowPartner partner)
	{
		if (partner == null)
		{
			return;
		}
		// Partners are matched by contact ID without case. A different object with the same ID
		// replaces the known one in every list and in the participant list.
		ImChatWindowPartner known = findPartner(partner.getContactId());
		if (known != partner)
		{
			if (known != null)
			{
				_remotePartners.remove(known);
				activePartners.remove(known);
				hidePartner(known);
			}
			_remotePartners.add(partner);
			if (partner.getPerson() != null)
			{
				// Removing before adding keeps the listener from being registered twice on the
				// same person.
				partner.getPerson().removePropertyChangeListener(partnerStatusListener);
				partner.getPerson().addPropertyChangeListener(partnerStatusListener);
			}
		}
		// The local user is never active here, so getParticipants lists only the others.
		if (partner != _localPartner && !activePartners.contains(partner))
		{
			activePartners.add(partner);
		}
		// A partner shows in the participant list once joined, or at once while offline
		// participants are shown, and never twice.
		if (ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_SHOW_OFFLINE_PARTICIPANTS) || partner.getJoinState() == ImChatWindowPartner.JOINED)
		{
			if (nwayList != null && !nwayList.contains(partner))
			{
				nwayList.add(partner);
			}
			else if (newNwayList != null && !newNwayList.contains(partner))
			{
				newNwayList.add(partner);
			}
		}
		// In a one-to-one chat the card follows the partner, so it is refreshed whenever a partner
		// is added.
		if (!multiChat)
		{
			updateBizCard();
		}
	}

	/**
	 * The partner has left: it stays listed but is no longer in the conversation.
	 */
	public void removePartner(ImChatWindowPartner partner)
	{
		// The partner stays in _remotePartners and in the participant list, but no longer counts
		// for getParticipants or for rich text.
		activePartners.remove(partner);
	}

	/**
	 * Takes the partner off the participant list only.
	 */
	public void hidePartner(ImChatWindowPartner partner)
	{
		if (nwayList != null)
		{
			nwayList.remove(partner);
		}
		else if (newNwayList != null)
		{
			newNwayList.remove(partner);
		}
	}

	public void updatePartnerList(ImChatWindowPartner partner, String statusText)
	{
		if (partner == null)
		{
			return;
		}
		if (statusText != null)
		{
			partner.setStatusText(statusText);
		}
		if (nwayList != null && nwayList.getTableViewer() != null)
		{
			nwayList.getTableViewer().update(partner, null);
		}
		else if (newNwayList != null && newNwayList.getTableViewer() != null)
		{
			newNwayList.getTableViewer().update(partner, null);
		}
	}

	public void redrawList()
	{
		if (nwayList != null)
		{
			nwayList.redraw();
		}
		else if (newNwayList != null)
		{
			newNwayList.redraw();
		}
	}

	/**
	 * The local user has joined again: every other partner counts as not joined until its own
	 * enter event comes.
	 */
	public void resetParticipantList()
	{
		for (ImChatWindowPartner partner : _remotePartners)
		{
			// Everyone except the local user goes back to not joined. The enter events that follow
			// mark them joined again.
			if (partner != _localPartner)
			{
				partner.setJoined(false);
			}
		}
		activePartners.clear();
		if (nwayList != null)
		{
			nwayList.clearParticipants();
			// The old list is cleared and rebuilt from the same model, as listModel gives it for
			// the current preference.
			nwayList.setModel(listModel());
		}
		else if (newNwayList != null)
		{
			newNwayList.resetParticipantList(_remotePartners, _localPartner);
		}
	}

	private ArrayList<ImChatWindowPartner> listModel()
	{
		// With offline participants shown, the list gets the live _remotePartners list, not a
		// copy. Otherwise it gets what NewNwayParticipantList.convertList makes of it.
		if (ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_SHOW_OFFLINE_PARTICIPANTS))
		{
			return _remotePartners;
		}
		// Result of NewNwayParticipantList.convertList applied to _remotePartners.
		return NewNwayParticipantList.convertList(_remotePartners);
	}

	/**
	 * Invitees are listed as not joined until they enter.
	 */
	public void setOriginalInvitees(String[] invitees)
	{
		originalInvitees = invitees;
		if (invitees == null)
		{
			return;
		}
		for (String invitee : invitees)
		{
			// Invitees already listed are skipped, and so are IDs the people service cannot
			// resolve to a person.
			if (invitee != null && findPartner(invitee) == null)
			{
				Person person = PeopleUtil.getPerson(invitee, _connectionUID);
				if (person != null)
				{
					addPartnerEntry(new ImChatWindowPartner(person));
				}
			}
		}
	}

	private void addPartnerEntry(ImChatWindowPartner partner)
	{
		// An invitee is only listed: it is not active, and no status listener is added until
		// addPartner sees it.
		_remotePartners.add(partner);
		if (ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_SHOW_OFFLINE_PARTICIPANTS))
		{
			if (nwayList != null)
			{
				nwayList.add(partner);
			}
			else if (newNwayList != null)
			{
				newNwayList.add(partner);
			}
		}
	}

	private ImChatWindowPartner findPartner(String contactId)
	{
		if (contactId == null)
		{
			return null;
		}
		for (ImChatWindowPartner partner : _remotePartners)
		{
			// IDs are compared without case. The local partner is found only if it was added to
			// the list.
			if (contactId.equalsIgnoreCase(partner.getContactId()))
			{
				return partner;
			}
		}
		return null;
	}

	public ChatWindowPartner getPartner(String contactId)
	{
		return getPartnerInternal(contactId);
	}

	public ImChatWindowPartner getPartnerInternal(String contactId)
	{
		ImChatWindowPartner partner = findPartner(contactId);
		// Falls back to the local partner, so a lookup by the user's own ID finds the user.
		if (partner == null && _localPartner != null && contactId != null && contactId.equalsIgnoreCase(_localPartner.getContactId()))
		{
			partner = _localPartner;
		}
		return partner;
	}

	public ImChatWindowPartner getFirstPartner()
	{
		return getFirstPartnerInternal();
	}

	/**
	 * The first partner other than the local user, or the local user when there is none.
	 */
	public ImChatWindowPartner getFirstPartnerInternal()
	{
		// For example, [local, A, B] gives A. [local] gives local, and an empty list gives
		// _localPartner, which may be null.
		for (ImChatWindowPartner partner : _remotePartners)
		{
			if (partner != _localPartner)
			{
				return partner;
			}
		}
		return _localPartner;
	}

	public ImChatWindowPartner[] getRemotePartners()
	{
		ArrayList<ImChatWindowPartner> remote = new ArrayList<ImChatWindowPartner>();
		for (ImChatWindowPartner partner : _remotePartners)
		{
			if (partner != _localPartner)
			{
				remote.add(partner);
			}
		}
		return remote.toArray(new ImChatWindowPartner[remote.size()]);
	}

	public Person[] getParticipants()
	{
		ArrayList<Person> persons = new ArrayList<Person>();
		// Only active partners that have a person are counted. Invitees and partners who left are
		// not.
		for (ImChatWindowPartner partner : activePartners)
		{
			if (partner.getPerson() != null)
			{
				persons.add(partner.getPerson());
			}
		}
		return persons.toArray(new Person[persons.size()]);
	}

	public Person[] getSelectedParticipants()
	{
		return getParticipants();
	}

	/**
	 * An n-way chat uses rich text only when every participant's client takes it.
	 */
	public void resetNwayRichTextEnable()
	{
		if (!multiChat)
		{
			return;
		}
		boolean enabled = true;
		// The loop checks every active partner. One whose client lacks the capability turns rich
		// text off for the whole chat.
		for (ImChatWindowPartner partner : activePartners)
		{
			if (partner.getPerson() != null && !partner.getPerson().isCapabilitySupported(partner.getPersonLoginId(), "richText")) //$NON-NLS-1$
			{
				enabled = false;
			}
		}
		// setRichTextEnabled is called only on a change, so the tool palette is not updated
		// needlessly.
		if (enabled != richTextEnabled)
		{
			setRichTextEnabled(enabled);
		}
	}

	public void setBusinessCardTo(Person person)
	{
		bizCardPerson = person;
		updateBizCard();
	}

	private void updateBizCard()
	{
		if (bizCard == null || bizCard.isDisposed())
		{
			return;
		}
		// A person set through setBusinessCardTo wins. Without one, a one-to-one chat shows its
		// first partner and an n-way chat shows only chatDisplayName.
		Person person = bizCardPerson;
		if (person == null && !multiChat)
		{
			ImChatWindowPartner partner = getFirstPartnerInternal();
			person = partner != null ? partner.getPerson() : null;
		}
		if (person == null)
		{
			bizCard.setImage(null);
			bizCard.setText(chatDisplayName != null ? chatDisplayName : ""); //$NON-NLS-1$
		}
		else
		{
			String message = person.getStatusMessage();
			// An empty status message falls back to the text of the status code, so the card
			// always shows a status after the name.
			if (message == null || message.length() == 0)
			{
				message = PeopleUtil.getStatusText(person.getStatus());
			}
			bizCard.setImage(person.getStatusImage());
			bizCard.setText(person.getDisplayName() + " - " + message); //$NON-NLS-1$
		}
		topBar.layout(true);
	}

	public void updateStatus(ImChatWindowPartner partner)
	{
		if (isAbandoned())
		{
			return;
		}
		updateBizCard();
		updatePartnerList(partner, null);
	}

	public void runStatusChangedJob(final ImChatWindowPartner partner, int delay)
	{
		UIJob job = new UIJob("statusChanged") //$NON-NLS-1$
		{
			public IStatus runInUIThread(IProgressMonitor monitor)
			{
				updateStatus(partner);
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		// A UIJob, so updateStatus runs on the display thread. The delay is in milliseconds, and
		// the status listener uses 0.
		job.schedule(delay);
	}

	/**
	 * Shows in the transcript where the partner's text is.
	 */
	public void highlightPartnerText(ImChatWindowPartner partner)
	{
		if (partner == null || transcriptArea.getBrowser() == null || transcriptArea.getBrowser().isDisposed())
		{
			return;
		}
		// Backslashes are doubled before quotes are escaped, so a'b becomes a\'b. The other order
		// would double the backslash just added.
		String name = partner.getName().replace("\\", "\\\\").replace("'", "\\'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// window.find is called only if the browser's page has it, after the current selection is
		// cleared, so the first match of the name is selected.
		transcriptArea.getBrowser().execute("if (window.find) { window.getSelection().removeAllRanges(); window.find('" + name + "'); }"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**********************************************************************************************
	 * N-way participant list
	 *********************************************************************************************/

	private void createParticipantArea()
	{
		// Built once. Later multi-chat switches reuse the existing list side.
		if (_comp_UserList != null)
		{
			return;
		}
		_comp_UserList = new Composite(_sash_Main, SWT.NONE);
		// Moving the list above the right side makes it the first, left-hand child of the sash.
		_comp_UserList.moveAbove(_rightSide);
		_comp_UserList.setLayout(new FormLayout());

		Composite toolComp = new Composite(_comp_UserList, SWT.NONE);
		toolComp.setLayout(new FillLayout());
		_nwayToolBar = new SToolBarManager(SWT.FLAT);
		_nwayToolBar.createControl2(toolComp);
		outsideShelf = new Composite(_comp_UserList, SWT.NONE);
		outsideSash = new Label(_comp_UserList, SWT.SEPARATOR | SWT.HORIZONTAL);
		stack = new ViewStack(_comp_UserList);

		// Toolbar at the top, stack filling the middle, and a shelf and separator at the bottom,
		// both given height 0, so by default they take no room.
		toolComp.setLayoutData(attach(new FormAttachment(0, 0), null));
		FormData data = attach(null, new FormAttachment(100, 0));
		data.height = 0;
		outsideShelf.setLayoutData(data);
		data = attach(null, new FormAttachment(outsideShelf, 0));
		data.height = 0;
		outsideSash.setLayoutData(data);
		stack.setLayoutData(attach(new FormAttachment(toolComp, 0), new FormAttachment(outsideSash, 0)));

		// The weights give the list 30 parts and the conversation 70.
		_sash_Main.setWeights(new int[] { 30, 70 });
		form = stack.createViewForm(Messages.participants, null);
		Composite listHolder = new Composite(stack, SWT.NONE);
		listHolder.setLayout(new FormLayout());
		form.setContent(listHolder);
		Control listControl;
		// The preference picks which of the two list kinds is built. The photo list always gets
		// the full partner list.
		if (ImChatPlugin.getDefault().getPrefAsBoolean("showPhotoView")) //$NON-NLS-1$
		{
			newNwayList = new NewNwayParticipantList(this, listHolder);
			newNwayList.setModel(_remotePartners);
			// the photo list's view menu opens from the form's drop-down
			form.setDropDownVisible(true);
			listControl = newNwayList.getOutControl();
		}
		else
		{
			nwayList = new NwayParticipantList(this);
			nwayList.createControl(listHolder);
			nwayList.setModel(listModel());
			listControl = nwayList.getControl();
		}
		FormData listData = new FormData();
		listData.top = new FormAttachment(0, 0);
		listData.bottom = new FormAttachment(100, 0);
		listData.left = new FormAttachment(0, 0);
		listData.right = new FormAttachment(100, 0);
		listControl.setLayoutData(listData);
		_sash_Main.layout(true, true);
	}

	public void setListTopLabel(String value)
	{
		if (form != null && !form.isDisposed())
		{
			// Only a CLabel top-left is changed, and createViewForm always makes one.
			if (form.getTopLeft() instanceof CLabel)
			{
				((CLabel) form.getTopLeft()).setText(value);
			}
			stack.layout(true);
		}
	}

	public void setListBottomLabel(String value, Image image)
	{
		if (nwayList != null)
		{
			nwayList.setBottomLabel(value, image);
		}
		else if (newNwayList != null)
		{
			newNwayList.setBottomLabel(value, image);
		}
	}

	public void enableListExtension(String adapterId)
	{
		ArrayList<ListExtension> extensions = ImChatPlugin.getDefault().getListExtensions();
		if (extensions == null || adapterId == null)
		{
			return;
		}
		for (ListExtension extension : extensions)
		{
			// Every extension with a matching ID is added. addListExtension skips ones the list
			// already has.
			if (adapterId.equals(extension.getId()))
			{
				addListExtension(extension);
			}
		}
	}

	public void disableListExtension(String adapterId)
	{
		if (nwayList != null)
		{
			nwayList.removeListExtension(adapterId);
		}
		else if (newNwayList != null)
		{
			newNwayList.removeListExtension(adapterId);
		}
	}

	private void addListExtension(ListExtension extension)
	{
		// An extension already on the list is not created again, so enabling it twice does
		// nothing.
		if (nwayList != null && !nwayList.hasExtension(extension.getId()))
		{
			nwayList.addListExtension(extension.create(this));
		}
		else if (newNwayList != null && !newNwayList.hasExtension(extension.getId()))
		{
			newNwayList.addListExtension(extension.create(this));
		}
	}

	/**
	 * Puts the actions a list extension brings on the n-way tool bar.
	 */
	public void addChatActionsFromExtension(ListExtension extension)
	{
		ImChatActionDescriptor[] descriptors = extension.getChatActionDescriptors();
		if (descriptors == null || _nwayToolBar == null)
		{
			return;
		}
		for (ImChatActionDescriptor descriptor : descriptors)
		{
			// Actions already on the n-way bar are skipped, so adding the same extension again
			// does not duplicate buttons.
			if (_nwayToolBar.find(descriptor.getId()) == null)
			{
				ChatWindowAction action = descriptor.getAction();
				if (action != null)
				{
					action.setChatWindowHandler(this);
					action.setSToolBarManager(_nwayToolBar);
					_nwayToolBar.add(new ChatActionContributionItem(action));
					action.doEnablement();
				}
			}
		}
		// The toolbar is refreshed once, after all items are added.
		_nwayToolBar.update(true);
	}

	/**
	 * Hides the participant list side.
	 */
	public void hideParticipantListArea()
	{
		if (_comp_UserList != null)
		{
			_comp_UserList.setVisible(false);
			_sash_Main.layout(true);
		}
	}

	/**
	 * Hides or shows the transcript and send side.
	 */
	public void setChatDisabled(boolean disabled)
	{
		hideChatArea = disabled;
		if (_rightSide != null && !_rightSide.isDisposed())
		{
			_rightSide.setVisible(!disabled);
			// Showing the chat side again also brings back a participant list hidden by
			// hideParticipantListArea, so both sides are visible.
			if (!disabled && _comp_UserList != null)
			{
				_comp_UserList.setVisible(true);
			}
			_sash_Main.layout(true);
		}
		// The toggle action's enablement follows the new state.
		updateChatAction(ToggleTranscriptArea.ID, "enabled"); //$NON-NLS-1$
	}

	public boolean isLeftAreaCollapsed()
	{
		// Without a participant list nothing counts as collapsed.
		return _comp_UserList != null && !_comp_UserList.getVisible();
	}

	public boolean isRightAreaCollapsed()
	{
		return hideChatArea;
	}

	public String getLatestSender()
	{
		return latestSender;
	}

	/**********************************************************************************************
	 * Activities and actions
	 *********************************************************************************************/

	public boolean hasActivity(String activity)
	{
		return activities.contains(activity);
	}

	/**
	 * Activities come in bulk after a short delay.
	 */
	public void addActivity(String activity)
	{
		if (activitiesJob == null)
		{
			activitiesJob = new UpdateChatActivitiesJob("updateChatActivities", this); //$NON-NLS-1$
			activitiesJob.setSystem(true);
		}
		activitiesJob.addActivity(activity);
		// The job collects activities and is scheduled with its own delay only when it says so, so
		// a burst of additions arrives as one bulk.
		if (activitiesJob.shouldScheduled())
		{
			activitiesJob.schedule(UpdateChatActivitiesJob.getDelay());
		}
	}

	public void addActivityBulk(final String[] added)
	{
		// The set changes at once on the caller's thread, so hasActivity sees the new activities
		// before the UI catches up.
		activities.addAll(Arrays.asList(added));
		runInUi(new Runnable()
		{
			public void run()
			{
				// List extensions bound to an activity come with that activity.
				ArrayList<ListExtension> extensions = ImChatPlugin.getDefault().getListExtensions();
				if (extensions != null)
				{
					for (ListExtension extension : extensions)
					{
						// An extension comes with the activity only if it is enabled, bound to one
						// of the added activities, and not filtered out for this chat.
						if (extension.isEnabled() && extension.getActivity() != null && Arrays.asList(added).contains(extension.getActivity())
								&& !extension.isFiltered(ImChatWindowHandler.this))
						{
							addListExtension(extension);
						}
					}
				}
				// The toolbars are re-filled, so actions bound to the new activities appear.
				updateToolBars(added, true);
			}
		});
	}

	public void removeActivityBulk(final String[] removed)
	{
		activities.removeAll(Arrays.asList(removed));
		runInUi(new Runnable()
		{
			public void run()
			{
				ArrayList<ListExtension> extensions = ImChatPlugin.getDefault().getListExtensions();
				if (extensions != null)
				{
					for (ListExtension extension : extensions)
					{
						// Extensions bound to a removed activity are taken off the list whether
						// enabled or not.
						if (extension.getActivity() != null && Arrays.asList(removed).contains(extension.getActivity()))
						{
							disableListExtension(extension.getId());
						}
					}
				}
				updateToolBars(removed, false);
			}
		});
	}

	private void runInUi(Runnable runnable)
	{
		// On the display thread the runnable runs at once. Anywhere else it is posted, and it runs
		// later.
		if (Display.getCurrent() != null)
		{
			runnable.run();
		}
		else
		{
			Display.getDefault().asyncExec(runnable);
		}
	}

	/**
	 * Brings the chat action bars up to date: actions of activities the chat is not in are
	 * removed, the others are added, and every action checks its enablement again.
	 */
	public void updateToolBars(String[] changedActivities, boolean wantActivity)
	{
		if (isAbandoned() || actionBar == null)
		{
			return;
		}
		// Both bars are rebuilt from all descriptors each time, which is how actions of changed
		// activities come and go.
		fillToolBar(actionBar, ChatWindowAction.CHAT_ACTION);
		if (_nwayToolBar != null)
		{
			fillToolBar(_nwayToolBar, ChatWindowAction.NWAY_ACTION);
		}
		container.layout(true, true);
	}

	private void fillToolBar(SToolBarManager manager, int buttonType)
	{
		ArrayList<ImChatActionDescriptor> descriptors = ImChatPlugin.getDefault().getChatWindowActions();
		if (descriptors != null)
		{
			for (ImChatActionDescriptor descriptor : descriptors)
			{
				if (descriptor.getButtonType() == buttonType)
				{
					try
					{
						fillToolBarItem(manager, descriptor);
					}
					catch (RuntimeException e)
					{
						// One failing descriptor is logged and the others are still placed.
						logger.log(Level.FINE, e.getMessage(), e);
					}
				}
			}
		}
		// The toolbar is refreshed once, after every descriptor has been handled.
		manager.update(true);
	}

	/**
	 * Adds, keeps or removes the descriptor's action: it shows when the action is visible and the
	 * chat is in the action's activity.
	 */
	private void fillToolBarItem(SToolBarManager manager, ImChatActionDescriptor descriptor)
	{
		IContributionItem item = manager.find(descriptor.getId());
		// An action already on the bar is reused, so its state survives, and a new one is made
		// only when none is there.
		ChatWindowAction action = item instanceof SActionContributionItem && ((SActionContributionItem) item).getAction() instanceof ChatWindowAction
				? (ChatWindowAction) ((SActionContributionItem) item).getAction() : null;
		if (action == null)
		{
			action = descriptor.getAction();
			if (action == null)
			{
				return;
			}
			action.setChatWindowHandler(this);
			action.setSToolBarManager(manager);
		}
		// An action is shown when it is visible and either needs no activity or the chat has that
		// activity.
		boolean wanted = action.isVisible() && (descriptor.getActivity() == null || hasActivity(descriptor.getActivity()));
		if (!wanted)
		{
			// An unwanted action on the bar is removed and its item disposed. A fresh action that
			// was never added is disposed directly, since nothing else holds it.
			if (item != null)
			{
				manager.remove(item);
				item.dispose();
			}
			else
			{
				action.dispose();
			}
			return;
		}
		if (item == null)
		{
			// Newly wanted actions are appended, and then every shown action checks its
			// enablement.
			manager.add(new ChatActionContributionItem(action));
		}
		action.doEnablement();
	}

	/**
	 * Menu-only chat actions go to the gear menu under their menubar path.
	 */
	private void fillGearMenu()
	{
		// Send File asks for a file and embeds it in the send area; it goes with the text.
		Action sendFile = new Action(Messages.actions_send_file)
		{
			@Override
			public void run()
			{
				// Send File does nothing while no partner is active.
				if (getParticipants().length > 0)
				{
					new SendFileAction(ImChatWindowHandler.this);
				}
			}
		};
		sendFile.setId("com.ibm.collaboration.realtime.chatwindow.sendfile"); //$NON-NLS-1$
		gearMenu.appendToGroup("chw_addfile", sendFile); //$NON-NLS-1$
		ArrayList<ImChatActionDescriptor> descriptors = ImChatPlugin.getDefault().getChatWindowActions();
		if (descriptors == null)
		{
			return;
		}
		for (ImChatActionDescriptor descriptor : descriptors)
		{
			int type = descriptor.getButtonType();
			// Only menu-type actions with a menubar path go to the gear menu, and only if the menu
			// does not already hold their ID.
			if ((type == ChatWindowAction.MENU_ACTION || type == ChatWindowAction.CHAT_ACTION_OTHER) && descriptor.getMenubarPath() != null
					&& gearMenu.findUsingPath(descriptor.getMenubarPath(), descriptor.getId()) == null)
			{
				ChatWindowAction action = descriptor.getAction();
				if (action == null)
				{
					continue;
				}
				action.setChatWindowHandler(this);
				action.doEnablement();
				// An action that is invisible, or that the gear menu cannot place under its path,
				// is disposed, since nothing else holds it.
				if (!action.isVisible() || !gearMenu.appendToGroup(descriptor.getMenubarPath(), action))
				{
					action.dispose();
				}
			}
		}
		// The menu is refreshed once, after all actions are placed.
		getMenuManager().update(true);
	}

	/**
	 * Checks the enablement of the chat action with the given id again. Any text other than
	 * "enabled" becomes the action's tool tip.
	 */
	public void updateChatAction(String chatId, String tipMessage)
	{
		if (isAbandoned() || chatId == null || toolPallete == null)
		{
			return;
		}
		// Both bars are searched. The n-way bar is null outside multi-chats and is then skipped.
		for (SToolBarManager manager : new SToolBarManager[] { actionBar, _nwayToolBar })
		{
			IContributionItem item = manager != null ? manager.find(chatId) : null;
			if (item instanceof SActionContributionItem)
			{
				IAction action = ((SActionContributionItem) item).getAction();
				// The literal "enabled" only asks for a new enablement check. Any other non-null
				// text also replaces the tool tip.
				if (tipMessage != null && !"enabled".equals(tipMessage)) //$NON-NLS-1$
				{
					action.setToolTipText(tipMessage);
				}
				if (action instanceof ChatWindowAction)
				{
					((ChatWindowAction) action).doEnablement();
				}
				((SActionContributionItem) item).update(IAction.IMAGE);
				((SActionContributionItem) item).update(IAction.TOOL_TIP_TEXT);
			}
		}
		// The tool palette is updated for the same ID, so palette buttons follow too.
		toolPallete.updateContributionItem(chatId);
	}

	/**********************************************************************************************
	 * Areas and popups
	 *********************************************************************************************/

	public void enableChatArea(String areaId)
	{
		Composite area = chatAreas.get(areaId);
		// A disposed area counts as missing and is built again from its view.
		if (area == null || area.isDisposed())
		{
			Map<String, ImChatAreaView> views = ImChatPlugin.getDefault().getChatAreas();
			ImChatAreaView view = views != null ? views.get(areaId) : null;
			if (view == null || chatAreaComp == null)
			{
				return;
			}
			area = new Composite(chatAreaComp, SWT.NONE);
			area.setLayout(new FillLayout());
			area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			view.createControl(this, area);
			chatAreas.put(areaId, area);
		}
		// The area and the area container are both shown, since the container is excluded while it
		// holds no visible area.
		show(area, true);
		show(chatAreaComp, true);
	}

	public void disableChatArea(String areaId)
	{
		Composite area = chatAreas.get(areaId);
		if (area != null && !area.isDisposed())
		{
			show(area, false);
			boolean anyShown = false;
			for (Composite other : chatAreas.values())
			{
				anyShown |= !other.isDisposed() && other.getVisible();
			}
			// The container stays shown while any area is visible and is hidden when the last one
			// goes.
			show(chatAreaComp, anyShown);
		}
	}

	public void createPopupMessageArea(PopupAddOn addon)
	{
		if (addon == null || popupArea == null || popupArea.isDisposed())
		{
			return;
		}
		// A popup with the same name is closed first, so each add-on has at most one popup.
		closePopup(addon.getName());
		Composite popup = addon.createControl(this, popupArea);
		if (popup == null)
		{
			return;
		}
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The add-on's initial size is used as the popup's height hint.
		data.heightHint = addon.getInitialSize();
		popup.setLayoutData(data);
		popups.put(addon.getName(), popup);
		show(popupArea, true);
	}

	public void closePopup(String title)
	{
		Composite popup = popups.remove(title);
		if (popup != null && !popup.isDisposed())
		{
			popup.dispose();
		}
		// The popup area is hidden when its last popup is closed, and only laid out again when
		// others remain.
		if (popups.isEmpty())
		{
			show(popupArea, false);
		}
		else
		{
			popupArea.layout(true);
		}
	}

	public void setFocusedPopup(String title)
	{
		Composite popup = popups.get(title);
		if (popup != null && !popup.isDisposed())
		{
			show(popupArea, true);
			popup.setFocus();
		}
	}

	public boolean isPopupShowing(String title)
	{
		Composite popup = popups.get(title);
		// A popup counts as showing only while the popup area itself is visible.
		return popup != null && !popup.isDisposed() && popupArea.getVisible();
	}

	public boolean isPopupVisible()
	{
		return !popups.isEmpty() && popupArea != null && !popupArea.isDisposed() && popupArea.getVisible();
	}

	public void hidePopupMessageArea()
	{
		show(popupArea, false);
	}

	/**********************************************************************************************
	 * Status line
	 *********************************************************************************************/

	public void setStatusText(String status)
	{
		setStatusTextAndImage(status, null);
	}

	public void setStatusTextAndImage(String status, Image image)
	{
		if (statusLabel != null && !statusLabel.isDisposed())
		{
			statusLabel.setText(status != null ? status : ""); //$NON-NLS-1$
			statusLabel.setImage(image);
		}
	}

	/**
	 * Sending is off while the conversation cannot carry text.
	 */
	public void setDisabled(boolean disabled)
	{
		isDisabled = disabled;
		if (sendArea != null && !sendArea.isDisposed())
		{
			sendArea.setEditable(!disabled);
			_sendBtn.setEnabled(!disabled);
		}
	}

	/**
	 * Greys the send area out while the connection is down.
	 */
	public void setDimmed(boolean dimmed)
	{
		if (sendArea != null && !sendArea.isDisposed())
		{
			sendArea.setEnabled(!dimmed);
		}
	}

	public void handleConnectionClosed()
	{
		setStatusTextAndImage(null, null);
		typingSent = false;
		ImChatWindowPartner partner = getFirstPartnerInternal();
		// The line is added only for a real remote partner. A chat with only the local user gets
		// none.
		if (partner != null && partner != _localPartner)
		{
			// The partner's typing flag is cleared, since no stop notice can arrive after the
			// connection is gone.
			partner.typing = false;
			appendSystemMessage(NLS.bind(Messages.noPartnerConn, partner.getName()));
		}
	}

	/**********************************************************************************************
	 * Attention
	 *********************************************************************************************/

	/**
	 * Tells the user about something new in a window that is not in front.
	 */
	public void doNotifyWindow(boolean playSound)
	{
		Shell shell = getShell();
		// A window already in front is not disturbed: no focus, flash, tray icon or sound.
		if (shell == null || shell.isDisposed() || isInFront())
		{
			return;
		}
		// The preferences apply independently, so a window may be brought forward, flashed and get
		// a tray icon all at once.
		if (ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_BRING_TO_FRONT))
		{
			forceFocus();
		}
		if (ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_FLASH_WINDOW))
		{
			flashWindowOnly();
		}
		if (ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_TRAY_ICON))
		{
			showTrayIcon(true);
		}
		if (playSound)
		{
			ImChatWindowPartner partner = getFirstPartnerInternal();
			playReceiveSound(partner != null ? partner.getContactId() : null);
		}
	}

	private boolean isInFront()
	{
		Shell shell = getShell();
		// In front means the active shell, with this chat's container visible (its tab selected),
		// and not minimized.
		return shell.getDisplay().getActiveShell() == shell && container.isVisible() && !shell.getMinimized();
	}

	/**
	 * Flashes the window without taking the focus.
	 */
	public void flashWindowOnly()
	{
		if (!isAbandoned() && !isInFront())
		{
			// The blinking flag lets stopAttention remove the window from the blink job later.
			blinking = true;
			controller().getBlinkWindowJob().addWindow(this);
		}
	}

	public void forceFocus()
	{
		Shell shell = getShell();
		if (shell == null || shell.isDisposed())
		{
			return;
		}
		shell.setMinimized(false);
		shell.setVisible(true);
		shell.forceActive();
		// The focus ends up in the send area, so the user can answer at once.
		sendArea.setFocus();
	}

	/**
	 * One step of the blink job: the window title is marked and unmarked in turn.
	 */
	public void blinkWindow(boolean notifying)
	{
		Shell shell = getShell();
		if (shell == null || shell.isDisposed())
		{
			return;
		}
		String text = shell.getText();
		// A title set meanwhile (another tab selected) is the one that blinks from now on.
		if (blinkTitle == null || !text.equals(blinkTitle) && !text.equals("* " + blinkTitle)) //$NON-NLS-1$
		{
			blinkTitle = text;
		}
		// For example, with title "Chat" the steps alternate "* Chat" and "Chat". If the title
		// becomes "Other" meanwhile, blinking continues from "Other".
		shell.setText(notifying ? "* " + blinkTitle : blinkTitle); //$NON-NLS-1$
	}

	public void stopBlinkWindow()
	{
		Shell shell = getShell();
		// The mark is removed only if it is still showing. A title set meanwhile is left as it is.
		if (blinkTitle != null && shell != null && !shell.isDisposed() && shell.getText().equals("* " + blinkTitle)) //$NON-NLS-1$
		{
			shell.setText(blinkTitle);
		}
		blinkTitle = null;
	}

	public void showTrayIcon(boolean show)
	{
		// Hiding is skipped when no icon was shown. Showing always goes to the controller, even
		// when an icon is already up.
		if (!show && !trayIconShown)
		{
			return;
		}
		trayIconShown = show;
		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("conversationID", conversationID); //$NON-NLS-1$
		controller().showTrayIcon(show, conversationID, context);
	}

	public void playReceiveSound(String userUid)
	{
		// No sound when alerts are off globally, when the preference is off, or when the text came
		// from the local user.
		if (!ImChatEventHandler.isBPlayAlertSound() || !ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_PLAY_SOUND)
				|| (_localPartner != null && userUid != null && userUid.equalsIgnoreCase(_localPartner.getContactId())))
		{
			return;
		}
		String sound = ImChatPlugin.getDefault().getPref(ChatWindowPreferences.PREF_SOUND_FILE);
		// An empty sound preference means no sound.
		if (sound == null || sound.length() == 0)
		{
			return;
		}
		try
		{
			// The clip is registered again on every play, so a changed sound file takes effect
			// with the next message.
			controller().getAudioManager().removeAudioClip(ImChatController.audio_MessageReceivedKey);
			controller().getAudioManager().addAudioClip(ImChatController.audio_MessageReceivedKey, sound);
			controller().getAudioManager().playSound(ImChatController.audio_MessageReceivedKey);
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, e.getMessage(), e);
		}
	}

	private void stopAttention()
	{
		// The window is removed from the blink job only if it was added. The tray icon is hidden
		// either way.
		if (blinking)
		{
			blinking = false;
			controller().getBlinkWindowJob().removeWindow(this);
		}
		showTrayIcon(false);
	}

	/**
	 * The runnable runs once, the next time this conversation comes to the front.
	 */
	public void queueActivationListener(Runnable listener)
	{
		synchronized (activationListeners)
		{
			activationListeners.add(listener);
		}
	}

	private void activated()
	{
		stopAttention();
		Runnable[] listeners;
		// The listeners are copied and the list cleared under the lock, then run outside it. A
		// listener may queue another one for the next activation without a deadlock or a
		// concurrent modification.
		synchronized (activationListeners)
		{
			listeners = activationListeners.toArray(new Runnable[activationListeners.size()]);
			activationListeners.clear();
		}
		for (Runnable listener : listeners)
		{
			listener.run();
		}
	}

	/**********************************************************************************************
	 * Offline chat
	 *********************************************************************************************/

	/**
	 * The partner can no longer be reached by chat: the text goes to the offline message service
	 * from now on.
	 */
	public void switchToOfflineChat(Person person)
	{
		if (person == null)
		{
			return;
		}
		// Sending is disabled until the user acts on the offline alert. Later text goes through
		// the offline service.
		setOfflineChat(true);
		setDisabled(true);
		// A person who is not offline yet cannot be reached gets the do-not-disturb wording.
		showOfflineChatAlert(person, !PeopleUtil.isStatusOffline(person));
		MessageEvent open = new MessageEvent(MessageEventConstants.OfflineImOpen);
		open.setProperty("partnerUID", person.getId()); //$NON-NLS-1$
		open.setProperty("partnerID", person.getContactId()); //$NON-NLS-1$
		open.setProperty("communityID", person.getCommunityId()); //$NON-NLS-1$
		open.setProperty("conversationID", conversationID); //$NON-NLS-1$
		MessageProcessor.getInstance().postMessageEvent(open);
	}

	public void switchToNormalChat()
	{
		setOfflineChat(false);
		setImageTransferEnabled(true);
		if (transcriptArea != null)
		{
			transcriptArea.hideChatAlertArea();
		}
		updateToolBars(null, false);
	}

	/**
	 * Tells the user that the text goes to the offline message service, because the partner is
	 * offline or, when online, in do-not-disturb.
	 */
	public void showOfflineChatAlert(Person person, boolean online)
	{
		if (person == null || transcriptArea == null)
		{
			return;
		}
		// The person's display name fills the placeholder of whichever message is chosen.
		String text = NLS.bind(online ? Messages.offlineMsgAlertInfo_dnd_noemail : Messages.offlineMsgAlertInfo_offline_noemail, person.getDisplayName());
		transcriptArea.showChatAlertArea(null, person.getDisplayName(), text, true, true);
	}

	/**
	 * Offline text cannot be sent to a person the offline message service does not take it for.
	 */
	public void checkPrivacySetting(Person person)
	{
		// The user is warned and sending is disabled, but the conversation stays open.
		if (person != null && !PeoplePlugin.getDefault().canOfflineChatWith(person))
		{
			setDisabled(true);
			MessageDialog.openWarning(getShell(), Messages.offlineMsgPrivacyViolationTitle,
					NLS.bind(Messages.offlineMsgPrivacyViolationContent_noemail, person.getDisplayName()));
		}
	}

	/**********************************************************************************************
	 * Incoming events
	 *********************************************************************************************/

	/**
	 * The controller passes every chat event of this conversation here once the window exists.
	 */
	public void handleMessageEvent(MessageEvent m)
	{
		if (isAbandoned())
		{
			return;
		}
		// An opened connection, one-to-one or n-way, releases what waited for it: the prelogue,
		// the prologue and the chat attributes.
		if (m.matches(MessageEventConstants.ImTextConnectionOpenSuccess) || m.matches(MessageEventConstants.ManyToManyCreateSuccess))
		{
			// The controller sends the prelogue. It is not shown here.
			if (prelogueText != null)
			{
				controller().sendPrelogueText(this);
			}
			// The prologue is shown at most once: it is cleared whether shown or hidden.
			if (prologueText != null)
			{
				if (!hidePrologueText)
				{
					appendSystemMessage(prologueText);
				}
				prologueText = null;
			}
			if (resendChatAttributes)
			{
				resendChatAttributes = false;
				if (!_allowSaveChat)
				{
					// Sends the same one-byte command that handleDataMessage matches to stop
					// saving, so the partner learns of it again after a reconnect.
					sendDataMessage("command", new byte[] { (byte) 0x86 }, null); //$NON-NLS-1$
				}
			}
		}
		else if (m.matches(MessageEventConstants.ImTextReceived) || m.matches(MessageEventConstants.ManyToManyTextReceived)
				|| m.matches(MessageEventConstants.ImOfflineTextReceived))
		{
			// Data messages carry commands and never reach the transcript.
			if ("data".equals(m.getProperty("msgType"))) //$NON-NLS-1$ //$NON-NLS-2$
			{
				handleDataMessage(m);
			}
			else
			{
				handleTextReceived(m);
			}
		}
		else if (m.matches(MessageEventConstants.ManyToManyTranscriptReceived))
		{
			Object text = m.getProperty("text"); //$NON-NLS-1$
			// Transcript text is parsed only when one was asked for, and only once per request.
			if (requestedTranscript && text instanceof String)
			{
				requestedTranscript = false;
				new FreeJamTranscriptParser(this, (String) text).parse();
			}
		}
	}

	private void handleTextReceived(MessageEvent m)
	{
		Object text = m.getProperty("text"); //$NON-NLS-1$
		String partnerID = (String) m.getProperty("partnerID"); //$NON-NLS-1$
		if (text == null)
		{
			return;
		}
		// The local echo of n-way text comes with its sent event.
		if (multiChat && _localPartner != null && partnerID != null && partnerID.equalsIgnoreCase(_localPartner.getContactId()))
		{
			return;
		}
		// A sender not yet known is resolved through the people service and added as a joined
		// partner, so the message shows under a name.
		ImChatWindowPartner partner = getPartnerInternal(partnerID);
		if (partner == null && partnerID != null)
		{
			Person person = PeopleUtil.getPerson(partnerID, _connectionUID);
			if (person != null)
			{
				partner = new ImChatWindowPartner(person, (String) m.getProperty("partnerLoginID")); //$NON-NLS-1$
				partner.setJoinState(ImChatWindowPartner.JOINED);
				addPartner(partner);
			}
		}
		String name = partner != null ? partner.getName() : (String) m.getProperty("partnerAlias"); //$NON-NLS-1$
		Long time = (Long) m.getProperty("timestampms"); //$NON-NLS-1$
		Object isRichText = m.getProperty("isRichText"); //$NON-NLS-1$
		// Without a Boolean flag the message is rendered as rich text exactly when this chat has
		// rich text on.
		boolean rich = isRichText instanceof Boolean ? (Boolean) isRichText : richTextEnabled;
		// An event without timestampms is stamped with the time it is handled.
		appendText(partner, name, text, false, time != null ? new Date(time) : new Date(), false, rich, false, -1, false, null, -1L);

		// Text arriving ends that partner's typing, and the list entry is redrawn without the
		// indicator.
		if (partner != null && partner.typing)
		{
			partner.typing = false;
			updatePartnerList(partner, null);
		}
		// In a one-to-one chat the status line, such as a typing notice, is cleared. N-way status
		// is left alone.
		if (!multiChat)
		{
			setStatusTextAndImage(null, null);
		}
		latestSender = name;
		// With the transcript hidden, the toggle action is marked so the user sees that text has
		// come in.
		if (hideChatArea)
		{
			IContributionItem item = actionBar.find(ToggleTranscriptArea.ID);
			if (item instanceof SActionContributionItem && ((SActionContributionItem) item).getAction() instanceof ToggleTranscriptArea)
			{
				((ToggleTranscriptArea) ((SActionContributionItem) item).getAction()).setIncoming(true);
			}
		}
		// Only an explicit Boolean.FALSE suppresses the notice. A missing property still notifies.
		if (!Boolean.FALSE.equals(m.getProperty("_notifyUser"))) //$NON-NLS-1$
		{
			doNotifyWindow(true);
		}
	}

	/**
	 * Data messages carry commands, not text: a new n-way topic, or the partner's wish that the
	 * chat is not saved.
	 */
	private void handleDataMessage(MessageEvent m)
	{
		String subtype = (String) m.getProperty("msgSubtype"); //$NON-NLS-1$
		byte[] bytes = (byte[]) m.getProperty("bytes"); //$NON-NLS-1$
		if (bytes == null)
		{
			return;
		}
		if ("topic".equals(subtype)) //$NON-NLS-1$
		{
			// The topic is decoded as UTF-8 and becomes the chat's display name, its title and the
			// card text.
			String topic = new String(bytes, StandardCharsets.UTF_8);
			chatDisplayName = topic;
			setTitle(topic);
			updateBizCard();
		}
		else if ("command".equals(subtype) && bytes.length == 1 && bytes[0] == (byte) 0x86) //$NON-NLS-1$
		{
			// The command matches only when it is exactly one byte of that value. The chat is then
			// no longer saved, and the transcript stops logging.
			_allowSaveChat = false;
			transcriptArea.setLogging(false);
		}
	}

	/**
	 * The local echo of text this window sent.
	 */
	public void handleTextSent(MessageEvent m)
	{
		// The text is taken in this order: richText (rich), then plainText (not rich), then text
		// with its own isRichText flag.
		Object text = m.getProperty("richText"); //$NON-NLS-1$
		boolean rich = text != null;
		if (text == null)
		{
			text = m.getProperty("plainText"); //$NON-NLS-1$
		}
		if (text == null)
		{
			text = m.getProperty("text"); //$NON-NLS-1$
			Object isRichText = m.getProperty("isRichText"); //$NON-NLS-1$
			rich = isRichText instanceof Boolean ? (Boolean) isRichText : richTextEnabled;
		}
		if (text == null || _localPartner == null)
		{
			return;
		}
		String signature = null;
		long sequenceNo = -1L;
		Receipt receipt = (Receipt) m.getProperty("receipt"); //$NON-NLS-1$
		if (receipt != null)
		{
			signature = receipt.getSignature();
			// A receipt without a sequence number counts as -1, the same as no receipt.
			sequenceNo = receipt.getSequenceNumber() != null ? receipt.getSequenceNumber() : -1L;
		}
		Long time = (Long) m.getProperty("timestampms"); //$NON-NLS-1$
		// Sent text is always shown under the local partner's name and marked as local content.
		appendText(_localPartner, _localPartner.getName(), text, true, time != null ? new Date(time) : new Date(), false, rich, true, -1, false,
				signature, sequenceNo);
	}

	/**********************************************************************************************
	 * Sending
	 *********************************************************************************************/

	private void sendFromSendArea()
	{
		if (isDisabled || sendArea == null || sendArea.isDisposed())
		{
			return;
		}
		boolean hasEmbeddables = sendArea.hasEmbeddableObjects();
		// Whitespace alone with no embedded objects sends nothing, and the area keeps its text.
		if (sendArea.getText().trim().length() == 0 && !hasEmbeddables)
		{
			return;
		}
		// The mixed content is read before anything is cleared, since clearing changes it.
		Object[] mixed = sendArea.getMixedContent();
		if (!sendArea.hasInlineContent() && sendArea.getPlainText().trim().length() == 0)
		{
			// Files embedded alone go through the send file service, with no text of their own.
		}
		else if (offlineChat)
		{
			// Offline text uses the same content for both arguments, so it is sent formatted
			// exactly when rich text is on.
			sendText(sendArea.getUmnixedForOfflineMsg(), sendArea.getUmnixedForOfflineMsg());
		}
		else if (!richTextEnabled)
		{
			// Without rich text only the plain text is sent, and formatting is dropped.
			sendText(sendArea.getPlainText(), null);
		}
		else if (mixed.length == 1 && mixed[0] instanceof String)
		{
			// Content that is a single string is sent as the formatted text, with the plain text
			// as fallback.
			sendText(sendArea.getPlainText(), (String) mixed[0]);
		}
		else
		{
			// Text mixed with inline objects goes out as one rich list.
			sendContent(new ArrayList<Object>(Arrays.asList(mixed)), true);
		}
		// Embedded files are sent and cleared after the text.
		if (hasEmbeddables)
		{
			sendArea.clearEmbeddableObjects(true, false);
		}
		sendArea.setText(""); //$NON-NLS-1$
		// Clearing the area ends the typing state at once, without waiting for the idle job.
		setTyping(false);
		sendArea.setFocus();
	}

	/**
	 * Sends the text; the formatted content goes when there is one and the chat takes rich text.
	 */
	public void sendText(String message, String formattedMessageContent)
	{
		// For example, formatted content with rich text off sends the plain message, and a null
		// format always does.
		boolean rich = formattedMessageContent != null && richTextEnabled;
		sendContent(rich ? formattedMessageContent : message, rich);
	}

	/**
	 * Posts the text the same way the controller posts the prelogue: n-way text to the place,
	 * other text to the partner, and offline text to the offline message service.
	 */
	private void sendContent(Object content, boolean rich)
	{
		if (content == null)
		{
			return;
		}
		MessageEvent m;
		// Offline wins over n-way, and n-way over one-to-one.
		if (offlineChat)
		{
			m = new MessageEvent(MessageEventConstants.ImOfflineTextSend);
			m.setProperty("communityID", _connectionUID); //$NON-NLS-1$
		}
		else if (multiChat)
		{
			m = new MessageEvent(MessageEventConstants.ManyToManyTextSend);
			if (placeID != null)
			{
				m.setProperty("placeID", placeID); //$NON-NLS-1$
			}
		}
		else
		{
			m = new MessageEvent(MessageEventConstants.ImTextSend);
		}
		// The first partner is named even in n-way sends, when that partner has a person.
		ImChatWindowPartner partner = getFirstPartnerInternal();
		m.setProperty("connectionUID", _connectionUID); //$NON-NLS-1$
		m.setProperty("conversationID", conversationID); //$NON-NLS-1$
		if (partner != null && partner.getPerson() != null)
		{
			m.setProperty("partnerUID", partner.getPerson().getId()); //$NON-NLS-1$
			m.setProperty("partnerID", partner.getContactId()); //$NON-NLS-1$
		}
		m.setProperty("text", content); //$NON-NLS-1$
		// isRichText is set on every send, so receivers can tell formatted content from plain
		// text.
		m.setProperty("isRichText", rich); //$NON-NLS-1$
		MessageProcessor.getInstance().postMessageEvent(m);
	}

	private void sendDataMessage(String subtype, byte[] bytes, String partnerID)
	{
		MessageEvent m = new MessageEvent(multiChat ? MessageEventConstants.ManyToManyTextSend : MessageEventConstants.ImTextSend);
		m.setProperty("connectionUID", _connectionUID); //$NON-NLS-1$
		m.setProperty("conversationID", conversationID); //$NON-NLS-1$
		if (placeID != null)
		{
			m.setProperty("placeID", placeID); //$NON-NLS-1$
		}
		ImChatWindowPartner partner = getFirstPartnerInternal();
		// An explicit partner ID wins over the first partner, as when asking one n-way participant
		// for the transcript.
		if (partnerID != null)
		{
			m.setProperty("partnerID", partnerID); //$NON-NLS-1$
		}
		else if (partner != null)
		{
			m.setProperty("partnerID", partner.getContactId()); //$NON-NLS-1$
		}
		m.setProperty("msgType", "data"); //$NON-NLS-1$ //$NON-NLS-2$
		m.setProperty("msgSubtype", subtype); //$NON-NLS-1$
		m.setProperty("bytes", bytes); //$NON-NLS-1$
		MessageProcessor.getInstance().postMessageEvent(m);
	}

	/**
	 * Asks a participant of an n-way chat, normally its initiator, for the transcript so far.
	 */
	public void sendTranscriptMsgToNwayParticipant(DataMessage[] messages, String partnerID)
	{
		for (DataMessage message : messages)
		{
			sendDataMessage(message.msgSubtype, message.bytes, partnerID);
		}
	}

	/**
	 * Tells the partner when the user starts typing, and when the user stops.
	 */
	private void typed()
	{
		if (offlineChat || !chatActive || isDisabled)
		{
			return;
		}
		// An emptied send area counts as not typing, so deleting everything sends the stop at
		// once.
		boolean hasText = sendArea.getCharCount() > 0;
		setTyping(hasText);
		if (hasText)
		{
			if (typingStopJob == null)
			{
				typingStopJob = new UIJob("typingStopped") //$NON-NLS-1$
				{
					public IStatus runInUIThread(IProgressMonitor monitor)
					{
						setTyping(false);
						return Status.OK_STATUS;
					}
				};
				typingStopJob.setSystem(true);
			}
			// Each keystroke restarts the idle timer. For example, keys at 0 s and 3 s send the
			// stop at 8 s.
			typingStopJob.cancel();
			typingStopJob.schedule(TYPING_IDLE);
		}
	}

	private void setTyping(boolean typing)
	{
		// A change is sent only when it differs from the last one sent, and typing is never
		// reported for an inactive chat. Stopping always may be.
		if (typing != typingSent && (!typing || chatActive))
		{
			typingSent = typing;
			controller().sendTypingStatus(_connectionUID, conversationID, typing);
		}
	}

	/**********************************************************************************************
	 * Send area content
	 *********************************************************************************************/

	public void appendText(String text)
	{
		appendText(text, false, false);
	}

	/**
	 * Appends text to what the user is typing; rich text comes in without its markup.
	 */
	public void appendText(String text, boolean hasRichText, boolean switchItalicStyle)
	{
		if (text == null || sendArea == null || sendArea.isDisposed())
		{
			return;
		}
		if (switchItalicStyle)
		{
			// The italic style is flipped before appending, so the text comes in with the opposite
			// style.
			sendArea.setItalic(!sendArea.isCurrentItalic());
		}
		sendArea.append(hasRichText ? AbstractHTMLJob.deHTMLize(text) : text);
		// The caret goes to the end, so the user continues after the appended text.
		sendArea.setCaretOffset(sendArea.getCharCount());
	}

	public void replaceText(String text, boolean hasRichText)
	{
		if (text == null || sendArea == null || sendArea.isDisposed())
		{
			return;
		}
		sendArea.setText(hasRichText ? AbstractHTMLJob.deHTMLize(text) : text);
		sendArea.setCaretOffset(sendArea.getCharCount());
	}

	public void embedObject(Embeddable embeddable)
	{
		if (embeddable == null || sendArea == null || sendArea.isDisposed())
		{
			return;
		}
		// Chat-window extensions are told their handler before they are embedded.
		if (embeddable instanceof ChatWindowExtension)
		{
			((ChatWindowExtension) embeddable).setChatWindowHandler(this);
		}
		sendArea.addEmbeddableObject(embeddable);
		sendArea.setFocus();
	}

	/**
	 * With sendAll the embedded files go out before the send area is emptied.
	 */
	public void clearEmbeddedObjects(boolean sendAll)
	{
		if (sendArea != null && !sendArea.isDisposed())
		{
			sendArea.clearEmbeddableObjects(sendAll, false);
		}
	}

	/**********************************************************************************************
	 * Invitations
	 *********************************************************************************************/

	/**
	 * Asks the user whom to invite, with the invitation's topic and message, and invites them.
	 */
	public void handleInviteOthers()
	{
		InviteOthersDialog dialog = new InviteOthersDialog(getShell(), this, defaultTopic());
		if (dialog.open() == Window.OK)
		{
			inviteOthers(dialog.getInvitees(), dialog.getTopic(), dialog.getMessage());
		}
	}

	/**
	 * Invites the persons, as dropped on the participant list, with the chat's topic.
	 */
	public void handleInviteOthers(Person[] persons)
	{
		inviteOthers(persons, defaultTopic(), Messages.InviteOthersDialog_7);
	}

	/**
	 * An n-way chat keeps its title; a one-to-one chat becomes the local user's chat with others.
	 */
	private String defaultTopic()
	{
		String localName = _localPartner != null ? _localPartner.getName() : _displayName;
		// Only an n-way chat with a display name keeps it. Otherwise the topic names the local
		// user.
		return multiChat && chatDisplayName != null ? chatDisplayName : NLS.bind(Messages.InviteDialog_chat_with_existing, localName);
	}

	/**
	 * An n-way chat invites the persons into its place; a one-to-one chat starts a new n-way chat
	 * with its partner and them.
	 */
	private void inviteOthers(Person[] persons, String topic, String text)
	{
		if (persons == null || persons.length == 0)
		{
			return;
		}
		// A blank topic falls back to the default, the same as when none is given.
		if (topic == null || topic.trim().length() == 0)
		{
			topic = defaultTopic();
		}
		ArrayList<String> ids = new ArrayList<String>();
		for (Person person : persons)
		{
			// Invitees are de-duplicated by contact ID, and null persons are skipped.
			if (person != null && !ids.contains(person.getContactId()))
			{
				ids.add(person.getContactId());
			}
		}
		// An existing n-way chat invites into its own place and stops there. No new chat is made.
		if (multiChat)
		{
			MessageEvent invite = new MessageEvent(MessageEventConstants.ManyToManyInviteOthers);
			invite.setProperty("connectionUID", _connectionUID); //$NON-NLS-1$
			invite.setProperty("conversationID", conversationID); //$NON-NLS-1$
			invite.setProperty("placeID", placeID); //$NON-NLS-1$
			invite.setProperty("inviteList", ids.toArray(new String[ids.size()])); //$NON-NLS-1$
			invite.setProperty("inviteTopic", topic); //$NON-NLS-1$
			invite.setProperty("inviteText", text != null ? text : ""); //$NON-NLS-1$ //$NON-NLS-2$
			MessageProcessor.getInstance().postMessageEvent(invite);
			return;
		}
		// Current partners are put at the front. For example, a chat with A inviting B and C gives
		// [A, B, C].
		for (ImChatWindowPartner partner : getRemotePartners())
		{
			if (!ids.contains(partner.getContactId()))
			{
				ids.add(0, partner.getContactId());
			}
		}
		// One new ID serves as both the conversation and the place of the new chat.
		String placeId = MessageProcessor.generateUniqueID();
		ManyToManyCreateMessage message = new ManyToManyCreateMessage();
		message.setCommunityId(_connectionUID);
		message.setConversationId(placeId);
		message.setPlaceId(placeId);
		message.setLocalContactId(_localPartner != null ? _localPartner.getContactId() : null);
		message.setProperty("invitees", ids.toArray(new String[ids.size()])); //$NON-NLS-1$
		message.setProperty("initiator", _localPartner != null ? _localPartner.getContactId() : null); //$NON-NLS-1$
		message.setProperty("displayName", topic); //$NON-NLS-1$
		message.setProperty("inviteTopic", topic); //$NON-NLS-1$
		message.setProperty("inviteText", text != null ? text : ""); //$NON-NLS-1$ //$NON-NLS-2$
		message.post();
	}

	/**********************************************************************************************
	 * Transcript
	 *********************************************************************************************/

	/**
	 * A system line: join and leave notes, connection warnings, announcements.
	 */
	public void appendSystemMessage(String statusText)
	{
		appendSystemMessage(statusText, false, new Date(), null);
	}

	/**
	 * With isHtml the text keeps its markup, such as the retry link.
	 */
	public void appendSystemMessage(String statusText, boolean isHtml)
	{
		appendSystemMessage(statusText, isHtml, new Date(), null);
	}

	/**
	 * The style class, when given, wraps the text, as "system_msg_userjoin" does.
	 */
	public void appendSystemMessage(String statusText, boolean isHtml, Date when, String styleClass)
	{
		if (statusText == null)
		{
			return;
		}
		// Plain system text is escaped, so markup in names shows literally. HTML text is kept as
		// it is.
		String text = isHtml ? statusText : escapeText(statusText);
		if (styleClass != null)
		{
			text = "<span class=\"" + styleClass + "\">" + text + "</span>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// A system line has no sender, so it never continues a sender's block and resets the
		// continuation for the next message.
		appendText(null, "", text, false, when, true, true, false, -1, false, null, -1L); //$NON-NLS-1$
	}

	/**
	 * A message of the given partner, as the controller sends the prelogue.
	 */
	public void appendText(ImChatWindowPartner partner, Object message, boolean isUser, boolean isRichText, Date when, String signature, long sequenceNo)
	{
		// This form never makes a system line, and its local-content flag follows isUser.
		appendText(partner, partner != null ? partner.getName() : "", message, isUser, when, false, isRichText, isUser, -1, false, signature, sequenceNo); //$NON-NLS-1$
	}

	/**
	 * Renders one message through the HTML job of the chat style and adds it to the transcript, in
	 * the order the messages came in.
	 *
	 * @param partner the sender, or null
	 * @param name the name shown for the sender
	 * @param message the text, or a list of strings and data messages
	 * @param isUser true for the local user's own text
	 * @param when when the text was written, now when null
	 * @param isSystem true for a system line
	 * @param isRichText true when the text is HTML; plain text is escaped
	 * @param isLocalMixedContent true for content built by this send area
	 * @param colorIndex the sender colour of the style, -1 for none
	 * @param isGrayBackground true to set the message apart, as history is
	 * @param signature the persistent chat signature, or null
	 * @param sequenceNo the persistent chat sequence number, or -1
	 */
	public void appendText(ImChatWindowPartner partner, String name, Object message, boolean isUser, Date when, boolean isSystem, boolean isRichText,
			boolean isLocalMixedContent, int colorIndex, boolean isGrayBackground, String signature, long sequenceNo)
	{
		if (message == null || transcriptArea == null)
		{
			return;
		}
		Date date = when != null ? when : new Date();
		// System lines have no sender key, so they break any run of messages from one sender.
		String senderKey = isSystem ? null : (partner != null ? partner.getContactId() : name);
		// For example, two messages in a row from contact a@x (compared without case) render the
		// second as a continuation.
		boolean continued = senderKey != null && senderKey.equalsIgnoreCase(lastSenderKey);
		lastSenderKey = senderKey;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Day key year*1000 + day of year. Day of year never exceeds 366, so two different days
		// never share a key.
		int day = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
		boolean newDay = day != lastMessageDay;
		lastMessageDay = day;
		String displayName = name != null ? name : ""; //$NON-NLS-1$

		final AbstractHTMLJob job = HTMLJobFactory.createDefaultFactory().create(displayName, displayName, message, isUser, date,
				ImChatPlugin.getDefault().getDateFormatFromPrefs(false, true), isSystem, continued, !isSystem, !isSystem && !isRichText, false,
				isLocalMixedContent);
		job.setSystem(true);
		job.setMurexrule(renderRule);
		job.setPerson(isSystem || partner == null ? null : partner.getPerson());
		job.setIsMe(isUser);
		job.setIsMultiChat(multiChat);
		job.setColorIndex(colorIndex);
		job.setGrayBackground(isGrayBackground);
		job.setIsFirstMessage(firstMessage);
		job.setTranscriptDir(getImageDirPath());
		job.setCommunityId(_connectionUID);
		if (signature != null)
		{
			job.setSignature(signature);
		}
		if (sequenceNo >= 0)
		{
			job.setPersistentSequenceNoForMessage(sequenceNo);
		}
		if (HTMLJobFactory.JobType.CLASSIC == HTMLJobFactory.getDefaultJobType())
		{
			job.setPrintDatestamp(newDay);
			// Measuring the name needs a GC on the shell, which only the display thread can
			// create. Off it, the name is left unshortened.
			if (Display.getCurrent() != null)
			{
				job.setShortenedName(shortenNameIfNoWrap(displayName));
			}
		}
		// Cleared when the job is built, not when it finishes, so only the first job appended gets
		// the flag.
		firstMessage = false;
		job.addJobChangeListener(new JobChangeAdapter()
		{
			@Override
			public void done(IJobChangeEvent event)
			{
				try
				{
					shown(event, job);
				}
				finally
				{
					// Scheduled outside the lock: schedule() waits for job listeners, which wait for it.
					Job next;
					synchronized (renderQueue)
					{
						// The finished job leaves the queue and the next one is read under the
						// lock, then scheduled outside it.
						renderQueue.remove(job);
						next = renderQueue.peek();
					}
					// The next job is scheduled even when this render failed, so one bad message
					// cannot stall the queue.
					if (next != null)
					{
						next.schedule();
					}
				}
			}
		});
		boolean first;
		// The job is queued before scheduling. Only the job that finds the queue empty starts
		// itself, and every other one waits for its predecessor's done.
		synchronized (renderQueue)
		{
			renderQueue.add(job);
			first = renderQueue.size() == 1;
		}
		if (first)
		{
			job.schedule();
		}
	}

	private void shown(IJobChangeEvent event, final AbstractHTMLJob job)
	{
		// Failed or empty renders add nothing to the transcript.
		if (!event.getResult().isOK() || job.getText() == null)
		{
			return;
		}
		// The page and the transcript list are changed on the display thread, in the order the
		// jobs finished.
		Display.getDefault().asyncExec(new Runnable()
		{
			public void run()
			{
				if (isAbandoned())
				{
					return;
				}
				if (job.getTranscriptObject() != null)
				{
					transcript.add(job.getTranscriptObject());
				}
				// The annotated text is used if the job has one, otherwise the plain render.
				String annotated = job.getTextAnnotated() != null ? job.getTextAnnotated() : job.getText();
				if (job.getTranscriptMessage() != null)
				{
					transcriptArea.appendText(job.getText(), annotated, job.getTranscriptMessage(), false);
				}
				else
				{
					transcriptArea.appendText(job.getText(), annotated, false);
				}
			}
		});
	}

	/**
	 * The rendered messages of this session, each as [when, name, text, isUser].
	 */
	public List<Object[]> getTranscript()
	{
		return transcript;
	}

	public IChatTranscript getChatTranscript(boolean isAll)
	{
		return transcriptArea != null ? transcriptArea.getTranscript() : null;
	}

	public String getChatTranscriptContents(boolean isAll)
	{
		if (transcriptArea == null)
		{
			return ""; //$NON-NLS-1$
		}
		return isAll ? transcriptArea.getContentsIncludingHistory() : transcriptArea.getContents();
	}

	public boolean isChatTranscriptEmpty(boolean includeTimestamps, boolean isAll)
	{
		return transcriptArea == null || transcriptArea.isContentsEmpty();
	}

	/**
	 * The folder images of the transcript are written to, ending with a separator.
	 */
	public String getImageDirPath()
	{
		IChatTranscript chatTranscript = transcriptArea != null ? transcriptArea.getTranscript() : null;
		// Images go beside the transcript's contents file. Without one they go to the system temp
		// folder.
		File dir = chatTranscript != null && chatTranscript.getContentsFile() != null ? chatTranscript.getContentsFile().getParentFile() : null;
		String path = dir != null ? dir.getPath() : System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
		// A separator is added only when missing. For example, /x/y becomes /x/y/, and /x/y/ stays
		// as it is.
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	/**
	 * Cuts the name to the sender column of the classic style, unless names wrap.
	 */
	public String shortenNameIfNoWrap(String name)
	{
		Shell shell = getShell();
		// With wrapped lines, off the display thread, or without a shell, the name is returned in
		// full.
		if (name == null || ImChatPlugin.getWrapLine() || shell == null || shell.isDisposed())
		{
			return name;
		}
		GC gc = new GC(shell);
		try
		{
			if (gc.textExtent(name).x <= NAME_WIDTH)
			{
				return name;
			}
			String shortened = name;
			// One character is removed at a time until the name plus "..." fits, but at least one
			// character is kept, so a very wide first character may still overflow.
			while (shortened.length() > 1 && gc.textExtent(shortened + "...").x > NAME_WIDTH) //$NON-NLS-1$
			{
				shortened = shortened.substring(0, shortened.length() - 1);
			}
			return shortened + "..."; //$NON-NLS-1$
		}
		finally
		{
			gc.dispose();
		}
	}

	/**
	 * Some css rules, appended to the given css, give every sender name the colour of the first.
	 */
	public String appendCss(String css)
	{
		if (css == null)
		{
			return null;
		}
		// The rule is appended last, so it overrides any earlier colours for these classes.
		return css + "\r\n.name_other, .other, .otherCont { color:inherit; }"; //$NON-NLS-1$
	}

	/**
	 * Copy in the transcript's context menu copies the image pointed at, or the selected text.
	 */
	private void addCopyListener()
	{
		if (transcriptArea.getBrowser() != null)
		{
			transcriptArea.getBrowser().addBrowserListener("contextmenu", Messages.ImChatWindowHandler_37, null, new CopyImageListener()); //$NON-NLS-1$
		}
	}

	/**
	 * The retry link of a failed connection asks for the connection again.
	 */
	private void addReconnectListener()
	{
		if (transcriptArea.getBrowser() == null)
		{
			return;
		}
		transcriptArea.getBrowser().addLocationListener(new LocationListener()
		{
			public void changed(LocationEvent event) {}

			public void changing(LocationEvent event)
			{
				// Only links starting with the retry prefix are handled. All other navigation goes
				// on.
				if (event.location == null || !event.location.startsWith(RECONNECT_LINK))
				{
					return;
				}
				// The browser must not navigate to the retry link.
				event.doit = false;
				ImChatWindowPartner partner = getFirstPartnerInternal();
				if (partner == null || partner.getPerson() == null)
				{
					return;
				}
				// The automatic reconnect count is cleared before asking for the connection again.
				setMetaProperty("autoConnectCount", null); //$NON-NLS-1$
				MessageEvent open = new MessageEvent(MessageEventConstants.ImTextConnectionOpen);
				open.setProperty("connectionUID", _connectionUID); //$NON-NLS-1$
				open.setProperty("partnerUID", partner.getPerson().getId()); //$NON-NLS-1$
				open.setProperty("partnerID", partner.getContactId()); //$NON-NLS-1$
				MessageProcessor.getInstance().postMessageEvent(open);
			}
		});
	}

	/**********************************************************************************************
	 * Widgets of the n-way side
	 *********************************************************************************************/

	/**
	 * The main sash of the window: participant list on the left, conversation on the right. A side
	 * is collapsed by hiding it, so no control is ever maximized and no bar is asked for.
	 */
	static class MainSash extends SashForm
	{
		MainSash(Composite parent, int style)
		{
			super(parent, style);
		}

		GrabbyBar getGrabbyBar()
		{
			return null;
		}
	}

	/**
	 * The shelf of the n-way side: view forms one under another, each followed by its content,
	 * the contents sharing the height left by the forms' title bars.
	 */
	static class ViewStack extends Composite
	{
		private final ArrayList<SViewForm> forms = new ArrayList<SViewForm>();

		ViewStack(Composite parent)
		{
			super(parent, SWT.NONE);
			setLayout(new Layout()
			{
				@Override
				protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
				{
					int width = 0;
					int height = 0;
					for (SViewForm form : liveForms())
					{
						// The preferred size is the widest child, and the height the sum of every
						// form's title bar and content.
						Point size = form.computeSize(wHint, SWT.DEFAULT, flushCache);
						width = Math.max(width, size.x);
						height += size.y;
						if (form.getContent() != null && !form.getContent().isDisposed())
						{
							size = form.getContent().computeSize(wHint, SWT.DEFAULT, flushCache);
							width = Math.max(width, size.x);
							height += size.y;
						}
					}
					// A given hint wins over the computed size in either direction.
					return new Point(wHint != SWT.DEFAULT ? wHint : width, hHint != SWT.DEFAULT ? hHint : height);
				}

				@Override
				protected void layout(Composite composite, boolean flushCache)
				{
					Rectangle area = composite.getClientArea();
					ArrayList<SViewForm> live = liveForms();
					int contents = 0;
					// left ends as the height not taken by title bars, which is shared equally by
					// the forms that have content.
					int left = area.height;
					for (SViewForm form : live)
					{
						left -= form.computeSize(area.width, SWT.DEFAULT, flushCache).y;
						if (form.getContent() != null && !form.getContent().isDisposed())
						{
							contents++;
						}
					}
					int y = area.y;
					for (SViewForm form : live)
					{
						int height = form.computeSize(area.width, SWT.DEFAULT, flushCache).y;
						form.setBounds(area.x, y, area.width, height);
						y += height;
						Control content = form.getContent();
						if (content != null && !content.isDisposed())
						{
							// For example, a height of 300 with two forms of 20 each, both with
							// content, gives each content (300 - 40) / 2 = 130. A negative share
							// becomes 0.
							int contentHeight = Math.max(0, left / contents);
							content.setBounds(area.x, y, area.width, contentHeight);
							y += contentHeight;
						}
					}
				}
			});
		}

		private ArrayList<SViewForm> liveForms()
		{
			ArrayList<SViewForm> live = new ArrayList<SViewForm>();
			for (SViewForm form : forms)
			{
				// Disposed forms are skipped, so a closed view leaves no gap.
				if (!form.isDisposed())
				{
					live.add(form);
				}
			}
			return live;
		}

		/**
		 * The view forms, top to bottom.
		 */
		Control[] getControls(boolean onlyVisible)
		{
			ArrayList<Control> controls = new ArrayList<Control>();
			for (SViewForm form : liveForms())
			{
				// With onlyVisible, hidden forms are left out, while disposed forms never appear
				// at all.
				if (!onlyVisible || form.getVisible())
				{
					controls.add(form);
				}
			}
			return controls.toArray(new Control[controls.size()]);
		}

		/**
		 * Keeps the given view forms, in the given order.
		 */
		void setControls(Control[] controls)
		{
			// The list is rebuilt from the given controls, and any control that is not a view form
			// is dropped.
			forms.clear();
			for (Control control : controls)
			{
				if (control instanceof SViewForm)
				{
					forms.add((SViewForm) control);
				}
			}
		}

		/**
		 * A new view form at the top of the shelf.
		 */
		SViewForm createViewForm(String title, Image image)
		{
			return createViewForm(title, image, 0);
		}

		SViewForm createViewForm(String title, Image image, int index)
		{
			SViewForm form = new SViewForm(this, SWT.NONE);
			CLabel label = new CLabel(form, SWT.NONE);
			label.setText(title != null ? title : ""); //$NON-NLS-1$
			label.setImage(image);
			form.setTopLeft(label);
			// Disposed forms are removed first, so the index counts only live forms.
			forms.removeIf(Control::isDisposed);
			// The index is clamped. For example, index 5 with two forms puts the new form last,
			// and -1 puts it first.
			forms.add(Math.max(0, Math.min(index, forms.size())), form);
			return form;
		}
	}
}
