/*
 * Matches chat events to chat windows: each open conversation has an ImChatWindowHandler in a
 * table keyed by conversation ID, and handleCreateChatHandler either finds one (by conversation,
 * by partner with rekeying, or by reclaiming an inactive window) or builds a new one, then sets it
 * up and hands it the event. Events that arrive before preloading ends are queued and replayed on
 * the display thread by setDonePreload or the preload job listener, which can also rejoin chats
 * saved in openChats.xml. With chat tabs on, windows live in tabbed ImChatWindow instances found
 * by tab name or by conversation. The constructor adds display-wide keyboard filters for chat
 * shells, and BlinkWindowJob reschedules itself to blink windows. Requests go out as MessageEvents
 * to the MessageProcessor, often from background jobs.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.logging.ChatLoggingApiPlugin;
import com.ibm.collaboration.realtime.chat.logging.IChatLoggingService;
import com.ibm.collaboration.realtime.chat.logging.internal.ChatLoggingUtil;
import com.ibm.collaboration.realtime.chatwindow.addon.Embeddable;
import com.ibm.collaboration.realtime.chatwindow.addon.FileEmbeddable;
import com.ibm.collaboration.realtime.chatwindow.addon.PopupAddOn;
import com.ibm.collaboration.realtime.chatwindow.conversation.Conversations;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.core.CorePlugin;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.messages.im.ImTextConnectionOpenMessage;
import com.ibm.collaboration.realtime.messages.im.ImTextReceivedMessage;
import com.ibm.collaboration.realtime.messages.im.ManyToManyCreateMessage;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.people.internal.PeopleInternalUtil;
import com.ibm.collaboration.realtime.people.internal.PeoplePlugin;
import com.ibm.collaboration.realtime.people.strings.Messages;
import com.ibm.collaboration.realtime.privacy.IPrivacyService;
import com.ibm.collaboration.realtime.privacy.PrivacyServiceUtil;
import com.ibm.collaboration.realtime.service.activitymonitor.IActivityMonitorService;
import com.ibm.collaboration.realtime.service.activitymonitor.IActivityMonitorServiceListener;
import com.ibm.collaboration.realtime.servicehub.IInitializable;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.collaboration.realtime.ui.DisplayLoop;
import com.ibm.collaboration.realtime.ui.MailComposer;
import com.ibm.collaboration.realtime.ui.UiPlugin;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.collaboration.realtime.ui.util.tray.BlinkingTrayItem;
import com.ibm.collaboration.realtime.util.AudioManager;
import com.ibm.collaboration.realtime.util.DataMessage;
import com.ibm.collaboration.realtime.util.MultilineTextBuffer;
import com.ibm.collaboration.realtime.util.PerformanceMgr;
import com.ibm.collaboration.realtime.util.PlatformUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.commands.ICommand;
import org.eclipse.ui.progress.UIJob;

/**
 * Acts as the chat-window controller and also as a listener: preference changes drop the cached
 * logging service, lock notifications from the activity monitor refresh open transcripts, and init
 * registers with the activity monitor once. Several methods reach the plugin's controller through
 * ImChatPlugin.getDefault().getImChatController() rather than this, so they act on the plugin's
 * instance.
 */
public class ImChatController implements Preferences.IPropertyChangeListener, IActivityMonitorServiceListener, IInitializable, ChatControllerService
{
	private final static Logger logger = Logger.getLogger(ImChatController.class.getName());

	/**
	 * Preference keys read in handleCreateChatHandler: when sortTabs is true and tabs are in use,
	 * the tabbed window is given the sortOrder preference, if set, and re-sorted around the
	 * conversation just opened.
	 */
	private final static String SORTTABS = "sortTabs"; //$NON-NLS-1$
	private final static String SORTORDER = "sortOrder"; //$NON-NLS-1$
	/**
	 * Preference key checked when a server-based chat room opens; when it is false the room's
	 * transcript receives CSS from ImChatWindowUtil plus the handler's own additions.
	 */
	protected final static String COLORSENDERNAME = "colorSenderName"; //$NON-NLS-1$
	protected final static String audio_MessageReceivedKey = "MessageReceived"; //$NON-NLS-1$

	/**
	 * Single audio manager for the controller, handed out by getAudioManager.
	 */
	AudioManager _audioManager                          = new AudioManager();
	
	
	/**
	 * Conversation ID to handler for every open chat window. A Hashtable, so single operations are
	 * synchronized and null keys or values are rejected. When getWindowByPartnerID (with rekey) or
	 * reclaimDeadIMWindow gives an existing window a new conversation ID, the entry is moved to
	 * the new key rather than copied.
	 */
	protected Hashtable<String,ImChatWindowHandler> _conversations = new Hashtable<String, ImChatWindowHandler>(50);
	/**
	 * Pending open requests keyed as connectionUID + ":" + conversationID; handleCreateChatHandler
	 * reads and removes an entry when the matching open or many-to-many create succeeds, taking
	 * its prelogue, prologue and epilogue texts, hide flags, FreeJam fields and offline flag.
	 */
	protected Hashtable<String,MessageEvent> _pendingOpens     = new Hashtable<String, MessageEvent>();
	/**
	 * Conversation IDs whose many-to-many text messages handleCreateChatHandler drops without
	 * creating or touching any window.
	 */
	protected Set<String> dyingManyToManyConversations = new HashSet<String>(4);
	/**
	 * Conversation IDs that get a one-time data command message the next time
	 * handleCreateChatHandler runs for them; it stays null unless filled elsewhere, and the null
	 * check there then skips the step.
	 */
	protected ArrayList<String>	_preventSaves						= null;
	/**
	 * Tab name to tabbed window, created on first use by getChatWindow, with a null tab name
	 * mapped to "default". It stays null while chat tabs are off, and findTabbedWindow then
	 * returns null.
	 */
	private HashMap<String, ImChatWindow> _tabbedWindows = null;
	/**
	 * Set while the chat-limit warning dialog is open so a second queued runnable does not stack
	 * another dialog; both the read and the writes happen in the runnable on the display thread.
	 */
	private boolean showingChatLimitWarning = false;

	/**
	 * Cached logging service, filled lazily by getChatLoggingService() and cleared by
	 * propertyChange.
	 */
	private IChatLoggingService service;

	/**
	 * Created lazily by getBlinkWindowJob, so one blink job serves every window of this
	 * controller.
	 */
	protected BlinkWindowJob blinkWindowJob = null;
	/**
	 * Static blink period in milliseconds, default 300. A BlinkWindowJob constructor overwrites it
	 * with the blinkInterval preference when that is positive, and because the field is static the
	 * new value applies to every instance.
	 */
	private static long BLINKTIME = 300l;

	/**
	 * Makes init register with the activity monitor at most once.
	 */
	private boolean initialized;

	/**
	 * Returns the cached logging service, looking it up from the logging.service preference only
	 * while the cache is empty. If the lookup throws, a warning is logged, null is returned, and
	 * the next call tries again.
	 */
	public IChatLoggingService getChatLoggingService()
	{
		if ( service == null )
		{
			try
			{
				// The listener is added before the lookup so that a later change of
				// logging.service reaches propertyChange and clears the cache.
				ChatLoggingApiPlugin.getDefault().getPluginPreferences().addPropertyChangeListener(this);
				service = ChatLoggingUtil.getChatLoggingService(ChatLoggingApiPlugin.getDefault().getPref("logging.service")); //$NON-NLS-1$
			}
			catch ( Exception ex )
			{
				if ( logger.isLoggable(Level.WARNING) )
				{
					logger.log(Level.WARNING, ex.getLocalizedMessage());
				}
			}
		}
		return service;
	}

	/**
	 * With true, looks up a fresh service for a changed service type and returns it without
	 * storing it, so the cached field is left as it was; with false this is the cached getter.
	 * Lookup failures are logged and give null.
	 */
	public IChatLoggingService getChatLoggingService(boolean isSvcTypeChnage)
	{
		if( !isSvcTypeChnage )
			return getChatLoggingService();

		// Local variable that shadows the field, which is why the cache is not touched here.
		IChatLoggingService service = null;
		try
		{
			service = ChatLoggingUtil.getChatLoggingService(ChatLoggingApiPlugin.getDefault().getPref("logging.service"), isSvcTypeChnage); //$NON-NLS-1$
		}
		catch ( Exception ex )
		{
			if ( logger.isLoggable(Level.WARNING) )
			{
				logger.log(Level.WARNING, ex.getLocalizedMessage());
			}
		}
		return service;
	}

	/**
	 * Clears the cached service only when logging.service changes and something was cached; the
	 * next getChatLoggingService() call rebuilds it under the new setting.
	 */
	@Override
	public void propertyChange(Preferences.PropertyChangeEvent event)
	{
		if ( service != null && "logging.service".equals(event.getProperty()) ) //$NON-NLS-1$
		{
			service = null;
		}
	}

	/**
	 * Installs display-wide event filters that drive keyboard shortcuts for chat windows. Each
	 * filter sees events from all shells of the application, so it first finds a handler whose
	 * shell is the active shell before acting. The work is deferred through asyncExec so the
	 * filters are added on the display thread.
	 */
	public ImChatController()
	{
		if (Display.getDefault() != null)
		{
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
				    
				    // KeyDown shortcuts while a chat shell is active: Ctrl+M focuses the send
				    // area, Ctrl+T the transcript browser, Ctrl+F the tabbed window's quick-find
				    // box, and Ctrl+Insert is cancelled in some windows, as checked below.
				    Display.getDefault().addFilter(SWT.KeyDown, new Listener()
				    {
				        
				        public void handleEvent(Event e) {
						    Map<String, ImChatWindowHandler> conversations = getConversations();


						    // With no chat windows open the filter returns at once, which keeps it
						    // cheap for every other keystroke in the application.
						    if (conversations == null || conversations.size() <= 0) {
								return;
							}
					        
						    // The mask test only checks that Ctrl is among the held modifiers, so
						    // Ctrl+Shift+M also matches; SWT reports letter keys as their
						    // lower-case character, hence 'm'.
						    if((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode=='m'){

						    	Shell activeShell =Display.getDefault().getActiveShell();
							    // The loop breaks only after moving focus; if the send area of a
							    // matching handler already has focus, it keeps looking through the
							    // other handlers.
							    for (ImChatWindowHandler h : conversations.values()) {
							    	if(h.getShell().equals(activeShell)){
							    		if(!h.getSendArea().isFocusControl()){
							    			h.getSendArea().setFocus();
							    			break;
							    		}
							    	}
							    }						    	
						    }else if((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode=='t'){
						    	// Same search as Ctrl+M, but the target is the browser inside the
						    	// transcript area.
						    	Shell activeShell =Display.getDefault().getActiveShell();
							    for (ImChatWindowHandler h : conversations.values()) {
							    	if(h.getShell().equals(activeShell)){
							    		if(!h.getTranscriptArea().getBrowser().isFocusControl()){
							    			h.getTranscriptArea().getBrowser().setFocus();
							    			break;
							    		}
							    	}
							    }						    	
						    }else if((e.stateMask & SWT.CTRL) == SWT.CTRL && e.keyCode=='f'){
						    	Shell activeShell =Display.getDefault().getActiveShell();
							    for (ImChatWindowHandler h : conversations.values()) {
							    	if(h.getShell().equals(activeShell)){						    		
							    		// Quick find belongs to the tabbed window, so this
							    		// shortcut does nothing for a handler that is not in one.
							    		ImChatWindow imwindow = findTabbedWindow(h);						    	
							    		if ( imwindow != null && !imwindow.quickFind.getTextBox().isFocusControl())
								    	{
								    		imwindow.quickFind.getTextBox().setFocus();
								    		break;
								    	}
							    	}
							    }						    	
						    }
							else if (e.keyCode == SWT.INSERT && (e.stateMask & SWT.CTRL) == SWT.CTRL)
							{
							    // Setting doit to false stops the keystroke from reaching the
							    // focused widget, so Ctrl+Insert does nothing in a window whose
							    // _allowSaveChat is false unless the transcript browser itself has
							    // focus.
							    Shell activeShell =Display.getDefault().getActiveShell();
							    for (ImChatWindowHandler h : conversations.values()) {
							    	if(h.getShell().equals(activeShell)){
							    		if(!h.getTranscriptArea().getBrowser().isFocusControl()){
							    			if (h._allowSaveChat==false) {
									    		e.doit=false;
									    	}
							    		} 
							    	}
							    }							    
							}					     
				        }
				    });
				    
					// Only on the Notes platform: Ctrl+F5 released in a chat shell runs the Notes
					// lock-ID command, once for each handler whose shell matches.
					if (PlatformUtil.isNotes())
					{
						Display.getDefault().addFilter(SWT.KeyUp, new Listener()
						{
							private boolean isToLockNotes(Event e)
							{
								if (( ( e.stateMask & SWT.CTRL ) == SWT.CTRL ) && e.keyCode == SWT.F5) return true;
								return false;
							}

							public void handleEvent(Event e)
							{
								Map<String, ImChatWindowHandler> conversations = getConversations();
								if (conversations != null && conversations.size() > 0)
								{

									if (isToLockNotes(e))
									{
										Shell activeShell = Display.getDefault().getActiveShell();
										for (ImChatWindowHandler h : conversations.values())
										{
											if (h.getShell().equals(activeShell))
											{
												ICommand command = PlatformUI.getWorkbench().getCommandSupport().getCommandManager().getCommand("com.ibm.notes.commands.lockId"); //$NON-NLS-1$
												// A failure to run the command is logged and does
												// not stop the loop.
												try
												{
													command.execute(null);
												}
												catch (Exception ex)
												{
													logger.log(Level.WARNING, ex.getMessage(), ex);
												}
											}
										}

									}
								}
							}
						});
					}
					
					// Escape closes the selected chat when the esccloses preference is on; leaving
					// is announced with a ConversationRemove event before the window is closed
					// locally.
					Display.getDefault().addFilter(SWT.Traverse, new Listener()
					{
						@Override
						public void handleEvent(Event e)
						{
							
							if (e.detail != SWT.TRAVERSE_ESCAPE)
							{
								return;
							}
							
							
							// With the preference off the event is left to the normal traversal
							// handling.
							if (!ImChatPlugin.getDefault().getPrefAsBoolean("esccloses")) //$NON-NLS-1$
							{
								if (logger.isLoggable(Level.FINER))
								{
									logger.log(Level.FINER, String.format("[%s] disabled", "esccloses")); //$NON-NLS-1$ //$NON-NLS-2$
								}
								return;
							}

							Shell activeShell = Display.getDefault().getActiveShell();

							Map<String, ImChatWindowHandler> conversations = getConversations();
							if (conversations == null)
							{
								// An empty map lets the stream below run without a separate null
								// branch.
								conversations = Collections.<String, ImChatWindowHandler>emptyMap();
							}

							// Matches only when the traverse event came from the active shell
							// itself, and limit(1) makes at most one handler act even if several
							// report that shell.
							conversations.values().stream()
									.filter(h -> h.getShell().equals(activeShell) && activeShell.equals(e.widget))
									.limit(1)
									.forEach(h -> {

										// In a tabbed window the handler on top replaces the
										// matched one, so Escape closes the visible tab.
										ImChatWindowHandler selectedHandler = getSelectedChatHandler(h);
										if (selectedHandler == null)
										{
											if (logger.isLoggable(Level.WARNING))
											{
												logger.log(Level.WARNING,
														String.format("no handler [%s]", h.getConversationId())); //$NON-NLS-1$
											}
											return;
										}

										// Both a community ID and a first partner are required;
										// without either the event is logged and nothing is
										// closed, for n-way chats too.
										String communityId = selectedHandler.getCommunityId();
										ChatWindowPartner partner = selectedHandler.getFirstPartner();
										if (communityId == null)
										{
											if (logger.isLoggable(Level.WARNING))
											{
												logger.log(Level.WARNING, String.format("no community [%s]", //$NON-NLS-1$
														selectedHandler.getConversationId()));
											}
											return;
										}
										else if (partner == null)
										{
											if (logger.isLoggable(Level.WARNING))
											{
												logger.log(Level.WARNING,
														String.format("no partner [%s]", selectedHandler.getConversationId())); //$NON-NLS-1$
											}
											return;
										}
										
										else
										{
											// A place ID marks an n-way chat; cancelling the
											// dialog leaves the window open, and the removal
											// carries place, conversation and community IDs.
											// Return code 0 is the OK button.
											if(selectedHandler.getPlaceID() != null){
												// n-way chats are only left after the user confirms
												boolean confirmed = (0 == MessageDialogWithToggle
													.openOkCancelConfirm(
															selectedHandler
																	.getShell(),
															Messages.removeConversationNwayTitle,
															Messages.removeConversationNwayMessage,
															Messages.do_not_show_again,
															false, null,null)
													.getReturnCode());
												if (!confirmed)
												{
													return;
												}

												MessageEvent capMessage = new MessageEvent(MessageEventConstants.ConversationRemove);												
												if(selectedHandler.getPlaceID() != null){													
													capMessage.setProperty("placeID", selectedHandler.getPlaceID());  //$NON-NLS-1$
												} 
												if(selectedHandler.getConversationId() != null){
													capMessage.setProperty("conversationID", selectedHandler.getConversationId()); //$NON-NLS-1$
												}
												if (communityId != null)
												{
													capMessage.setProperty("communityID", communityId); //$NON-NLS-1$
												}		
												
												MessageProcessor.getInstance().postMessageEvent(capMessage);
												
											}
											else
											{
												// A one-to-one chat is left by partner contact ID;
												// with no contact ID no removal event is posted, but
												// the window below is still closed.
												String contactId = partner.getContactId();
												if (contactId != null)
												{
													if (logger.isLoggable(Level.FINER))
													{
														logger.log(Level.FINER, String.format("leave convo [%s] [%s]", //$NON-NLS-1$
																selectedHandler.getConversationId(), contactId));
													}

													MessageEvent capMessage = new MessageEvent(MessageEventConstants.ConversationRemove);
													capMessage.setProperty("partnerID", contactId); //$NON-NLS-1$
													capMessage.setProperty("communityID", communityId); //$NON-NLS-1$
													MessageProcessor.getInstance().postMessageEvent(capMessage);
												}
												else if (logger.isLoggable(Level.WARNING))
												{
													logger.log(Level.WARNING, String.format("no contact; unable to leave convo [%s]", //$NON-NLS-1$
															selectedHandler.getConversationId()));
												}
											}
											
			                               
											if (logger.isLoggable(Level.FINER))
											{
												logger.log(Level.FINER,
														String.format("close %s chat [%s]", //$NON-NLS-1$
																(selectedHandler
																		.getPlaceID() != null ? "nway" : "p2p"),
																selectedHandler
																		.getConversationId()));
											}

											// Reached after a confirmed n-way removal or any
											// one-to-one attempt, whether or not the removal event
											// was posted.
											selectedHandler.close();
										}
									});
						}
					});
				}
			});
		}
	}

	/**
	 * Events that would open windows before preloading finishes are queued here in arrival order;
	 * the list is created on first need and set back to null once replayed.
	 */
	private boolean donePreload = false;
	private ArrayList<MessageEvent> cachedEvents = null;
	/**
	 * Records the preload state and, when events are queued, replays them through
	 * handleCreateChatHandler in a system UIJob and then discards the queue.
	 */
	protected void setDonePreload(boolean done){
		this.donePreload = done;
		if(cachedEvents!=null){
			// A UIJob because creating chat windows builds widgets, which must happen on the
			// display thread.
			UIJob job = new UIJob("openChats"){ //$NON-NLS-1$
				public IStatus runInUIThread(IProgressMonitor monitor)
				{
					for(MessageEvent event : cachedEvents){
						handleCreateChatHandler(event);
					}
					cachedEvents.clear();
					cachedEvents=null;
					return Status.OK_STATUS;
				}
			};
			job.setSystem(true);
			job.schedule();
		}
	}

	/**
	 * Listener for the preload job. When that job ends it marks preloading done, replays queued
	 * events as setDonePreload does, optionally rejoins chats saved from the last session, and
	 * then detaches itself.
	 */
	protected JobChangeAdapter jobListener =  new JobChangeAdapter()
	{

		@Override
		public void done(IJobChangeEvent event)
		{
			donePreload=true;


			if(cachedEvents!=null){
				UIJob job = new UIJob("openChats"){ //$NON-NLS-1$

					public IStatus runInUIThread(IProgressMonitor monitor)
					{
						try{
							// An exception while replaying is logged and returns CANCEL; the clear
							// below is then skipped, so the queue is left as it is.
							for(int i = 0; i < cachedEvents.size(); i++){
								MessageEvent event = cachedEvents.get(i);
								handleCreateChatHandler(event);
							}
							cachedEvents.clear();
							cachedEvents=null;
						}
						catch (Exception e)
						{
							logger.log(Level.WARNING, e.getMessage(), e);
							return Status.CANCEL_STATUS;
						}
						return Status.OK_STATUS;
					}
				};
				job.setSystem(true);
				job.schedule();
			}
			// Saved chats are rejoined only when persistent chat is off and the saveChats
			// preference is on; with persistent chat on the preference is ignored.
			boolean persistentChats = CorePlugin.getDefault().isImPersistentChatEnabled();
			final boolean autoRejoinImTextChats = persistentChats ? false : ImChatPlugin.getDefault().getPrefAsBoolean("saveChats"); //$NON-NLS-1$
			if (autoRejoinImTextChats)
			{
				// Reads openChats.xml and posts one open message per saved chat entry; each
				// message carries rejoinedAcrossSession, which handleCreateChatHandler uses to
				// skip the start-of-chat away and meeting warnings.
				Job job = new Job("openChats2") //$NON-NLS-1$
				{
					protected IStatus run(IProgressMonitor monitor) {
						XMLMemento memento = null;

						try {
							memento = ImChatPlugin.getDefault().getReadMemento("openChats.xml"); //$NON-NLS-1$
						} catch (Exception ex) {
							logger.log(Level.WARNING, ex.getMessage(), ex);
							return Status.CANCEL_STATUS;
						}
						// A missing or empty memento ends the job with CANCEL and nothing is
						// rejoined.
						if (memento == null)
							return Status.CANCEL_STATUS;

						IMemento[] chats = memento.getChildren("chat"); //$NON-NLS-1$

						if (chats == null || chats.length == 0) {
							return Status.CANCEL_STATUS;
						}
						// Any exception while resolving a community or posting a message ends the
						// whole job at that entry, so later entries are not rejoined; an entry
						// whose community no longer exists is only skipped.
						for (int index = 0; index < chats.length; index++) {
							String type = null;
							String chatid = null;
							String communityId = null;
							Community community = null;
							type = chats[index].getString("type"); //$NON-NLS-1$
							chatid = chats[index].getString("chatid"); //$NON-NLS-1$
							communityId = chats[index].getString("community"); //$NON-NLS-1$
							try {
								community = CommunityUtil.getCommunity(communityId);
							} catch (Exception ex) {
								logger.log( Level.WARNING, ex.getMessage(), ex);
								return Status.CANCEL_STATUS;
							}
							if (community == null) // no longer in Community
								continue;

							// An nway entry reuses its chat ID as both conversation and place ID,
							// with the community user name as local contact and the saved name, if
							// any, as display name.
							if ("nway".equals(type)) //$NON-NLS-1$
							{
								String name = chats[index].getString("name"); //$NON-NLS-1$
								try {
									ManyToManyCreateMessage message = new ManyToManyCreateMessage();
									message.setCommunityId(community.getId());
									message.setConversationId(chatid);
									message.setPlaceId(chatid);
									message.setLocalContactId(community.getUsername());
									if (name != null)
										message.setProperty("displayName", name); //$NON-NLS-1$
									message.setProperty("rejoinedAcrossSession", Boolean.TRUE); //$NON-NLS-1$
									message.post();
								} catch (Exception ex) {
									logger.log(Level.WARNING, ex.getMessage(), ex);
									return Status.CANCEL_STATUS;
								}

							} else if ("chatroom".equals(type)) //$NON-NLS-1$
							{
								// Boolean.valueOf on the stored string yields true only for "true"
								// in any letter case, so a missing or other value keeps the room
								// in the default tabbed window.
								boolean isSeparateTabbedWindow = false;
								String separateTabbedWindow = chats[index].getString("separateTabbedWindow"); //$NON-NLS-1$
								if(separateTabbedWindow !=null){
									isSeparateTabbedWindow = Boolean.valueOf(separateTabbedWindow);
								}
								String name = chats[index].getString("name"); //$NON-NLS-1$
								try {
									ManyToManyCreateMessage chatroomOpenMessage = new ManyToManyCreateMessage();

									chatroomOpenMessage.setCommunityId(community.getId());
									chatroomOpenMessage.setConversationId(chatid);
									chatroomOpenMessage.setPlaceId(chatid);
									
									if (name != null)
									{
										chatroomOpenMessage.setProperty("displayName", name); //$NON-NLS-1$
									}
									chatroomOpenMessage.setProperty("isServerBased", Boolean.TRUE); //$NON-NLS-1$
									chatroomOpenMessage.setProperty("chat.activities", "chatroom"); //$NON-NLS-1$ //$NON-NLS-2$
									// A chat room is posted with the community user ID as both
									// local and partner contact and the initiator set to "nobody",
									// and is marked server based, which handleCreateChatHandler
									// uses to set up chat-room mode.
									chatroomOpenMessage.setLocalContactId(community.getUserId());
									chatroomOpenMessage.setPartnerContactId(community.getUserId());
									chatroomOpenMessage.setProperty("initiator", "nobody"); //$NON-NLS-1$
									// The saved collapsed value passes through;
									// handleCreateChatHandler reads "right" as chat disabled and
									// "left" as participant list hidden.
									String collapsed = chats[index].getString("collapsed"); //$NON-NLS-1$
									if (collapsed != null)
										chatroomOpenMessage.setProperty("collapsed", collapsed); //$NON-NLS-1$
									chatroomOpenMessage.setProperty("rejoinedAcrossSession", Boolean.TRUE); //$NON-NLS-1$	
									
									//Initialize tab name only if it's opened in the separate tabbed Window
									if(isSeparateTabbedWindow)
										chatroomOpenMessage.setProperty("tabName", "chatrooms"); //$NON-NLS-1$ //$NON-NLS-2$


									chatroomOpenMessage.post();
								} catch (Exception ex) {
									logger.log(Level.WARNING, ex.getMessage(), ex);
									return Status.CANCEL_STATUS;
								}

							} else {
								// Any other type, including a missing one, is treated as a
								// one-to-one chat whose saved chat ID is the partner's contact ID.
								try {
									ImTextConnectionOpenMessage message = new ImTextConnectionOpenMessage();
									message.setCommunityId(community.getId());
									message.setPartnerContactId(chatid);
									message.setLocalContactId(community.getUsername());
									message.setProperty("rejoinedAcrossSession", Boolean.TRUE); //$NON-NLS-1$

									message.post();
								} catch (Exception ex) {
									logger.log(Level.WARNING, ex.getMessage(), ex);
									return Status.CANCEL_STATUS;
								}
							}
						}

						return Status.OK_STATUS;
					};
				};
				job.setSystem(true);
				// Started 5000 ms after the preload job ends.
				job.schedule(5000);
			}

			// Detaching here means a later run of the same job does not replay or rejoin again.
			event.getJob().removeJobChangeListener(this);
		};
	};

	/**
	 * Returns the live table, not a copy; handleCloseAll and closeAllChatWindows work from copies
	 * before closing windows.
	 */
	protected Map<String,ImChatWindowHandler> getConversations()
	{
		return _conversations;
	}

	/**
	 * Posts the acceptance through postMessageEvent, so it goes out from a background job and the
	 * caller returns at once.
	 */
	protected void acceptInvite(String connectionUid, String conversationId, Object creationInfo)
	{
		MessageEvent invite = new MessageEvent(MessageEventConstants.ManyToManyInviteAccept);
		invite.setProperty("connectionUID", connectionUid); //$NON-NLS-1$
		invite.setProperty("conversationID", conversationId);
		invite.setProperty("creationInfo", creationInfo);  //$NON-NLS-1$
		
		postMessageEvent(invite);
	}


	/**
	 * Same as the three-argument form but also names the place being joined.
	 */
	protected void acceptInvite(String connectionUid, String conversationId, String placeId, Object creationInfo)
	{
		MessageEvent invite = new MessageEvent(MessageEventConstants.ManyToManyInviteAccept);
		invite.setProperty("connectionUID", connectionUid); //$NON-NLS-1$
		invite.setProperty("conversationID", conversationId); //$NON-NLS-1$
		invite.setProperty("placeID", placeId); //$NON-NLS-1$
		invite.setProperty("creationInfo", creationInfo);  //$NON-NLS-1$
		
		postMessageEvent(invite);
	}
	/**
	 * Declines by connection and conversation; like the accept methods, the event is posted from a
	 * background job.
	 */
	protected void declineInvite(String connectionUid, String conversationId)
	{
		MessageEvent invite = new MessageEvent(MessageEventConstants.ManyToManyInviteDecline);
		invite.setProperty("connectionUID", connectionUid); //$NON-NLS-1$
		invite.setProperty("conversationID", conversationId); //$NON-NLS-1$
		postMessageEvent(invite);
	}

	/**
	 * Finds a live one-to-one window for a partner on a given connection by scanning every
	 * handler. A handler matches only when it is not multi-chat and not abandoned, its first
	 * partner's contact ID equals partnerID ignoring case, and its connection UID equals
	 * connectionUid exactly; a null connectionUid never matches. Example: a window under "c1" for
	 * "Ann@x" matches partnerID "ann@x" on the same connection, and with rekey and conversationID
	 * "c2" it moves to key "c2".
	 */
	protected ImChatWindowHandler getWindowByPartnerID(String partnerID, String conversationID, String connectionUid, boolean rekey)
	{
		if (partnerID == null){
			return null;
		}

		ImChatWindowHandler handler = null;

		Iterator<ImChatWindowHandler> iter = _conversations.values().iterator();
		while (iter.hasNext())
		{
			handler = iter.next();
			if (handler.getFirstPartner() != null && !handler.isMultiChat() && !handler.isAbandoned() && partnerID.compareToIgnoreCase(handler.getFirstPartner().getContactId()) == 0 && handler._connectionUID != null && connectionUid!=null && handler._connectionUID.compareTo(connectionUid) == 0)
			{
				if (logger.isLoggable(Level.FINE))
				{
					logger.log(Level.FINE,LogMessages.ImChatController_2);
				}
				// Rekeying reactivates the chat and moves the handler: the old key is removed
				// while getConversationId still returns it, then the new key is stored and the
				// handler told its new ID.
				if (rekey)
				{
					handler.setIsChatActive(true);
					_conversations.remove(handler.getConversationId());
					_conversations.put(conversationID, handler);
					handler.setConversationId(conversationID);
				}
				return handler;
			}
		}
		return null;
	}

	/**
	 * Only a one-to-one handler found by conversation ID is updated, and only with a non-null
	 * login ID; the partner is looked up by alias.
	 */
	protected void handleOneToOnePartnerUpdate(String connectionUid, String partnerAlias, String loginId, String conversationId)
	{
		if (conversationId != null)
		{
			ImChatWindowHandler h = _conversations.get(conversationId);
			if (h != null)
			{
				if (!h.isMultiChat())
				{
					if(loginId!=null){
						((ImChatWindowPartner)h.getPartner(partnerAlias)).setPersonLoginId(loginId);
					}
				}
			}
		}
	}

	/**
	 * Drops the table entry only; the window itself is not closed here.
	 */
	public void removeConversation(String conversationId)
	{
		_conversations.remove(conversationId);
	}

	public ChatWindowHandler getChatWindowHandler(String conversationId)
	{
		return (ChatWindowHandler)getHandler(conversationId);
	}

	/**
	 * Returns null rather than an empty array when no conversations exist, which is why
	 * trackLockState checks for null.
	 */
	public String[] getConversationIds()
	{
		String[] conversationIds = null;

		if (_conversations != null && _conversations.size() > 0)
		{
			ArrayList<String> ids = new ArrayList<String>();
			Iterator<String> iter = _conversations.keySet().iterator();

			while (iter.hasNext())
			{
				ids.add(iter.next());
			}

			conversationIds = (String[]) ids.toArray(new String[ids.size()]);
		}

		return conversationIds;
	}


	/**
	 * Null-safe lookup: a null ID returns null without reaching the Hashtable, whose get throws on
	 * a null key.
	 */
	protected ImChatWindowHandler getHandler(String convId)
	{
		ImChatWindowHandler handler = null;

		if (convId != null)
		{
			handler = _conversations.get(convId);
		}

		return handler;
	}

	/**
	 * This will search for an IM window that is no longer associated with a
	 * live IM conversation, and assign it to the given partner ID. It returns
	 * the ImChatWindowHandler associate with the window but it will not open the
	 * window (e.g., it may be minimized). An IM conversation may no longer be
	 * alive if the other party has gone offline or the provider has been shut
	 * down, etc.
	 *
	 * @param fromIncoming
	 * @param connectionUid
	 * @param newConversationId
	 * @param partnerId
	 * @param nwayplaceID
	 * @return ImWindowHandler for a dead window that has been re-assigned
	 */
	protected ImChatWindowHandler reclaimDeadIMWindow(boolean fromIncoming, String connectionUid, String newConversationId, String partnerId, String nwayplaceID)
	{
		// Each candidate that fails a test sets handler back to null before continuing, so null is
		// returned when the loop ends without a match.
		ImChatWindowHandler handler = null;

		if (partnerId == null){
			return null;
		}
		// The loop breaks right after rekeying, so the enumeration never resumes over the changed
		// table.
		@SuppressWarnings("unchecked")
		Enumeration<String> _conversationKeys = _conversations.keys();
		while (_conversationKeys.hasMoreElements())
		{
			String key = _conversationKeys
					.nextElement();
			handler = _conversations.get(key);
			// Only windows on the same connection are candidates; the handler's community ID is
			// compared with the connection UID.
			if (!handler.getCommunityId().equals(connectionUid))
			{
				handler = null;
				continue;
			}
			ImChatWindowPartner p = (ImChatWindowPartner) handler.getPartner(partnerId);
			// The partner must be in the window and must not be the local user, so the local
			// user's own ID does not reclaim a window.
			if (p == null || p.equals(handler.getLocalPartner()))
			{
				handler = null;
				continue;
			}

			// Live chats and multi-chat windows are never reclaimed; only inactive one-to-one
			// windows go on.
			if (handler.isMultiChat() || handler.isChatActive())
			{
				handler = null;
				continue;
			}

			if (handler.isMultiChat() && nwayplaceID != null
					&& (!nwayplaceID.equals(handler.getPlaceID())))
			{
				handler = null;
				continue;
			}

			// With multi-chat windows already skipped, any non-null place ID ends the candidate,
			// so an n-way event never reclaims a window.
			if ((!handler.isMultiChat()) && (nwayplaceID != null))
			{
				handler = null;
				continue;
			}

			// Same move as the rekey in getWindowByPartnerID: old key removed first, new key
			// stored, then the handler renamed; the file-transfer flag is cleared for the new
			// conversation.
			_conversations.remove(handler.getConversationId());
			_conversations.put(newConversationId, handler);
			handler.setConversationId(newConversationId);
			handler.setHasActiveFileTransfer(false);
			break;
		}
		return handler;
	}

	/**
	 * Shows the partner's typing state. The name shown falls back from partnerAlias to partnerID
	 * to a fixed English phrase, and is replaced by the partner's display name when the partner is
	 * found in the window. The isTyping property is unboxed without a null check, so the event
	 * must carry it.
	 */
	protected void handleImTextTypingEvent(MessageEvent m)
	{
		String conversationID = (String) m.getProperty("conversationID"); //$NON-NLS-1$

		if (conversationID != null)
		{
			ImChatWindowHandler h = _conversations.get(conversationID);
			if (h != null)
			{
				Boolean isTyping = (Boolean) m.getProperty("isTyping"); //$NON-NLS-1$
				String name = (String) m.getProperty("partnerAlias"); //$NON-NLS-1$
				if (name == null)
				{
					name = (String) m.getProperty("partnerID"); //$NON-NLS-1$
				}
				if (name == null)
				{
					name = "The other person";
				}
				String id = (String) m.getProperty("partnerID"); //$NON-NLS-1$
				if (id != null)
				{
					// Partners are looked up by the lower-cased ID; Locale.US keeps the case
					// mapping the same whatever the default locale is.
					ImChatWindowPartner p = h.getPartnerInternal(id.toLowerCase(Locale.US));
					if (p != null)
					{
						p.typing = isTyping.booleanValue();
						name = p.getPerson().getDisplayName();
						h.updatePartnerList(p, null);
					}
				}
				// The status line and the screen-reader announcement are set only for one-to-one
				// chats; multi-chat windows show typing through the partner list update above.
				if (!h.isMultiChat())
				{
					if (isTyping.booleanValue())
					{
						h.setStatusTextAndImage(MessageFormat.format(com.ibm.collaboration.realtime.chatwindow.strings.Messages.partner_is_responding,
								name), ImChatPlugin.getDefault().getImageRegistry().get(ImChatPlugin.IMAGE_TYPING));
					}
					else
					{
						h.setStatusTextAndImage(null, null);
					}
					// The useLessVerbose preference turns off the accessible announcement but not
					// the status text.
					if (!ImChatPlugin.getDefault().getPrefAsBoolean("useLessVerbose")) {//$NON-NLS-1$
						h.getTranscriptArea().setAccessibleMessage(NLS.bind(com.ibm.collaboration.realtime.chatwindow.strings.Messages.partner_is_responding, name), NLS.bind(com.ibm.collaboration.realtime.chatwindow.strings.Messages.partner_is_responding, name));
					}
				}

				// Remembers the last handler that got a typing event so the close handlers can
				// clear its indicator in the tabbed window.
				this.iwhCpy = h;
				ImChatWindow tabbedWindow = findTabbedWindow(h);
				if(tabbedWindow != null){
					tabbedWindow.setTyping(h, isTyping);
				}
			}
		}
	}

	/**
	 * Last handler updated by handleImTextTypingEvent; it is assigned only there.
	 */
	ImChatWindowHandler iwhCpy;

	/**
	 * Posts the local typing state for a conversation through postMessageEvent, so it is sent from
	 * a background job.
	 */
	protected void sendTypingStatus(String connectionUID, String convId, boolean isTyping)
	{
		MessageEvent typingMe = new MessageEvent(MessageEventConstants.ImTextTypingRequest);
		typingMe.setProperty("connectionUID", connectionUID); //$NON-NLS-1$
		typingMe.setProperty("conversationID", convId); //$NON-NLS-1$
		typingMe.setProperty("isTyping", (isTyping ? Boolean.TRUE : Boolean.FALSE)); //$NON-NLS-1$

		postMessageEvent(typingMe);
	}

	/**
	 * Marks the conversation inactive, which makes its window a candidate for reclaimDeadIMWindow.
	 * A one-to-one window runs its closed handling, has typing cleared, and is disabled only when
	 * the event's disable flag is true; a multi-chat window is always disabled.
	 */
	protected void handleTextConnectionClosed(MessageEvent m)
	{
		String conversationID = (String) m.getProperty("conversationID"); //$NON-NLS-1$

		if (conversationID != null)
		{
			if (_conversations != null)
			{
				ImChatWindowHandler h = _conversations.get(conversationID);
				if (h != null){
					h.setIsChatActive(false);
					if (!h.isMultiChat())
					{
						h.handleConnectionClosed();
						ImChatWindow tabbedWindow = findTabbedWindow(h);
						// Both the closed handler and the last typing handler are cleared, and
						// only when a typing event has been seen since the controller was built.
						if(tabbedWindow != null && iwhCpy!=null){
							tabbedWindow.setTyping(h, false);
							tabbedWindow.setTyping(iwhCpy, false);
						}

						Boolean disable = (Boolean) m.getProperty("disable"); //$NON-NLS-1$
						if (disable != null && disable.booleanValue())
						{
							h.setDisabled(true);
						}
					} else
					{
						h.setDisabled(true);
					}
				}
			}
		}
	}

	/**
	 * Only offline-chat windows react: they are enabled and undimmed again, undoing the disabling
	 * done when handleCreateChatHandler requested the offline channel, and the send area gets
	 * accessible focus.
	 */
	protected void handleOfflineTextConnectionOpened(MessageEvent m)
	{
		String conversationID = (String) m.getProperty("conversationID"); //$NON-NLS-1$

		if (conversationID != null)
		{
			if (_conversations != null)
			{
				ImChatWindowHandler h = _conversations.get(conversationID);
				if (h != null)
				{
					if (h.isOfflineChat())
					{
						h.setDisabled(false);
						h.setDimmed(false);
						h.getSendArea().getAccessible().setFocus(42);
					}
				}
			}
		}
	}

	/**
	 * Message dialog that differs from MessageDialog only in being resizable; used for
	 * offline-messaging errors below.
	 */
	class ResizableMessageDialog extends MessageDialog{
		public ResizableMessageDialog(Shell parentShell, String dialogTitle,
				Image dialogTitleImage, String dialogMessage,
				int dialogImageType, String[] dialogButtonLabels,
				int defaultIndex)
		{
			super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,dialogImageType, dialogButtonLabels, defaultIndex);
		}

		@Override
		protected boolean isResizable()
		{
			return true;
		}
	}
	/**
	 * Shows an offline-messaging error for an offline-chat window, unless Conversations has these
	 * warnings turned off. When the partner has an e-mail address and e-mail is allowed, a second
	 * button lets the user mail the partner, with OK as the default at index 1.
	 */
	protected void handleOfflineTextErrorMsg(MessageEvent m)
	{
		if ( Conversations.getDefault().disableOfflineWarning() )
		{
			if ( logger.isLoggable(Level.FINE) )
			{
				logger.fine("offline warnings DISABLED"); //$NON-NLS-1$
			}
			return;
		}

		String conversationID = (String) m.getProperty("conversationID"); //$NON-NLS-1$
		if (conversationID != null)
		{
			if (_conversations != null)
			{
				ImChatWindowHandler h = _conversations.get(conversationID);
				String errorMsg = (String) m.getProperty("errorMsg"); //$NON-NLS-1$
				String title = (String) m.getProperty("title"); //$NON-NLS-1$
				if (h != null)
				{
					if (h.isOfflineChat())
					{
					
						String email = PeopleInternalUtil.getEmail((PersonInternal) h.getFirstPartner().getPerson());

						if (email != null && UiPlugin.getDefault().allowEmailFunction())
						{
												
							// Button order matters: index 0 is send e-mail and index 1 is OK,
							// matching the open() check below.
							String[] dialogButtonLabels = new String[] {com.ibm.collaboration.realtime.chatwindow.strings.Messages.actions_send_email, IDialogConstants.OK_LABEL };
							
							MessageDialog md = new ResizableMessageDialog(h.getShell(), title, Window.getDefaultImage(),
								errorMsg, MessageDialog.WARNING, dialogButtonLabels, 1);
							
							// the first button sends an e-mail
							if(md.open()==0){
								MailComposer mailComposer = new MailComposer(null);
								mailComposer.setTo(email);
								mailComposer.invoke();
							}

						} else
						{
							String[] dialogButtonLabels = new String[] { IDialogConstants.OK_LABEL };
							MessageDialog md = new ResizableMessageDialog(h.getShell(), title, Window.getDefaultImage(),
								errorMsg, MessageDialog.WARNING, dialogButtonLabels, 0);
							
							md.open();
						}
						if (h != null)
						{
							if (h.isOfflineChat())
							{
								// After the dialog, a failed send or a failed offline open
								// disables the window; any other error event closes it.
								if (m.matches(MessageEventConstants.ImOfflineTextSendFailed) || m.matches(MessageEventConstants.OfflineImOpenFailed))
								{
									h.setDisabled(true);

								} else
								{
									h.close();
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Handles the offline channel closing. The reopen property may be a Boolean or a String; a
	 * missing or other-typed value keeps the default of true, and a String counts as true only for
	 * "true" in any letter case.
	 */
	protected void handleOfflineChannelClosed(MessageEvent m)
	{
		String conversationID = (String) m.getProperty("conversationID"); //$NON-NLS-1$
		Object reopenObj = m.getProperty("reopen"); //$NON-NLS-1$
		boolean reopenImChannel = true;
		if ( reopenObj != null )
		{
			if ( reopenObj instanceof Boolean )
			{
				reopenImChannel = ((Boolean)reopenObj).booleanValue();
			}
			else if (reopenObj instanceof String) 
			{
				reopenImChannel = Boolean.valueOf((String)reopenObj).booleanValue();
			}
		}
		if (conversationID != null)
		{
			if (_conversations != null)
			{
				ImChatWindowHandler h = _conversations.get(conversationID);
				// The tabbed window is only looked up for a known handler; typing indicators are
				// cleared for this handler and for the last handler that reported typing.
				ImChatWindow tabbedWindow = h != null ? findTabbedWindow(h) : null;
				if(tabbedWindow != null && iwhCpy != null){
					tabbedWindow.setTyping(h, false);
					tabbedWindow.setTyping(iwhCpy, false);
				}
				if (h != null)
				{
					if (h.isOfflineChat())
					{
						// The window is disabled, and when reopening is allowed and exactly one
						// participant exists, a new offline open is requested for the same
						// conversation ID.
						h.setDisabled(true);
						Person[] partners = h.getParticipants();
						if (reopenImChannel && partners != null && partners.length == 1)
						{
							MessageEvent me = new MessageEvent(MessageEventConstants.OfflineImOpen);
							me.setProperty("partnerUID", partners[0].getId()); //$NON-NLS-1$
							me.setProperty("partnerID", partners[0].getContactId()); //$NON-NLS-1$
							me.setProperty("communityID", partners[0].getCommunityId()); //$NON-NLS-1$
							me.setProperty("conversationID", conversationID); //$NON-NLS-1$
							MessageProcessor.getInstance().postMessageEvent(me);
						}
					}
				}

			}
		}
	}

	/**
	 * Passes logging responses only to offline-chat windows; others drop them.
	 */
	protected void handleOfflineMsgChatLoggingResponse(MessageEvent m)
	{
		String conversationID = (String) m.getProperty("conversationID"); //$NON-NLS-1$
		if (conversationID != null)
		{
			if (_conversations != null)
			{
				ImChatWindowHandler h = _conversations.get(conversationID);
				if (h != null)
				{
					if (h.isOfflineChat())
					{
						h.handleMessageEvent(m);
					}
				}
			}
		}
	}
    /**
     * Popup add-ons waiting for a window, keyed by partner ID; handleCreateChatHandler takes and
     * removes an entry when that partner's window opens. One add-on is kept per partner, and a
     * later one replaces an earlier one.
     */
    HashMap<String, PopupAddOn> pendingAddons = new HashMap<String, PopupAddOn>(2);

	/**
	 * Shows a popup add-on in the matching window, found by conversation ID or else by partner and
	 * connection without rekeying. With no window, it asks for a one-to-one connection open
	 * flagged isFileTransferReq and parks the add-on until handleCreateChatHandler creates the
	 * window. A null conversation ID does nothing.
	 */
	void handlePopupAddon(MessageEvent me) {

		PopupAddOn addon = (PopupAddOn) me.getProperty("addon"); //$NON-NLS-1$
		String conversationID = (String) me.getProperty("conversationID"); //$NON-NLS-1$
		String partnerUID = (String) me.getProperty("partnerID"); //$NON-NLS-1$
		String partnerLoginID = (String) me.getProperty("partnerLoginID"); //$NON-NLS-1$
		String connectionUid = (String) me.getProperty("connectionUID"); //$NON-NLS-1$
		if ( conversationID != null ) {
			if ( _conversations != null ) {
				ImChatWindowHandler h = _conversations.get( conversationID);
				if ( h == null ) {
					h = getWindowByPartnerID( partnerUID, conversationID, connectionUid, false);
				}
				if ( h == null )
				{
					MessageEvent showChat = new MessageEvent(MessageEventConstants.ImTextConnectionOpen);
					showChat.setProperty("connectionUID", connectionUid); //$NON-NLS-1$
					showChat.setProperty("partnerID", partnerUID); //$NON-NLS-1$
					showChat.setProperty("partnerLoginID", partnerLoginID); //$NON-NLS-1$
					showChat.setProperty("isFileTransferReq", true); //$NON-NLS-1$
					MessageProcessor.getInstance().postMessageEvent(showChat);
					pendingAddons.put(partnerUID,addon);
				}

                
				// The window is told to notify and, when it sits in a tabbed window, the tab is
				// flagged as having incoming activity.
				if ( h != null ) {
					
					h.createPopupMessageArea(addon);
					h.doNotifyWindow(false);
					ImChatWindow tabbedWindow = findTabbedWindow(h);
					if (tabbedWindow != null)
						tabbedWindow.notifyIncoming(h);
				}
			}
		}
	}

	/**
	 * Applies one participant entering or leaving an n-way chat; unknown conversations are
	 * ignored.
	 */
	protected void handleNwayUserEnterExit(MessageEvent m)
	{
		String conversationID = (String) m.getProperty("conversationID"); //$NON-NLS-1$
		String connectionUid = (String) m.getProperty("connectionUID"); //$NON-NLS-1$
		if (conversationID == null)
		{
			return;
		}
		ImChatWindowHandler h = _conversations.get(conversationID);

		if (h == null)
		{
			return;
		}
		String userId = (String) m.getProperty("partnerUID");
		String windowpartneruid = (String) m.getProperty("partnerID"); //$NON-NLS-1$
		String loginId = (String) m.getProperty("partnerLoginID"); //$NON-NLS-1$
		String alias = (String) m.getProperty("partnerAlias"); //$NON-NLS-1$
		// -99 stands for no status property and is then not applied to a new partner.
		int imstatus = m.getProperty("status") != null ? ((Integer) m.getProperty("status")).intValue() : -99; //$NON-NLS-1$ //$NON-NLS-2$
		String partnerDisplayName = (String) m.getProperty("partnerDisplayName"); //$NON-NLS-1$
        Boolean isUserExternal = (Boolean) m.getProperty("isExternal"); //$NON-NLS-1$
		// System messages are appended by default; a non-empty appendSystemMessage property keeps
		// them only when it is exactly "true", so "false" and "TRUE" both suppress them.
		boolean appendMessage = true;
		String append = (String) m.getProperty("appendSystemMessage");
		if(append!=null && !append.equals("")){//$NON-NLS-1$
			appendMessage  = append.equals("true"); //$NON-NLS-1$
		}

		String action = (String)m.getProperty("action");  //$NON-NLS-1$
		boolean selfJoined = false;

		Object selfJoinedObj = m.getProperty("selfJoined");  //$NON-NLS-1$
		if(selfJoinedObj != null)
			selfJoined = ((Boolean)selfJoinedObj);  

		// Without a partner ID the alias is used to find or create the partner.
		if (windowpartneruid == null && alias != null) {
			windowpartneruid = alias;
		}

		{
			// The action property is compared without a null check, so events reaching here must
			// carry it; values other than "enter" and "exit" change nothing.
			if (action.equals("enter")){ //$NON-NLS-1$
				ImChatWindowPartner p = null;
				// Enter with a null or empty ID does nothing.
				if(windowpartneruid!=null){
					if (!windowpartneruid.isEmpty()) {
						boolean currentlyEntered = false;
						// An ID equal to the local user's contact ID, ignoring case, takes the
						// self branch below instead.
						if (!windowpartneruid.equalsIgnoreCase(h._localPartner.getContactId())) {
							p = h.getPartnerInternal(windowpartneruid);
							if (p != null) {
								// The previous join state is read before it is overwritten so a
								// repeated enter for someone already joined does not produce a
								// second entered message.
								currentlyEntered = p.getJoinState() == ImChatWindowPartner.JOINED;
								p.setJoinState(ImChatWindowPartner.JOINED);
								
								
								// When offline participants are hidden, a returning partner must
								// be added back to the list.
								if (!ImChatPlugin.getDefault().getPrefAsBoolean("showOfflineParticipants")) //$NON-NLS-1$
									h.addPartner(p);
								h.resetNwayRichTextEnable();
								p.setPersonLoginId(loginId);

								// If the partner's person no longer has the event's user ID, the
								// person is swapped for the one with that ID; an external person
								// keeps the display name already shown.
								if (!p.getPerson().getId().equals(userId)) {
									Person person = PeopleUtil.getPersonById(userId);
									if (person != null) {
										if (person.isExternal()) {
 											// keep the display name already shown for external users
											person.setDisplayName(p.getPerson().getDisplayName());
										}
										p.setPerson(person);
									}
								}
								h.updatePartnerList(p, null);
								h.redrawList();
								h.updateToolBars(null, false);
							} else {
								// A new partner is built; an external person, or one without
								// directory data, takes partnerDisplayName when present.
								Person newPerson = PeopleUtil.getPerson(windowpartneruid, connectionUid, (isUserExternal != null ? isUserExternal : false));

								if (newPerson.isExternal() || newPerson.getDirectoryInfo() == null) {
									if (partnerDisplayName != null)
										newPerson.setDisplayName(partnerDisplayName);
								}
								p = new ImChatWindowPartner(newPerson, loginId);
								if (imstatus != -99)
									p.setStatus(imstatus);
								p.setJoinState(ImChatWindowPartner.JOINED);
								h.addPartner(p);
								h.resetNwayRichTextEnable();
								h.updateToolBars(null, false);
							}
							// For external people the entry is recorded but the entered message is
							// skipped unless the event carries appendMessageForExternal.
							if (p.getPerson() != null && p.getPerson().isExternal()) {
								// don't add system message for external users
								Object appendExternalMessage = m.getProperty("appendMessageForExternal");
								if (appendExternalMessage == null)
									return;
							}
						} else {
							// Self entry: the local partner is marked joined, and when the event
							// says the local user joined, the participant list is reset before the
							// local partner is added back.
							p = h._localPartner;
							currentlyEntered = p.getJoinState() == ImChatWindowPartner.JOINED;
							p.setPersonLoginId(loginId);
							p.setJoinState(ImChatWindowPartner.JOINED);
							if (selfJoined) {
								h.resetParticipantList();
							}
							h.addPartner(p);
							h.resetNwayRichTextEnable();
							h.updateToolBars(null, false);
						}

						// The status text and transcript message appear only on a change from not
						// joined to joined; the message uses the event's timestampms when present,
						// otherwise the current time.
						if (!currentlyEntered) {
							h.setStatusText(NLS.bind(com.ibm.collaboration.realtime.chatwindow.strings.Messages.entered_the_chat, p.getName()));
							if (appendMessage) {
								Long timeInMillisecons = (Long) m.getProperty("timestampms"); //$NON-NLS-1$
								Date timestamp = new Date();
								if (timeInMillisecons != null) {
									timestamp.setTime(timeInMillisecons);
								}
								h.appendSystemMessage(NLS.bind(com.ibm.collaboration.realtime.chatwindow.strings.Messages.entered_the_chat, p.getName()), false, timestamp, "system_msg_userjoin"); //$NON-NLS-1$
							}
						}
					}
				}

			} else if (action.equals("exit"))//$NON-NLS-1$
			{ // exit chat 
				// Exit for an unknown partner is ignored.
				ImChatWindowPartner p = h.getPartnerInternal(windowpartneruid);
				if(p==null){
					return;
				}
				
				// The exit is ignored unless the login IDs match, with both null counting as a
				// match. Example: stored "L1" with event "L2" returns, stored null with event "L2"
				// returns, both null goes on.
				if ( (p.getPersonLoginId() != null && !p.getPersonLoginId().equals(loginId)) ||
					 (loginId != null && !loginId.equals(p.getPersonLoginId())) )
				{
					return;
				}
				if (p.getPerson() != null && p.getPerson().isExternal()) {
					// dont add system message for external users
				
					Object appendExternalMessage = m.getProperty("appendMessageForExternal");
					if (appendExternalMessage == null)
						return;
				}

				try
				{
					// Blocks the calling thread for 500 ms before the partner status is read
					// below; an interrupt ends the wait early and is swallowed.
					Thread.sleep(500);
				} catch (InterruptedException e)
				{
				}

				if (p.getStatus() == 0) // partner already offline: report offline instead of leaving
				{
					h.setStatusText(NLS.bind(Messages.soAndSoIsOffline, p.getName()));
					if (appendMessage) {
						Long timeInMillisecons = (Long) m.getProperty("timestampms"); //$NON-NLS-1$
						Date timestamp = new Date();
						if(timeInMillisecons!=null)
						timestamp.setTime(timeInMillisecons);
						h.appendSystemMessage(NLS.
								bind(Messages.soAndSoIsOffline,
										p.getName()), false, timestamp, "system_msg_userstatus"); //$NON-NLS-1$
						// partner joinState stays joined when showing offline msg
						p.setJoinState(ImChatWindowPartner.JOINED);
					}
				} else {
					// For any status other than zero the left message is shown and the partner
					// moves to LEFT; in the branch above the state is set to joined only when the
					// message is appended.
					h.setStatusText(NLS.bind(com.ibm.collaboration.realtime.chatwindow.strings.Messages.left_the_chat, p.getName()));
					if (appendMessage) {
						Long timeInMillisecons = (Long) m.getProperty("timestampms"); //$NON-NLS-1$
						Date timestamp = new Date();
						if (timeInMillisecons != null)
							timestamp.setTime(timeInMillisecons);
						h.appendSystemMessage(NLS.bind(com.ibm.collaboration.realtime.chatwindow.strings.Messages.left_the_chat, p.getName()), false, timestamp, "system_msg_userjoin"); //$NON-NLS-1$
					}
					p.setJoinState(ImChatWindowPartner.LEFT);
				}
				// The partner is removed either way; hidePartner runs first only when offline
				// participants are hidden.
				if (!ImChatPlugin.getDefault().getPrefAsBoolean("showOfflineParticipants")) //$NON-NLS-1$
					h.hidePartner(p);
				h.removePartner(p);
				h.resetNwayRichTextEnable();
				h.updateToolBars(null, false);
				p.typing = false;
				h.updatePartnerList(p, null);
				h.redrawList();
			}
		}
	}

	/**
	 * Records that an invitee declined: the partner, found by partnerID or else by partnerAlias,
	 * gets a declined message and DECLINED state, and is hidden when offline participants are
	 * hidden. Unknown conversations and missing IDs are only logged.
	 */
	protected void handleNwayDeclined(MessageEvent m)
	{
		String conversationID = (String) m.getProperty("conversationID"); //$NON-NLS-1$

		if (conversationID != null)
		{
			ImChatWindowHandler handler = _conversations.get(conversationID);
			if (handler != null)
			{
				Long timeInMillisecons = (Long) m.getProperty("timestampms"); //$NON-NLS-1$
				Date timestamp = new Date();
				if (timeInMillisecons != null)
					timestamp.setTime(timeInMillisecons);
				String alias = (String) m.getProperty("partnerID"); //$NON-NLS-1$
                String partnerAlias = (String) m.getProperty("partnerAlias"); //$NON-NLS-1$
                if ((alias == null) && (partnerAlias != null))
                {
                    alias = partnerAlias;
                }
				ImChatWindowPartner partner = handler.getPartnerInternal(alias);
			
				if (partner != null)
				{
					handler.appendSystemMessage(NLS.
							bind(com.ibm.collaboration.realtime.chatwindow.strings.Messages.declined_to_join_the_chat,
									partner.getName()), false, timestamp, "system_msg_userjoin"); //$NON-NLS-1$
					partner.setJoinState(ImChatWindowPartner.DECLINED);
					if (!ImChatPlugin.getDefault().getPrefAsBoolean("showOfflineParticipants")) //$NON-NLS-1$
						handler.hidePartner(partner);
				}

			} else {
				if(logger.isLoggable(Level.INFO)) {
					logger.log(Level.INFO, new StringBuilder("Declining nway chat invitation, no window handler for conversation: ").append(conversationID).toString()); //$NON-NLS-1$
				}
			}
		}else {
			logger.log(Level.INFO, "Declining nway chat invitation, no conversationID");   //$NON-NLS-1$
		}
	}


	/**
	 * Sends a handler's prelogue text once, as n-way or one-to-one text depending on the window,
	 * and echoes it into the transcript unless hidden. The field is cleared afterwards, so a
	 * second call sends nothing. The window must have a first partner, whose IDs go into the
	 * event.
	 */
	protected void sendPrelogueText(ImChatWindowHandler handler)
	{
		MessageEvent m = null;
		if (handler.prelogueText != null)
		{
			if (handler.isMultiChat())
			{
				m = new MessageEvent(MessageEventConstants.ManyToManyTextSend);
			} else
			{
				m = new MessageEvent(MessageEventConstants.ImTextSend);
			}

			m.setProperty("connectionUID", handler._connectionUID); //$NON-NLS-1$
			m.setProperty("conversationID", handler.getConversationId()); //$NON-NLS-1$
			m.setProperty("partnerUID",  handler.getFirstPartner().getPerson().getId()); //$NON-NLS-1$
			m.setProperty("partnerID", handler.getFirstPartner().getContactId()); //$NON-NLS-1$
			m.setProperty("text", handler.prelogueText); //$NON-NLS-1$
			
			MessageProcessor.getInstance().postMessageEvent(m);
			if (!handler.hidePrelogueText) {
				// do not append text if set to hide prologue text
				handler.appendText(handler._localPartner, handler.prelogueText, true, false, null, null, -1);
			}
		}
		handler.prelogueText = null;
	}

	/**
	 * Same pattern as sendPrelogueText for the epilogue text: send once, echo unless hidden, then
	 * clear.
	 */
	protected void sendEpilogueText(ImChatWindowHandler handler)
	{
		MessageEvent m = null;
		if (handler.epilogueText != null)
		{
			if (handler.isMultiChat())
			{
				m = new MessageEvent(MessageEventConstants.ManyToManyTextSend);
			} else
			{
				m = new MessageEvent(MessageEventConstants.ImTextSend);
			}
			m.setProperty("connectionUID", handler._connectionUID); //$NON-NLS-1$
			m.setProperty("conversationID", handler.getConversationId()); //$NON-NLS-1$
			m.setProperty("partnerUID",  handler.getFirstPartner().getPerson().getId()); //$NON-NLS-1$
			m.setProperty("partnerID", handler.getFirstPartner().getContactId()); //$NON-NLS-1$
			m.setProperty("text", handler.epilogueText); //$NON-NLS-1$
			
			MessageProcessor.getInstance().postMessageEvent(m);
			
			if (!handler.hideEpilogueText) {
				// do not append text if set to hide epilogue text
				handler.appendText(handler._localPartner, handler.epilogueText, true, false, null, null, -1);
			}
		}
		handler.epilogueText = null;
	}

	/**
	 * Posts an event from a system Job rather than the calling thread, stamping it with the chat
	 * event handler's source ID first. Two calls schedule two jobs, and the job framework may run
	 * them in either order.
	 */
	public void postMessageEvent(final MessageEvent messageEvent)
	{
		Job job = new Job("postMessageEventJob") {  //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor)	{
				messageEvent.setSourceID(ImChatEventHandler.ID);
				MessageProcessor.getInstance().postMessageEvent(messageEvent);
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Brings the tabbed window holding the conversation to the front, if any, then flashes the
	 * conversation's own window.
	 */
	public void flashWindow(String conversationId)
	{
		ImChatWindowHandler handler =  _conversations.get(conversationId);
		if (handler != null)
		{
			ImChatWindow tabbedWindow = findTabbedWindow(handler);
			if(tabbedWindow != null){
				tabbedWindow.getShell().forceActive();
			}
			handler.flashWindowOnly();
		}
	}
	/**
	 * Focuses a conversation unless its handler is abandoned, raising its tabbed window first when
	 * it has one.
	 */
	public void forceFocus(String conversationId)
	{
		ImChatWindowHandler handler =  _conversations.get(conversationId);
		if (handler != null)
		{
			if ( !handler.isAbandoned() )
			{
				ImChatWindow tabbedWindow = findTabbedWindow(handler);
				if(tabbedWindow != null){
					tabbedWindow.getShell().forceActive();
				}
				handler.forceFocus();
			}
		}

	}
	/**
	 * System-tray item shared by all conversations, created on first use in showTrayIcon.
	 */
	BlinkingTrayItem item = null;


	/**
	 * Adds or removes a conversation's entry in the tray tooltip and sets blinking to match, on
	 * the display thread. The tray item is built on the first call, visible only while blinking,
	 * with a tooltip buffer and a click action.
	 */
	public void showTrayIcon(final boolean show, final String convId, final HashMap ctx)
	{
		DisplayLoop.getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				if (item == null)
				{
					item = new BlinkingTrayItem(Display.getDefault().getSystemTray(), SWT.NONE);
					if (item != null){
						item.setVisibleOnlyWhenBlinking(true);
						item.setImage(ImChatPlugin.getDefault().getImage("images/ST_Awns_Logo.png")); //$NON-NLS-1$
						item.setInvertedImage(ImChatPlugin.getDefault().getImage("images/oneui/ST_Awns_Task_Bar_Flashing_Alert.png")); //$NON-NLS-1$
						MultilineTextBuffer mtb = new MultilineTextBuffer(com.ibm.collaboration.realtime.chatwindow.strings.Messages.systray_message_header, 10, com.ibm.collaboration.realtime.chatwindow.strings.Messages.systray_message_more);
						mtb.setFooterText(com.ibm.collaboration.realtime.chatwindow.strings.Messages.systray_message_end);
						item.setTooltipTextBuffer(mtb);
						item.setRunnable(new Runnable()
						{
							@Override
							public void run()
							{
								// Clicking opens the most recently added tooltip entry, the last
								// index; with no entries the click does nothing.
								if (item.getNumberOfTooltipEntries() > 0)
								{
									HashMap ctx = item.getTooltipContextAt(item.getNumberOfTooltipEntries() - 1);
									if (ctx != null)
									{
										String convId = (String) ctx.get("conversationID"); //$NON-NLS-1$
										ImChatWindowHandler handler = _conversations.get(convId);
										ImChatWindow tabbedWindow = findTabbedWindow(convId);
										// If the conversation still has a window, a standalone one
										// is focused through forceFocus and a tabbed one is
										// restored, raised and switched to that tab, then the
										// window's tray notice is turned off. Otherwise only the
										// tabbed window is raised, if any, and blinking stops.
										if (handler != null){
											if(tabbedWindow == null){
												forceFocus(convId);
											} else {
												tabbedWindow.getShell().setMinimized(false);
												tabbedWindow.getShell().forceActive();
												tabbedWindow.setCurrentChat(handler);
											}
											handler.showTrayIcon(false);
										} else {
											if(tabbedWindow != null && tabbedWindow.getShell() != null){
												tabbedWindow.getShell().forceActive();
											}
											item.blinkIcon(false);
										}
									}

									return;
								}	

							}
						});
					}
				}
				if(item !=null){
					if (show)
					{
						item.appendTooltipText(convId, ctx);
					}
					else
					{
						item.removeTooltipText(convId);
					}
					// Blinking follows the show flag passed in this call.
					item.blinkIcon(show);
				}

			}
		});

	}

	/**
	 * Does nothing until showTrayIcon has created the tray item.
	 */
	protected void hideBlinkingTrayIcon() {
		if (item != null) {
			item.hideIcon();
		}
	}

	/**
	 * Routes a rich-text enable or disable event through the plugin's controller: first by
	 * conversation ID, then by partner and connection without rekeying, and as a last step creates
	 * a window when createChatWindow is "true" in any letter case.
	 */
	protected void handleImRichTextEnabledDisabled(MessageEvent m)
	{
		String cnvId = (String) m.getProperty("conversationID"); //$NON-NLS-1$
		String cnntId = (String) m.getProperty("connectionUID"); //$NON-NLS-1$
		String createChatWindow = (String) m.getProperty("createChatWindow"); //$NON-NLS-1$
		String partnerID = (String) m.getProperty("partnerID"); //$NON-NLS-1$

		ImChatController imController = ImChatPlugin.getDefault().getImChatController();
		ImChatWindowHandler h = imController._conversations.get(cnvId);

		if (h != null)
		{
			h.handleImRichTextEnableDisable(m);
		}
		else
		{
			ImChatWindowHandler h0 = imController.getWindowByPartnerID(partnerID, cnvId, cnntId, false);
			if (h0 != null)
			{
				h0.handleImRichTextEnableDisable(m);
			}
			else
				if (Boolean.valueOf(createChatWindow))
				{
					handleCreateChatHandler(m);
				}
		}
	}

	/**
	 * Turns idle one-to-one windows into offline chats. A window qualifies when it has exactly one
	 * non-null participant, is not multi-chat, is not active, and the people plugin allows offline
	 * chat with that person; it then gets rich text, loses image transfer, switches to offline
	 * mode and reruns its status job.
	 */
	public void enableOfflineChatWindows()
	{
		if (_conversations != null)
		{
			Set<String> keys = _conversations.keySet();

			Iterator<String> i = keys.iterator();
			while (i.hasNext())
			{
				ImChatWindowHandler handler = _conversations.get(i.next());
				Person[] partners = handler.getParticipants();
				if (partners != null && partners.length == 1)
				{
					if (partners[0] != null)
					{
						if (!handler.isMultiChat() && PeoplePlugin.getDefault().canOfflineChatWith(partners[0]))
						{
							if(!handler.isChatActive())
							{

								handler.setRichTextBytesCapable(true);
								handler.setRichTextEnabled(true);
								handler.setImageTransferEnabled(false);
								handler.switchToOfflineChat(partners[0]);
								handler.runStatusChangedJob(handler.getFirstPartnerInternal(), 0);
							}
						}
					}
				}
			}
		}
	}

	protected void handleCreateChatHandler(final MessageEvent eventm)
	{
		// Central path from an open, receive or create event to a window. Until preload is done,
		// every event is queued and later handled in arrival order by setDonePreload or the
		// preload job listener.
		if(!donePreload){
			if(cachedEvents == null) cachedEvents = new ArrayList<MessageEvent>(2);
			cachedEvents.add(eventm);
			return;
		}
		if (PerformanceMgr.trackPerformanceEvents()) PerformanceMgr.trackPerformanceEvent("chat.window.create.handler.begin", System.currentTimeMillis()); //$NON-NLS-1$
		long startTime = -1;
		if (logger.isLoggable(Level.FINE))
		{
			startTime = System.currentTimeMillis();
			logger.log(Level.FINE,new StringBuilder("event.code=").append(eventm.getMessageEventCodeString()).toString()); //$NON-NLS-1$
		}

		try
		{

			// Tabs decide whether a new handler goes into a tabbed window or gets its own window.
			boolean chatTabs = CorePlugin.getDefault().useChatTabs();

			boolean sortTabs = ImChatPlugin.getDefault().getPrefAsBoolean(SORTTABS);

			// variable initializations
			boolean manualOpen_m = eventm.matches(MessageEventConstants.ImTextConnectionOpenSuccess);

			// Only a successful one-to-one open or a received one-to-one message may reuse a live
			// window found by partner; a successful open is also what counts as a manual open.
			boolean athenticatedEvent = (eventm.matches(MessageEventConstants.ImTextConnectionOpenSuccess) || eventm.matches(MessageEventConstants.ImTextReceived));
			// Decides whether the window counts as started by the other side: a received message,
			// or createChatWindow exactly "true".
			boolean receivingIncomingImMsg = eventm.matches(MessageEventConstants.ImTextReceived) || ("true".equals((String) eventm.getProperty("createChatWindow"))); //$NON-NLS-1$ //$NON-NLS-2$
			// Events that belong to an n-way chat; a one-to-one window found for one of these is
			// not reused.
			boolean isNwayReceiveMessage = eventm.matches(MessageEventConstants.ManyToManyCreateSuccess)
					|| eventm.matches(MessageEventConstants.ManyToManyTextReceived)
					|| eventm.matches(MessageEventConstants.ManyToManyTranscriptReceived);
			// Example: a received message with no isImOpen gives false, while a successful open
			// with no isImOpen gives true; an explicit Boolean is used in either case, and other
			// event types stay false.
			boolean isImOpen = false;
			if (eventm.getProperty("isImOpen") != null && eventm.matches(MessageEventConstants.ImTextReceived)) {
				isImOpen = (boolean)(Boolean)eventm.getProperty("isImOpen");
			}
			if (!isImOpen && eventm.matches(MessageEventConstants.ImTextConnectionOpenSuccess)) {
				
				isImOpen = eventm.getProperty("isImOpen")!=null?(boolean)(Boolean)eventm.getProperty("isImOpen"):true;
			}

			boolean isNewHandler = false;
			boolean isAsyncIm = false;
			boolean isOfflineChat = false;
			// Set for chats rejoined across sessions, which skip the start-of-chat warnings at the
			// end.
			if(eventm.getProperty("rejoinedAcrossSession")!=null){ //$NON-NLS-1$
				isAsyncIm = (Boolean)eventm.getProperty("rejoinedAcrossSession"); //$NON-NLS-1$
			}
			
			if (eventm.getProperty("offlineChat") != null) //$NON-NLS-1$
			{
				isOfflineChat = ((Boolean) eventm.getProperty("offlineChat")).booleanValue(); //$NON-NLS-1$
			}

			String connectionUID = (String) eventm.getProperty("connectionUID"); //$NON-NLS-1$
			String conversationID = (String) eventm.getProperty("conversationID"); //$NON-NLS-1$
			String localID = (String) eventm.getProperty("localID"); //$NON-NLS-1$
			String localAlias = (String) eventm.getProperty("localAlias"); //$NON-NLS-1$
			String partnerID = (String) eventm.getProperty("partnerID"); //$NON-NLS-1$
			String partnerLoginID = (String) eventm.getProperty("partnerLoginID"); //$NON-NLS-1$
			String partnerAlias = (String) eventm.getProperty("partnerAlias"); //$NON-NLS-1$
			String nwaySubject = (String) eventm.getProperty("title"); //$NON-NLS-1$
			String placeID = (String) eventm.getProperty("placeID"); //$NON-NLS-1$
			String initiator = (String) eventm.getProperty("initiator"); //$NON-NLS-1$
			// Encryption defaults to true; a Boolean is used as is, a String counts only when it
			// is exactly "true", and any other type keeps the default.
			Object propObj = eventm.getProperty("encryptedConversation"); //$NON-NLS-1$
			boolean encryptedConversation = true;
			if (propObj instanceof Boolean) {
				encryptedConversation = (Boolean) propObj;
			} else if (propObj instanceof String) {
				encryptedConversation = "true".equals((String) propObj); //$NON-NLS-1$
			}
			// Reuse defaults to true when the property is absent; a Boolean is used as is, a
			// String counts only when exactly "true", and any other type turns reuse off, so an
			// Integer 1 disables it.
			Object reuseConv = eventm.getProperty("reuseConversation"); //$NON-NLS-1$
			boolean reuseIfActive = true;
			if (eventm.getProperty("reuseConversation") != null) //$NON-NLS-1$
			{
				if (reuseConv instanceof Boolean)
				{
					reuseIfActive = (Boolean) reuseConv;
				} else if (reuseConv instanceof String)
				{
					reuseIfActive = "true".equals((String) reuseConv); //$NON-NLS-1$
				} else
				{
					reuseIfActive = false;
				}
			}
			// Names the tabbed window to use; null means the default one.
			String tabName = (String) eventm.getProperty("tabName"); //$NON-NLS-1$

			// Text for a many-to-many conversation marked as dying is dropped here, before any
			// window lookup.
			if (eventm.matches(MessageEventConstants.ManyToManyTextReceived))
			{
				// if this n-way conv is in in the dying set, we want to ignore
				// it
				// this is a special case because no-one is left in the chat to
				// tell us
				if (ImChatPlugin.getDefault().getImChatController().dyingManyToManyConversations.contains(conversationID))
				{
					if (logger.isLoggable(Level.FINE))
					{
						logger.log(Level.FINE, LogMessages.ImChatController_6);
					}
					return;
				}
			}

			ImChatWindowHandler handler = null;
			// retrieve the ImChatWindow handler
			try
			{
				// incoming messages on the wire are marked as "incomingMessage"
				boolean bIncomingMsg = (eventm.getProperty("incomingMessage") != null && ((Boolean) eventm.getProperty("incomingMessage")));//$NON-NLS-1$//$NON-NLS-2$
				// Events marked incomingMessage do not create a window in this block: they only
				// find one by conversation, by partner with rekeying, or by reclaiming a dead one,
				// and then return. A NullPointerException or ClassCastException here is swallowed,
				// and the event then continues down the normal path below.
				if (bIncomingMsg)
				{
					// look for a handler for this conversation
					handler = ImChatPlugin.getDefault().getImChatController()._conversations.get(conversationID);

					// no handler, if this is a p2p chat try to find a handler
					// by person
					if (handler == null && athenticatedEvent && reuseIfActive)
						handler = ImChatPlugin.getDefault().getImChatController().getWindowByPartnerID(partnerID, conversationID, connectionUID, true);

					// look for a dead handler for this conversation
					if (handler == null && reuseIfActive)
					{
						// Reclaiming is skipped when the sender asked not to reuse conversations.
						handler = ImChatPlugin.getDefault().getImChatController().reclaimDeadIMWindow(athenticatedEvent, connectionUID, conversationID, partnerID, placeID);
					}

					// if we got a handler, and it is p2p and the event is NWay,
					// reset handler to null
					if (handler != null && !handler.isMultiChat() && isNwayReceiveMessage)
						handler = null;

					// handler exists and is multi-chat, 
					// just append system message about the person who says something
					if (handler != null && handler.isMultiChat())
					{
						// For a multi-chat window the sender is announced as having entered, using
						// partnerAlias.
						handler.appendSystemMessage(NLS.bind(com.ibm.collaboration.realtime.chatwindow.strings.Messages.entered_the_chat, partnerAlias));
					}
					if (handler != null && !handler.isMultiChat())
					{
						// A reused one-to-one window is made active, leaves offline mode and has
						// its partner status refreshed; a manual open also enables it, and a
						// self-chat gets rich text.
						handler.setIsChatActive(true);	
						handler.switchToNormalChat();
						handler.runStatusChangedJob(handler.getFirstPartnerInternal(), 0);
						if (manualOpen_m)
						{
							handler.setDisabled(false);

							Boolean status = null;
							if (handler.isChatWithYourself)
							{
								status = true;
								handler.setRichTextBytesCapable(status);
								handler.setRichTextEnabled(status);
							}
						}
						handler.setDimmed(false);

					}
					return;
				}
			}
			catch (NullPointerException npe)
			{
			} // ignore these
			catch (ClassCastException cce)
			{
			} // ignore these

			// Window display name: the local ID, replaced by the local alias when present, and for
			// n-way events by the displayName property, which may be null.
			String displayName = localID;
			if (localAlias != null) displayName = localAlias;
			if (isNwayReceiveMessage) {
				displayName = (String) eventm.getProperty("displayName"); //$NON-NLS-1$
			}

			String prelogueText = null;
			String prologueText = null;
			String epilogueText = null;
			boolean hidePrelogueText = false;
			boolean hidePrologueText = false;
			boolean hideEpilogueText = false;
			// 1 when a pending open says the chat is online, 0 when it says offline or when no
			// pending open exists; used below to decide offline mode.
			int imIsOpen = 0;

			String fjTopic = null;
			String fjChannel = null;
			String fjChannelID = null;

			if (eventm.matches(MessageEventConstants.ImTextConnectionOpenSuccess) || eventm.matches(MessageEventConstants.ManyToManyCreateSuccess))
			{
				// Locking the table makes the check, read and removal one step, so a pending open
				// is consumed by one event only.
				synchronized (ImChatPlugin.getDefault().getImChatController()._pendingOpens)
				{
					// Example: connection "cx" and conversation "c7" give key "cx:c7".
					String convPartId = connectionUID + ":" + conversationID; //$NON-NLS-1$
					if (ImChatPlugin.getDefault().getImChatController()._pendingOpens.containsKey(convPartId))
					{
						MessageEvent me = (MessageEvent) ImChatPlugin.getDefault().getImChatController()._pendingOpens.get(convPartId);
						if (me != null) {
							prelogueText = (String) me.getProperty("prelogueText"); //$NON-NLS-1$
							prologueText = (String) me.getProperty("prologueText"); //$NON-NLS-1$
							epilogueText = (String) me.getProperty("epilogueText"); //$NON-NLS-1$
							
							fjTopic = (String) me.getProperty("FreeJamTopic");
							fjChannel = (String) me.getProperty("FreeJamChannel"); //$NON-NLS-1$
							fjChannelID = (String) me.getProperty("FreeJamID"); //$NON-NLS-1$
							if (me.getProperty("offlineChat") != null) //$NON-NLS-1$
							{
								imIsOpen = ((Boolean) me.getProperty("offlineChat")).booleanValue() ? 0 : 1; //$NON-NLS-1$
							} else
							{
								imIsOpen = 1;
							}
						}
						// Bit flags hide text from the local transcript: 0x1 the prelogue, 0x2 the
						// prologue, 0x4 the epilogue. Example: 5 hides the prelogue and the
						// epilogue.
						Object objTextFlags = me.getProperty("hideTextFlags"); //$NON-NLS-1$
						if (objTextFlags != null && (objTextFlags instanceof Integer))
						{
							int flags = ((Integer) objTextFlags).intValue();
							if ((flags & 0x1) > 0)
							{
								hidePrelogueText = true;
							}
							if ((flags & 0x2) > 0)
							{
								hidePrologueText = true;
							}
							if ((flags & 0x4) > 0)
							{
								hideEpilogueText = true;
							}
						}

						// Removed so a second success event for the same conversation does not
						// reuse these texts.
						ImChatPlugin.getDefault().getImChatController()._pendingOpens.remove(convPartId);
						me = null;
					}
				}
			}

			// Lookup order for other events: exact conversation ID, then a live one-to-one window
			// for the partner rekeyed to this conversation, then a dead window, and only then a
			// new handler.
			handler = _conversations.get(conversationID);
			if (handler == null && athenticatedEvent && reuseIfActive) {
				handler = getWindowByPartnerID(partnerID,conversationID, connectionUID, true);
				// A one-to-one window is not reused for an n-way event.
				if (handler != null && !handler.isMultiChat() && isNwayReceiveMessage) {
					handler = null;
				}
			}

			// if we could not find a handler for this conversation there are two possibilities
			// 1) This conversation is "new" for us
			// 2) previously we were in this conversation but some event has caused it to be orphaned
			if (handler == null)
			{
				if (reuseIfActive)
				{
					handler = reclaimDeadIMWindow(athenticatedEvent,connectionUID, conversationID, partnerID, placeID);
					if (handler != null && !handler.isMultiChat() && isNwayReceiveMessage) {
						handler = null;
					}
				}

				// new conversation
				if (handler == null)
				{
					// New window: built with the event's source, connection and conversation, then
					// given chat activities, the local partner, initiator and DND flags, offline
					// mode, the remote partner, display name, metadata and transcript permission
					// before it is shown.
					handler = new ImChatWindowHandler(eventm.getSourceID(), connectionUID, conversationID);
					handler.setIsOpenByIm(isImOpen);
					isNewHandler = true;
					addChatActivities(handler, eventm);
					Person partner = getPerson(eventm);
					
					if (partner != null)
					{
						// Capability is only logged here; rich text for a new window is set below
						// for self-chats and offline chats.
						boolean isRichTextCapable = partner.isCapabilitySupported(partnerLoginID, "richText"); //$NON-NLS-1$
						if (logger.isLoggable(Level.FINE))
						{
							logger.log(Level.FINE, NLS.bind(LogMessages.ImChatController_1, new Object[] { Boolean.valueOf(isRichTextCapable), partner.getContactId(), partnerLoginID }));
						}
					}

					ImChatWindowPartner localPartner = new ImChatWindowPartner(PeopleUtil.getPerson(localID, connectionUID));
					handler.setLocalPartner(localPartner);
					
					// A window opened by an incoming message is marked as not locally initiated.
					handler.setLocallyInitiated(!receivingIncomingImMsg);
					// When the local user is in DND the window may become passive; see
					// canChatWithDndStatus.
					handler.setCanAcceptChatWithDnd(canChatWithDndStatus(eventm, isImOpen));

					// Chatting with yourself always gets rich text and is marked as a self-chat.
					if (partner != null && partner.equals(localPartner.getPerson()))
					{
						handler.setRichTextBytesCapable(true);
						handler.setRichTextEnabled(true);
						handler.isChatWithYourself = true;
					}

					// Offline mode applies only when the event asks for it and no pending open
					// marked the chat online. Example: offlineChat true with no pending open
					// leaves imIsOpen at 0, so the window starts offline.
					if (isOfflineChat && !(imIsOpen == 1))
					{
						handler.setOfflineChat(true);
						handler.setRichTextBytesCapable(true);
						handler.setRichTextEnabled(true);
						handler.setImageTransferEnabled(false);
					}
					else if (handler.isOfflineChat()) {
						handler.switchToNormalChat();
					}
							
							

					// The remote partner is added only when the event names one;
					// handleNwayUserEnterExit adds others as they join.
					if (partnerID != null)
					{
						Person newPerson = PeopleUtil.getPerson(partnerID, connectionUID);
						handler.addPartner(new ImChatWindowPartner(newPerson, partnerLoginID));
					}

					handler._displayName = displayName;

					// Every chatmetadata entry is copied onto the handler as a meta property.
					HashMap metaProperties = (HashMap) eventm.getProperty("chatmetadata"); //$NON-NLS-1$
					if (metaProperties != null)
					{
						for (Iterator<Map.Entry<String, Object>> iter = metaProperties.entrySet().iterator(); iter.hasNext();)
						{
							Map.Entry<String,Object> entry = iter.next();
							handler.setMetaProperty(entry.getKey(), entry.getValue());
						}
					}

					Boolean allowTranscript = (Boolean) eventm.getProperty("allowTranscript"); //$NON-NLS-1$
					if (allowTranscript != null)
					{
						handler.allowTranscript = allowTranscript;
					}
					
					// If the tabbed window refuses the handler, the method returns before the
					// handler is stored in the table, so no window is registered for this
					// conversation.
					if ( chatTabs )
					{
						ImChatWindow tabbedWindow = getChatWindow(tabName);
						if ( !tabbedWindow.addChatWindowHandler(handler) ) return;
					}
					else
					{
						handler.initWindow();
					}
					
					if ( nwaySubject != null )
					{
						handler.setFullTitle(nwaySubject);						
					}
				} // end of "if we had no handler"

				// Applies isImOpen from the event to new and reclaimed handlers alike.
				setFlagIfNotOpenByConvoUpdate(eventm, handler);
				
				// Stored only after setup, so the chat-limit check that follows counts this
				// conversation.
				_conversations.put(conversationID, handler);
								
				if (chatTabs)
				{
					checkChatCount(_conversations.size(), getChatWindow(tabName).getShell());
				}				
				
				if (handler.isOfflineChat()) {
					Person person = getPerson(eventm);				
					handler.showOfflineChatAlert(person, !PeopleUtil.isStatusOffline(person));
				}
				// ImWindowOpened copies every property of the triggering event and adds whether it
				// was a one-to-one open or receive.
				MessageEvent openedme = new MessageEvent(MessageEventConstants.ImWindowOpened);
				openedme.setPropertiesMap(eventm.getPropertiesMap());
				openedme.setProperty("isIMMessage", athenticatedEvent); //$NON-NLS-1$
				MessageProcessor.getInstance().postMessageEvent(openedme);

			} else {// End of not having handler
                    // Check if DND needs to be enforced
                    handler.setCanAcceptChatWithDnd(canChatWithDndStatus(eventm, isImOpen));
					// An existing window switches to offline mode only if its chat is not active;
					// otherwise it is made active, its DND and open flags are refreshed, and it is
					// enabled and undimmed.
					if (isOfflineChat && !handler.isChatActive()) {
						handler.setOfflineChat(true);
						handler.setRichTextBytesCapable(true);
						handler.setRichTextEnabled(true);
						handler.setImageTransferEnabled(false);
						Person person = getPerson(eventm);
						handler.showOfflineChatAlert(person, !PeopleUtil.isStatusOffline(person));
						handler.runStatusChangedJob(
								handler.getFirstPartnerInternal(), 0);
					} else {
						if (handler.isChatActive() == false) {
							handler.setIsChatActive(true);
						}
						setFlagIfNotOpenByConvoUpdate(eventm, handler);
						handler.setCanAcceptChatWithDnd(canChatWithDndStatus(eventm, isImOpen));
						if (handler.isOfflineChat()
								&& PeopleUtil.isStatusDND(handler.getFirstPartnerInternal().getPerson())
								&& !manualOpen_m) {
								// offline chat with a DND partner that was not opened manually: switch to normal chat
							handler.runStatusChangedJob(
									handler.getFirstPartnerInternal(), 0);
							handler.switchToNormalChat();
						}
						handler.setDisabled(false);
						handler.setDimmed(false);
					} // end of "end of not having handler"
			}

			// For offline chats, tell the channel to open
			if (handler.isOfflineChat())
			{
				// Offline windows stay disabled until the offline channel reports it is open, and
				// an OfflineImOpen request for the person named by partnerUID is posted for this
				// conversation.
				handler.setDisabled(true);
				Person person = getPerson(eventm);
				MessageEvent me = new MessageEvent(MessageEventConstants.OfflineImOpen);
				me.setProperty("partnerUID", person.getId()); //$NON-NLS-1$
				me.setProperty("partnerID", person.getContactId()); //$NON-NLS-1$
				me.setProperty("communityID", person.getCommunityId()); //$NON-NLS-1$
				me.setProperty("conversationID", conversationID); //$NON-NLS-1$
				MessageProcessor.getInstance().postMessageEvent(me);
			}

			// Handle manual open situation from the UI
			if (manualOpen_m || eventm.matches(MessageEventConstants.ManyToManyCreateSuccess))
			{
				// Manual opens and n-way creations set up the window further; other events skip to
				// the sort and status steps.
				handler.setDimmed(false);
				String[] invitees = (String[])eventm.getProperty("invitees"); //$NON-NLS-1$

				if (handler.saveOverride)
				{
					handler.resendChatAttributes = true;
				}

				// Active or passive follows the DND decision made for this event.
				if (handler.CanAcceptChatWithDnd()) {
					handler.setActive();
				} else {
					handler.setPassive();
				}
				if (manualOpen_m)
				{
					// The texts from the pending open are stored on the handler, with their hide
					// flags, for sendPrelogueText and sendEpilogueText.
					handler.prelogueText = prelogueText;
					handler.prologueText = prologueText;
					handler.epilogueText = epilogueText;
					
					handler.hidePrelogueText = hidePrelogueText;
					handler.hidePrologueText = hidePrologueText;
					handler.hideEpilogueText = hideEpilogueText;
					// Files to embed become one FileEmbeddable each, posted together in a single
					// EmbedObject event; the sendDirectly property, when present with any value,
					// is passed on as "true".
					File[] embedLocations = (File[]) eventm.getProperty("embedfiles"); //$NON-NLS-1$
					if (embedLocations != null && embedLocations.length > 0) {
						ArrayList<Embeddable> embeddables = new ArrayList<Embeddable>();
						File[] files = embedLocations;
						int fileCount = embedLocations.length;
						for (int fileIndex = 0; fileIndex < fileCount; fileIndex++) {
							File embedLocation = files[fileIndex];
							embeddables.add(new FileEmbeddable(embedLocation));
						} 
							
							MessageEvent embedMessageEvent = new MessageEvent(ImChatPlugin.EmbedObject);
							embedMessageEvent.setProperty("connectionUID", connectionUID); //$NON-NLS-1$
							embedMessageEvent.setProperty("conversationID", conversationID); //$NON-NLS-1$
							embedMessageEvent.setProperty("partnerUID", (String) eventm.getProperty("partnerUID")); //$NON-NLS-1$
							embedMessageEvent.setProperty("embeddable", embeddables); //$NON-NLS-1$
							if((String)eventm.getProperty("sendDirectly") != null)//$NON-NLS-1$
								embedMessageEvent.setProperty("sendDirectly", "true"); //$NON-NLS-1$
							MessageProcessor.getInstance().postMessageEvent(embedMessageEvent);
					}

				} else
				{
					// N-way title: the displayName property, shown as a chat with the partner's
					// name when it names a partner in the window, otherwise beautified as a
					// contact ID. An empty title falls back to a chat with the initiator, then to
					// the default group-chat name.
					String chatTitle = (String) eventm.getProperty("displayName"); //$NON-NLS-1$
					if (chatTitle != null)
					{
						if (handler.getPartner(chatTitle) != null)
						{
							chatTitle = NLS.bind(com.ibm.collaboration.realtime.chatwindow.strings.Messages.InviteDialog_chat_with_existing, 
									handler.getPartner(chatTitle).getName());
						}
						else {
							chatTitle = PeopleUtil.beautifyContactId(chatTitle);
						}
					}

					if (chatTitle == null || chatTitle.length() == 0)
					{
						if (logger.isLoggable(Level.FINE))
						{
							logger.log(Level.FINE, NLS.bind(LogMessages.replace_empty_title_of_nwaychat, conversationID));
						}

						if (initiator != null && initiator.length() != 0)
						{
							Person person = PeopleUtil.getPerson(initiator, connectionUID);

							if (person != null) 
							{
								String temp = PeopleUtil.beautifyContactId(person.getDisplayName());
								chatTitle = NLS.bind(com.ibm.collaboration.realtime.chatwindow.strings.Messages.InviteDialog_chat_with_existing, temp);
							}
						}
					}

					if (chatTitle == null || chatTitle.length() == 0)
					{
						if (logger.isLoggable(Level.FINE))
						{
							logger.log(Level.FINE, NLS.bind(LogMessages.using_defaultTitle_for_nwaychat, conversationID));
						}
						chatTitle = com.ibm.collaboration.realtime.chatwindow.strings.Messages.defaultGroupChatDisplayName;
					}

					handler.chatDisplayName = chatTitle;

					handler.setPlaceID((String) eventm.getProperty("placeID")); //$NON-NLS-1$

					// Without a FreeJam ID from the pending open, the window becomes a multi-chat;
					// a server-based one also becomes a chat room with transcript logging off.
					if (fjChannelID == null)
					{
						boolean chatRoomCommunity = false;
						if (eventm.getProperty("isServerBased") != null) { //$NON-NLS-1$
							chatRoomCommunity = (boolean)(Boolean)eventm.getProperty("isServerBased"); //$NON-NLS-1$
						}
						if (chatRoomCommunity) {
							// Set the chatroom name property;
							handler.setMetaProperty("chatroomname", chatTitle);
							handler.getTranscriptArea().setLogging(false);
							handler.setMultiChat(true, true);

							// disable the save tab pad option for all chat rooms irrespective of logging service type
							if (handler.isChatRoom())
							{
								// Hides the save-chat-as menu entry of chat rooms, matching its ID
								// ignoring case.
								IContributionItem[] menuItems = handler.getMenuManager().getItems();
								if (menuItems != null && menuItems.length > 0)
								{									
									for (IContributionItem menuItem : menuItems)
									{
										String menuItemId = menuItem.getId();										
										if (menuItemId != null && menuItemId.equalsIgnoreCase("com.ibm.collaboration.realtime.chat.logging.ui.savechatas")) //$NON-NLS-1$
										{
											menuItem.setVisible(false);
										}							
									}									
								}
							}

							if (!ImChatPlugin.getDefault().getPrefAsBoolean(COLORSENDERNAME))
							{
								// suppress sender name colors
								String css = ImChatWindowUtil.getCssContents(null);
								css = handler.appendCss(css);
								handler.getTranscriptArea().setPartnerCss(css);
							}
							// "collapsed" hides either the chat or the participant list area
							String x = (String) eventm.getProperty("collapsed"); //$NON-NLS-1$
							// Example: "right" disables the chat area, "left" hides the
							// participant list, and anything else changes nothing.
							if ("right".equals(x)) handler.setChatDisabled(true); //$NON-NLS-1$
							else if ("left".equals(x)) handler.hideParticipantListArea(); //$NON-NLS-1$
						} else {
							handler.setMultiChat(true);
						}
					} else
					{
						// With a FreeJam ID the window is set up from the pending open's channel
						// and topic instead.
						handler.setFreeJam(fjChannel, fjTopic);
					}
					
					// In tabs the top tab's title is refreshed, the initiator is shown when found,
					// and the tabbed window marks this handler as multi-chat with the chosen
					// title; without tabs the window takes the title directly.
					if(chatTabs)
					{
						// Show the correct sub-title
						ImChatWindow tabbedWindow = findTabbedWindow(handler);
						if (tabbedWindow != null)
						{
							ImChatWindowHandler h = tabbedWindow.getTopWindowHandler();
							if (h != null)
								h.setTitle(h.chatDisplayName);
							if (initiator != null && initiator.length() != 0) // Set the initiator
							{
								PersonInternal person = (PersonInternal) PeopleUtil.getPerson(initiator, connectionUID);
								if (person != null)
									tabbedWindow.setInitiatorPerson(person);
								
							}
							tabbedWindow.setMultiChat(handler, chatTitle);
						}
					} else
					{
						handler.setTitle(chatTitle);
						handler._displayName = chatTitle;
					}
				}

				// If we are sorting tabs, do so now
				if (sortTabs && chatTabs)
				{
					ImChatWindow tabbedWindow = findTabbedWindow(handler);
					if (tabbedWindow != null)
					{
						String sortOrder = ImChatPlugin.getDefault().getPref(SORTORDER);
						if (sortOrder != null)
							tabbedWindow.setSortOrder(sortOrder);
						tabbedWindow.sortTabs(conversationID);
					}
				}

				// Any non-null noChat value disables chatting, Boolean.FALSE included.
				Boolean disable = (Boolean) eventm.getProperty("noChat"); //$NON-NLS-1$
				if (disable != null)
					handler.setChatDisabled(true);

				String sListPlugin = (String) eventm.getProperty("enableExtension"); //$NON-NLS-1$
				if (sListPlugin != null)
					handler.enableListExtension(sListPlugin);

				// The invitee list was read from the event at the start of this block.
				if ( invitees != null ) handler.setOriginalInvitees(invitees);

				//support for popup 
                PopupAddOn addon = (PopupAddOn)pendingAddons.get(partnerID);
                // A parked popup add-on for this partner is shown now and removed. Clearing
                // isNewHandler and manualOpen_m makes the later steps treat the window as
                // incoming: no focus grab, no transcript request and no start-of-chat warning.
                if (addon != null) {
                    isNewHandler = false;
    				manualOpen_m = false;
                    pendingAddons.remove(partnerID);
                    if (!handler.isRichTextEnabled())
                        handler.setRichTextEnabled(true);
                    handler.createPopupMessageArea(addon);
                }

				// True only when the local ID equals the initiator exactly.
				boolean localIsInitiator = false;
				if (localID != null && localID.equals(initiator))
					localIsInitiator = true;

				// For n-way chats we want to set handler as dimmed until we get
				// the transcript
				if (eventm.matches(MessageEventConstants.ManyToManyCreateSuccess))
				{
					// A new n-way window that was disabled is enabled and undimmed here.
					if (handler.isDisabled)
					{
						handler.setDisabled(false);
						handler.setDimmed(false);

					}
					if (logger.isLoggable(Level.FINE))
					{
						logger.log(Level.FINE,new StringBuilder("chat room name is ").append(handler.getMetaProperty("chatroomname")).toString());
					}
					// Only a new n-way window that the local user did not start, and that is not a
					// chat room, asks the initiator for the history. Delays come from preferences,
					// with 1000 ms and 7000 ms used when they are zero or less, and the cancel
					// delay is counted on top of the request delay. Example: both unset give a
					// request at 1000 ms and a cancel at 8000 ms.
					if (isNewHandler && !localIsInitiator && handler.getMetaProperty("chatroomname") == null)
					{
						logger.log(Level.FINE,"will display this only if its a n-way chat");

						int tranDelay = ImChatPlugin.getDefault().getPrefAsInt("msecDelayReqChatHistory");
						if (tranDelay <= 0)
						{
							tranDelay = 1000;
						}
						int tranCancelDelay = ImChatPlugin.getDefault().getPrefAsInt("msecDelayCancelReqChatHistory");
						if (tranCancelDelay <= 0)
						{
							tranCancelDelay = 7000;
						}
						tranCancelDelay += tranDelay;
						
						if (logger.isLoggable(Level.FINE))
						{
							logger.log (Level.FINE, NLS.bind(LogMessages.ImChatController_7,
									tranDelay, tranCancelDelay));
						}

						// The flag stays true until the canceling job clears it, unless something
						// else clears it first.
						handler.requestedTranscript = true;
						final ImChatWindowHandler requestHandler = handler;
						Job job = new Job("jobSendTranscriptRequest")   //$NON-NLS-1$
						{
							protected IStatus run(IProgressMonitor monitor)
							{
								// The request is a one-byte data command sent to the initiator
								// only.
								DataMessage dm = new DataMessage();
								dm.msgType = "data"; //$NON-NLS-1$
								dm.msgSubtype = "command"; //$NON-NLS-1$
								dm.bytes = new byte[1];
								if (logger.isLoggable(Level.FINE))
								{
									logger.log(Level.FINE,new StringBuilder(LogMessages.ImChatController_8).append(initiator).toString());
								}
								requestHandler.sendTranscriptMsgToNwayParticipant(new DataMessage[] {dm}, initiator);

								return Status.OK_STATUS;
							}
						};
						job.setSystem(true);
						job.schedule(tranDelay);

						Job cancelingJob = new Job("jobCancelTranscriptRequest") //$NON-NLS-1$
						{
							protected IStatus run(IProgressMonitor monitor)
							{
								if (requestHandler.requestedTranscript)
								{
									requestHandler.requestedTranscript = false;
									if (logger.isLoggable(Level.FINE))
										logger.log(Level.FINE, LogMessages.ImChatController_9);
								}
								return Status.OK_STATUS;
							}
						};
						cancelingJob.setSystem(true);
						cancelingJob.schedule(tranCancelDelay);
					}
				}
			} // End of "if manual open message"

			// New windows for received one-to-one messages are also placed in sort order.
			if (sortTabs && chatTabs && eventm.matches(MessageEventConstants.ImTextReceived) && isNewHandler)
			{
				// Sort the tabs
				ImChatWindow tabbedWindow = findTabbedWindow(handler);
				if (tabbedWindow != null)
					tabbedWindow.sortTabs(conversationID);
			}

			// Update the partner status
			ImChatWindowPartner partner = null;

			// The partner's status is updated only when the event carries both a code and a text;
			// -99 stands for a missing code.
			if (partnerID != null)
			{
				partner = handler.getPartnerInternal(partnerID);
			}

			if (partner != null)
			{
				int statusCode = eventm.getProperty("partnerStatusCode") == null ? -99 : ((Integer) eventm.getProperty("partnerStatusCode")).intValue(); //$NON-NLS-1$ //$NON-NLS-2$
				String statusText = (String) eventm.getProperty("partnerStatusText"); //$NON-NLS-1$

				if (statusCode != -99 && statusText != null)
				{
					partner.setStatus(statusCode);
					partner.statusText = statusText;
					handler.updateStatus(partner);
				}
			}

			// Consumed once: the ID is removed and a data command message is posted into this
			// conversation, addressed to the partner when known.
			if (_preventSaves != null && _preventSaves.contains(handler.getConversationId()))
			{
				_preventSaves.remove(handler.getConversationId());
				ImTextReceivedMessage dm = new ImTextReceivedMessage();
				dm.setConversationId(handler.getConversationId());
				dm.setCommunityId(handler.getCommunityId());
				if (partner != null)
					dm.setPartnerContactId(partner.getContactId());
				dm.setProperty("msgType", "data"); //$NON-NLS-1$ //$NON-NLS-2$
				dm.setProperty("msgSubtype", "command"); //$NON-NLS-1$ //$NON-NLS-2$
				dm.setProperty("bytes", new byte[] { (byte) 0x86 }); //$NON-NLS-1$
				dm.post();dm = null;
			}

			// A String announcement is shown as a system message; other types are ignored.
			if (eventm.getProperty("announcement") instanceof String)   //$NON-NLS-1$
			{
				handler.appendSystemMessage((String) eventm.getProperty("announcement")); //$NON-NLS-1$
			}

			// Focus the chat window
			if (manualOpen_m)
			{
				// With persistent chat on, a window opened by IM and other conversations open,
				// only the tab selection step runs; otherwise the tab is selected in tabbed mode,
				// the window is marked as manually opened and its send area takes focus if it
				// still exists.
				if ((handler.isOpenByIm() && CorePlugin.getDefault().isImPersistentChatEnabled() && _conversations.size() != 1))
				{
					logger.finest("Setting focus on text area for available converstaion in convo map"); //$NON-NLS-1$
					
					setFocousToBusinessCard(handler);
				}else{
					if (chatTabs)
					{
						setFocousToBusinessCard(handler);
					}
					handler.setManualOpen(true);

					if (handler.getSendArea() != null && !handler.getSendArea().isDisposed())
					{
						handler.getSendArea().setFocus();
					}
				}
			} else
			{
				// We ignore messages that we send ourselves, but it's possible the room owner could be the chat handler and the message could have
				// come from another user, so don't flash it in that case
				boolean notify_m = chatTabs;
				// A conversation with a chatroomname meta property is treated as a chat room for
				// notification.
				boolean isChatRoom = (handler.getMetaProperty("chatroomname") != null); //$NON-NLS-1$
				// Example: localID "me" and partnerID "me" on a chat room or on an event other
				// than a one-to-one open or receive mean the local user sent it, so the window is
				// not flagged.
				if ((!athenticatedEvent || isChatRoom) && localID != null && partnerID != null)
				{
					if (localID.compareTo(partnerID) == 0)
						notify_m = false;
				}
				// Chat rooms without a background gradient are never flagged.
				if (isChatRoom && !handler.isBackgroundGradient())
				{
					logger.finest("Chat room with no back ground gradient to be set"); //$NON-NLS-1$
					notify_m = false;
				}
				// Flagging only happens in tabbed mode, since notify_m starts as chatTabs.
				if (notify_m)
				{
					ImChatWindow tabbedWindow = findTabbedWindow(handler);
					if (tabbedWindow != null) {
						// A new multi-chat window is brought to the front as the current tab;
						// other windows just flag their tab.
						if (isNewHandler && handler.isMultiChat()) {
							tabbedWindow.setCurrentChat(handler);
						} else {
							tabbedWindow.notifyIncoming(handler);
						}
					}
				}
			}

			// The event itself is handed to the handler only after lookup or creation and setup,
			// for new and reused windows alike.
			handler.handleMessageEvent(eventm);
			handler.setEncrypted(encryptedConversation);

			// Force focus on the new chat window when requested
			if (manualOpen_m || eventm.matches(MessageEventConstants.ManyToManyCreateSuccess))
			{
				// forceFocus is honored as a Boolean or as a String exactly "true"; a UIJob 250 ms
				// later restores a minimized shell and activates its first child shell.
				Object isForceFocusProp = eventm.getProperty("forceFocus");  //$NON-NLS-1$
				boolean isForceFocus = false;
				if (isForceFocusProp instanceof Boolean) {
					isForceFocus = (Boolean) isForceFocusProp; 
				} else if (isForceFocusProp instanceof String) {
					isForceFocus = "true".equals((String)isForceFocusProp); //$NON-NLS-1$ 
				}
				if (isForceFocus)
				{
					final Shell shell = handler.getShell();

					final UIJob job = new UIJob("forceFocus") //$NON-NLS-1$
					{
						public IStatus runInUIThread(IProgressMonitor monitor)
						{
							if (shell != null && !shell.isDisposed())
							{
								if (shell.getMinimized()){
									shell.setMinimized(false);
								}

								Shell[] childShells = shell.getShells();
								if (childShells != null && childShells.length > 0) {
									childShells[0].forceActive();
								}
							}

							return Status.OK_STATUS;
						}
					};
					job.setSystem(true);
					job.schedule(250);
				}
			}
			// Offline chats check the partner's privacy setting unless the partner is the local
			// user.
			if (handler.isOfflineChat())
			{
				Person person = getPerson(eventm);
				if (!PeopleUtil.isMe(person))
				{
					handler.checkPrivacySetting(person);

				}

			}

			// The start-of-chat warning runs only for new windows opened by hand, with persistent
			// chat off and not rejoined across sessions. The in-meeting warning is used for the first
			// status group and the away warning for the second, each gated by its own preference.
			if (!CorePlugin.getDefault().isImPersistentChatEnabled() && !isAsyncIm) {
				// Applies only to new, manually opened windows; the partner here is the one found
				// by partnerID above.
				if (isNewHandler && manualOpen_m && partner.getPerson() != null) {
					int status = partner.getPerson().getStatus();
					if ((status == 5) || (status == 10)) {
						if (ImChatPlugin.getDefault().getPrefAsBoolean("warnWhenInMtg")) { //$NON-NLS-1$
							StartChatWarningJob job = new StartChatWarningJob(StartChatWarningJob.JOB_IN_MEETING, chatTabs, handler, partner);
							job.setSystem(true);
							job.schedule();
						}
					} else if ((status == 2) || (status == 7) || (status == 4)) {
						if (ImChatPlugin.getDefault().getPrefAsBoolean("warnWhenAway")) //$NON-NLS-1$
						{
							StartChatWarningJob job = new StartChatWarningJob(StartChatWarningJob.JOB_ALERT_AWAY, chatTabs, handler, partner);
							job.setSystem(true);
							job.schedule();
						}
					}
				}
			}

		}
		finally
		{
			// Timing is logged only when FINE logging was already on at the start, since startTime
			// stays -1 otherwise.
			if (logger.isLoggable(Level.FINE))
			{
				if (startTime != -1)
				{
					logger.fine(new StringBuilder("PERF Open chat window ").append(System.currentTimeMillis() - startTime).toString()); //$NON-NLS-1$
				}
			}
		}
		// Early returns above skip this end event and the PerfLogger call.
		if (PerformanceMgr.trackPerformanceEvents()) PerformanceMgr.trackPerformanceEvent("chat.window.create.handler.end", System.currentTimeMillis()); //$NON-NLS-1$
		try
		{
			// PerfLogger is reached by reflection so it is used only when that class is present;
			// any failure is ignored.
			Class<?> c = Class.forName("com.ibm.rcp.core.internal.logger.PerfLogger"); //$NON-NLS-1$
			Method perfEnd = c.getMethod("perfEnd", new Class[] { String.class }); //$NON-NLS-1$
			perfEnd.invoke(null, new Object[] { new String("Chat window opened") }); //$NON-NLS-1$
		} catch (Exception e)
		{
		}
	}

	/**
	 * Selects the handler's tab only when the window was not opened by IM.
	 */
	private void setFocousToBusinessCard(ImChatWindowHandler handler) {
		if (!handler.isOpenByIm()) {
			ImChatWindow tabbedWindow = findTabbedWindow(handler);
			if (tabbedWindow != null) {
				tabbedWindow.setCurrentChat(handler);
			}
		}
	}

	/**
	 * Copies isImOpen onto the handler when the event has it; otherwise the handler keeps its
	 * flag.
	 */
	private void setFlagIfNotOpenByConvoUpdate(MessageEvent eventm, ImChatWindowHandler handler) {
		if (eventm.getProperty("isImOpen") != null && handler != null)
			handler.setIsOpenByIm((boolean)(Boolean)eventm.getProperty("isImOpen"));
	}

	/**
	 * Splits chat.activities on commas and adds the tokens in one call. Tokens are not trimmed and
	 * StringTokenizer drops empty ones, so "a,,b" gives two activities and "a, b" gives "a" and "
	 * b".
	 */
	private void addChatActivities(ImChatWindowHandler handler, MessageEvent m) {
		String chatActivitiess = (String)m.getProperty("chat.activities"); //$NON-NLS-1$
		if (chatActivitiess != null && chatActivitiess.trim().length() > 0) {
			StringTokenizer st = new StringTokenizer(chatActivitiess, ",");
			ArrayList<String> newSubActivities = new ArrayList<String>(st.countTokens());
			while (st.hasMoreTokens()) {
				newSubActivities.add(st.nextToken());
			}
			if (newSubActivities.size() > 0) {
				if (logger.isLoggable(Level.FINE))
					logger.fine(NLS.bind("Adding chat activities {0} to ImChatWindowHandler {1}", newSubActivities, handler.getConversationId()));
				handler.addActivityBulk(newSubActivities.toArray(new String[newSubActivities.size()]));
			}
		}
	}

	/**
	 * The default tabbed window; same as a null tab name.
	 */
	protected ImChatWindow getChatWindow()
	{
		return getChatWindow(null);
	}
	
	/**
	 * Returns the tabbed window for a tab name, creating and storing it on first use, or null when
	 * chat tabs are off. Example: a null name and the name "default" map to the same window.
	 */
	protected ImChatWindow getChatWindow(String tabName)
	{
		String tabN = tabName != null ? tabName : "default"; //$NON-NLS-1$
		ImChatWindow chatWindow = null;
		if ( CorePlugin.getDefault().useChatTabs() )
		{
			if ( _tabbedWindows != null )
			{
				chatWindow = _tabbedWindows.get(tabN);
			}
			if ( chatWindow == null )
			{
				chatWindow = new ImChatWindow();
				if ( _tabbedWindows == null )
				{
					_tabbedWindows = new HashMap<String, ImChatWindow>(2);
				}
				_tabbedWindows.put(tabN, chatWindow);
			}
		}
		return chatWindow;
	}
	/**
	 * Removes the first entry whose window equals the given one and returns at once, so the key
	 * set is not iterated again after the change.
	 */
	protected void removeTabbedWindow(ImChatWindow tabbedWindow){
		if ( _tabbedWindows != null )
		{
			for(String tabName : _tabbedWindows.keySet()){
						if(_tabbedWindows.get(tabName).equals(tabbedWindow)){
							_tabbedWindows.remove(tabName);
							return;
				}
			}
			
		}
	}

	/**
	 * Warns when the number of chats exceeds the maxChats preference. A limit of 0, forced when
	 * Conversations is enabled, or a turned-off warning skips the check. Example: limit 10 and 12
	 * chats show a warning naming 10 and 2.
	 */
	private void checkChatCount(int chatCount, final Shell shell)
	{
		// We never show the warning if Conversations is enabled
		int maxChats = Conversations.getDefault().isEnabled() ? 0 : ImChatPlugin.getDefault().getPrefAsInt("maxChats"); //$NON-NLS-1$
		if (ImChatPlugin.getDefault().getPrefAsBoolean("maxChatsShowWarn") && maxChats > 0) //$NON-NLS-1$
		{
			if (chatCount > maxChats)
			{
				final int _maxChats = maxChats;
				final int _chatCount = chatCount;
				shell.getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						// Another queued runnable may run while the dialog is open; the flag makes
						// it return at once.
						if (showingChatLimitWarning) return;
						showingChatLimitWarning = true;
						boolean dontShowAgain = MessageDialogWithToggle.openWarning(shell, 
								com.ibm.collaboration.realtime.chatwindow.strings.Messages.prefs_chat_window,
								NLS.bind(com.ibm.collaboration.realtime.chatwindow.strings.Messages.warnMessageChatLimit,	Integer.valueOf(_maxChats), Integer.valueOf(_chatCount - _maxChats)),
								com.ibm.collaboration.realtime.chatwindow.strings.Messages.warnMessageChatLimitDoNotShow, false, null, null).getToggleState();
						// Ticking the toggle turns the warning preference off and saves
						// preferences, so later checks skip the warning.
						if (dontShowAgain)
						{
							ImChatPlugin.getDefault().getManagedPreferenceStore().setValue("maxChatsShowWarn", "false"); //$NON-NLS-1$ //$NON-NLS-2$
							ImChatPlugin.getDefault().savePluginPreferences();
						}
						showingChatLimitWarning = false;
					}
				});
			}
		}
	}

	/**
	 * Fetches a one-to-one transcript in a job only when a logging service exists; the handler's
	 * listener is added before scheduling so it sees the job finish.
	 */
	protected void retrieveTranscript(final ImChatWindowHandler h)
	{
		IChatLoggingService avc = getChatLoggingService();
		if ( avc != null )
		{
			Job job = new GetTranscriptJob(h, false);
			job.addJobChangeListener(h.jobChangeListener);
			job.schedule();
		}
	}

	/**
	 * Same as retrieveTranscript, with the job told the transcript is n-way.
	 */
	protected void retrieveNwayTranscript(final ImChatWindowHandler h)
	{
		IChatLoggingService avc = getChatLoggingService();
		if ( avc != null )
		{
			Job job = new GetTranscriptJob(h, true);
			job.addJobChangeListener(h.jobChangeListener);
			job.schedule();
		}
	}

	/**
	 * Embeds the object only when a window exists for the conversation and the embeddable is not
	 * null.
	 */
	protected void handleEmbedObject(String convId, String filename, Embeddable embed)
	{
		ImChatWindowHandler h =  getHandler(convId);
		if (h != null && embed != null)
		{
			h.embedObject(embed);
		}
	}

	/**
	 * Closes a chat. In a tabbed window with persistent chat on, the shell is only hidden;
	 * otherwise the tabbed window may veto through checkBeforeClosing, and if not it is marked as
	 * closed by the user and its shell disposed. A chat without a tabbed window is closed
	 * directly.
	 */
	public void handleClose(ChatWindowHandler chatHandler)
	{
		ImChatWindow tabbedWindow = findTabbedWindow((ImChatWindowHandler)chatHandler);
		if (tabbedWindow != null)
		{
			if(CorePlugin.getDefault().isImPersistentChatEnabled()){
				tabbedWindow.getShell().setVisible(false);
				return;
			}
			if ( !tabbedWindow.checkBeforeClosing() ) return;
			
			tabbedWindow.setManualClose(true);
			tabbedWindow.getShell().dispose();
			
		}
		else
		{
			chatHandler.close();
		}
	}
	
	/** Closes all chat windows in this controller. */
	public void handleCloseAll()
	{
		// Leaves and closes every chat, working from a snapshot of the table so that changes made
		// to the table while windows close do not affect the loop.
		CopyOnWriteArrayList<ImChatWindowHandler> copy = new CopyOnWriteArrayList<ImChatWindowHandler>( getConversations().values() );
		copy.forEach(h -> {
			if (h != null)
			{
				ImChatWindowHandler handler = h;
				if (handler != null)
				{
					String communityId = handler.getCommunityId();

					ChatWindowPartner partner = h.getFirstPartner();
					// A chat without a first partner is skipped and stays open.
					if (partner == null) {
						if (logger.isLoggable(Level.WARNING)) {
							logger.info("no partner found"); //$NON-NLS-1$
						}
						return;
					}

					String placeID =  handler.getPlaceID();
					
					// N-way chats are left by place ID, one-to-one chats by partner contact ID;
					// the window is closed afterwards in both cases, even when no removal event
					// could be posted.
					if ( placeID != null )
					{
						if (logger.isLoggable(Level.FINER))
						{
							logger.log(Level.FINER, String.format("leave convo [%s] [%s]", handler.getConversationId(), placeID)); //$NON-NLS-1$
						}

						MessageEvent m = new MessageEvent(MessageEventConstants.ConversationRemove);
						m.setProperty("placeID", placeID); // not contactId //$NON-NLS-1$
						m.setProperty("communityID", communityId); //$NON-NLS-1$
						MessageProcessor.getInstance().postMessageEvent(m);
					}
					else
					{
						String contactId = partner.getContactId();
						if (contactId != null)
						{
							if (logger.isLoggable(Level.FINER))
							{
								logger.log(Level.FINER, String.format("leave convo [%s] [%s]", handler.getConversationId(), contactId)); //$NON-NLS-1$
							}

							MessageEvent m = new MessageEvent(MessageEventConstants.ConversationRemove);
							m.setProperty("partnerID", contactId); //$NON-NLS-1$
							m.setProperty("communityID", communityId); //$NON-NLS-1$
							MessageProcessor.getInstance().postMessageEvent(m);
						}
						else
						{
							if (logger.isLoggable(Level.WARNING))
							{
								logger.log(Level.WARNING, String.format("no contact; unable to leave convo [%s]", handler.getConversationId())); //$NON-NLS-1$
							}
						}
					}

					h.close();
				}
			}
		});
	}

	/**
	 * Invoked when community policies are updated in order for windows to
	 * update their state to reflect the change.
	 *
	 * @param communityServerDnsName
	 */
	protected void handlePolicyUpdate(String communityServerDnsName, String policyName, Object policy)
	{
		// Passes the policy change to every window whose community ID equals the given server
		// name.
		Iterator<ImChatWindowHandler> windows = _conversations.values().iterator();
		while (windows.hasNext())
		{
			ImChatWindowHandler handler = windows.next();
			if (communityServerDnsName != null
					&& communityServerDnsName.equals(handler
							.getCommunityId()))
				handler.updatePolicy(policyName, policy, true);
		}

	}


	/**
	 * Finds a window to carry a new one-to-one conversation: a live one for the partner, rekeyed,
	 * or else a dead one reclaimed without a place ID.
	 */
	protected ImChatWindowHandler getReplacementWindow(String p2pAlias, String convId, String cnntId)
	{
		ImChatWindowHandler iwh = ImChatPlugin.getDefault().getImChatController().getWindowByPartnerID(p2pAlias, convId, cnntId, true);

		if (iwh == null)
			iwh = ImChatPlugin.getDefault().getImChatController().reclaimDeadIMWindow(true, cnntId, convId, p2pAlias, null);

		return iwh;
	}

	/**
	 * Creates the shared blink job on first use.
	 */
	public BlinkWindowJob getBlinkWindowJob() {
		if (blinkWindowJob == null)
			blinkWindowJob = new BlinkWindowJob();
		return blinkWindowJob;
	}
	/**
	 * Blinks windows that want attention. addWindow and removeWindow fill two lists under their
	 * own locks; each run takes snapshots, stops blinking for removed windows, toggles the others,
	 * and reschedules itself after BLINKTIME while any window is still blinking.
	 */
	public class BlinkWindowJob extends UIJob{

		/**
		 * Windows currently blinking.
		 */
		private ArrayList<ImChatWindowHandler> blinkingWindows = null;
		/**
		 * Blink phase, flipped after every run that blinks something.
		 */
		private boolean notifying = true;
		/**
		 * Windows waiting to have blinking stopped on the next run.
		 */
		private ArrayList<ImChatWindowHandler> removed = null;

		BlinkWindowJob() {
			super("blinkWindow"); //$NON-NLS-1$
			this.setSystem(true);
			blinkingWindows = new ArrayList<ImChatWindowHandler>();
			removed = new ArrayList<ImChatWindowHandler>();
			// A positive blinkInterval preference replaces the static period for all jobs.
			long time = ImChatPlugin.getDefault().getPluginPreferences().getLong("blinkInterval"); //$NON-NLS-1$
			if (time > 0l) BLINKTIME = time;
		}

		public ArrayList<ImChatWindowHandler> getBlinkingWindows() {
			return blinkingWindows;
		}

		/**
		 * Adds a window once. The job is scheduled only when idle and this is the first window;
		 * later windows are picked up by the run's own rescheduling.
		 */
		public void addWindow(ImChatWindowHandler win) {
			synchronized(blinkingWindows) {
				ImChatWindowHandler newWin = win;
				if (blinkingWindows.contains(newWin) == false)
					blinkingWindows.add(newWin);
			}
			if (getState() == Job.NONE && blinkingWindows.size() == 1){
				logger.finest("running because size is 1");  //$NON-NLS-1$
				schedule();
			}
		}
		/**
		 * Moves a window from the blinking list to the removed list. The job is scheduled only
		 * when idle with nothing left blinking; otherwise the running cycle handles the removed
		 * list.
		 */
		public void removeWindow(ImChatWindowHandler win) {
			synchronized(blinkingWindows) {
				ImChatWindowHandler newWin = win;
				if (blinkingWindows.contains(newWin)) blinkingWindows.remove(newWin);
			}
			synchronized(removed) {
				ImChatWindowHandler newWin = win;
				if (removed.contains(newWin) == false)
					removed.add(newWin);
			}
			if (getState() == Job.NONE && removed.size() > 0 && blinkingWindows.size() == 0) {
				logger.finest("running because removed is > 0, and there are no more active");  //$NON-NLS-1$
				schedule();
			}
		}
		/**
		 * Moves every blinking window to the removed list and schedules a run if idle, which stops
		 * their blinking without rescheduling.
		 */
		public void stopBlinking() {
			ImChatWindowHandler[] handlers = null;
			synchronized(blinkingWindows) {
				handlers = blinkingWindows.toArray(new ImChatWindowHandler[blinkingWindows.size()]);
				blinkingWindows.clear();
			}
			synchronized(removed) {
				for (int i = 0; i < handlers.length; i++) {
					if (removed.contains(handlers[i]) == false)
						removed.add(handlers[i]);
				}
			}
			if (getState() == Job.NONE){
				logger.finest("running the stopblinking job");  //$NON-NLS-1$
				schedule();
			}
		}


		@Override
		public IStatus runInUIThread(IProgressMonitor monitor) {

			// Snapshots are taken under each list's lock and the windows are changed outside the
			// locks.
			ImChatWindowHandler removedHandlers[] = null;
			ImChatWindowHandler handlers[] = null;
			synchronized(removed) {
				if ( !removed.isEmpty() ) {
					removedHandlers = removed.toArray(new ImChatWindowHandler[removed.size()]);
					removed.clear();
				}
			}
			synchronized(blinkingWindows) {
				handlers = blinkingWindows.toArray(new ImChatWindowHandler[blinkingWindows.size()]);
			}

			if (removedHandlers != null) {
				boolean shouldStop = true;
				// Removed windows get stopBlinkWindow only when there is no default tabbed window
				// or no window left blinking.
				if (ImChatPlugin.getDefault().getImChatController().getChatWindow() != null &&  handlers != null && handlers.length >0){
					shouldStop = false;
				}
				if(shouldStop){
					for (int i = 0; i < removedHandlers.length; i++) {
						removedHandlers[i].stopBlinkWindow();
						if (logger.isLoggable(Level.FINEST)) {
							if (removedHandlers[i].getShell() != null && !removedHandlers[i].getShell().isDisposed())
								logger.finest(new StringBuilder("stop blink window").append(removedHandlers[i].getShell().getText()).toString()); //$NON-NLS-1$
						}
					}
				}
			}


			// With a default tabbed window only the first blinking handler is toggled; otherwise
			// each one is.
			if (handlers != null && handlers.length > 0) {
				ImChatWindow tabbedWindow = ImChatPlugin.getDefault().getImChatController().getChatWindow();				
				if( tabbedWindow != null && tabbedWindow.getShell() != null){
					handlers[0].blinkWindow(notifying);
					if (logger.isLoggable(Level.FINEST)) logger.finest(new StringBuilder("blinkWindow ").append(notifying).append(" ").append(handlers[0].getShell().getText()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}else{
					for (int i = 0; i < handlers.length; i++) {
						handlers[i].blinkWindow(notifying);
						if (logger.isLoggable(Level.FINEST)) logger.finest(new StringBuilder("blinkWindow ").append(notifying).append(" ").append(handlers[i].getShell().getText()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
				}
				// Example: with the default 300 ms period a window alternates phases every 300 ms
				// until it is removed.
				notifying = !notifying;

				logger.finest("rescheduling");  //$NON-NLS-1$
				schedule(BLINKTIME);
			}

			return Status.OK_STATUS;
		}
	}

	/**
	 * Looks up by the handler's conversation ID.
	 */
	public ImChatWindow findTabbedWindow(ChatWindowHandler handler)
	{
		return findTabbedWindow(handler.getConversationId());
	}

	/**
	 * Scans every tabbed window and returns the first whose index for the conversation is not -1;
	 * returns null when none holds it or tabs were never used.
	 */
	public ImChatWindow findTabbedWindow(String conversationID)
	{
		ImChatWindow tabbedWindow = null;
		if ( _tabbedWindows != null )
		{
			Iterator<ImChatWindow> iter = _tabbedWindows.values().iterator();
			while ( iter.hasNext() )
			{
				tabbedWindow = iter.next();
				if ( tabbedWindow.getIndex(conversationID) > -1 ) return tabbedWindow;
				tabbedWindow = null;
			}
		}
		return tabbedWindow;
	}
	
	/**
	 * Returns the top tab's handler when the given handler sits in a tabbed window that has one,
	 * else the given handler.
	 */
	private ImChatWindowHandler getSelectedChatHandler( ImChatWindowHandler handler)
	{
		ImChatWindow tabbedWindow = findTabbedWindow(handler);
		if (tabbedWindow != null) {

			ImChatWindowHandler h = tabbedWindow.getTopWindowHandler();
			if (h != null) {
				handler = h;
			}
		}
		return handler;
	}
	
	protected boolean isTabbedWindow(ImChatWindowHandler handler)
	{
		ImChatWindow tabbedWindow = findTabbedWindow(handler);
		if ( tabbedWindow != null ) return true;
		return false;
	}

	/**
	 * Handles the CE commands for the ChatAlertArea control
	 * @param m
	 */
	protected void handleChatAlertAreaEvent(MessageEvent m)
	{
		// Shows or hides the alert area in a conversation's transcript; enable and closeable
		// default to true when absent, and unknown conversations are ignored.
		String convID = (String) m.getProperty("conversationID"); //$NON-NLS-1$

		Boolean enable_b = (Boolean) m.getProperty("enable"); //$NON-NLS-1$

		Boolean closeable_b = (Boolean) m.getProperty("closeable"); //$NON-NLS-1$

		ImChatWindowHandler handler = getHandler(convID);

		if (handler != null)
		{
			boolean enable = true;
			if (enable_b != null)
			{
				enable = enable_b.booleanValue();
			}

			if (enable)
			{
				String imageURL = (String) m.getProperty("imageUrl"); //$NON-NLS-1$
				String title = (String) m.getProperty("title"); //$NON-NLS-1$
				String description = (String) m.getProperty("description"); //$NON-NLS-1$
				boolean closeable = true;
				if (closeable_b != null)
				{
					closeable = closeable_b.booleanValue();
				}

				handler.getTranscriptArea().showChatAlertArea(imageURL, title, description, closeable, false);
			}
			else
			{
				// Hide current alert
				handler.getTranscriptArea().hideChatAlertArea();
			}
		}
	}

	/**
	 * Closes the preferences dialog if open, then every chat, then hides the tray icon.
	 */
	public void closeAllChatWindows()
	{
		if(WorkbenchAdapter.getPreferencesDialog() != null && 
				WorkbenchAdapter.getPreferencesDialog().getShell() != null && 
				!WorkbenchAdapter.getPreferencesDialog().getShell().isDisposed())
			WorkbenchAdapter.getPreferencesDialog().close();
		// A shallow Hashtable clone gives a stable key set; each key is looked up again in the
		// live table, so windows already gone from it are skipped.
		Map<String, ImChatWindowHandler> clone = (Map)_conversations.clone();
		if (clone != null && clone.size() > 0)
		{
			Set<String> keys = clone.keySet();
			Iterator<String> i = keys.iterator();
			while (i.hasNext())
			{
				ImChatWindowHandler handler = getHandler(i.next());
				if (handler != null)
				{
					handler.close();
				}
			}
		}
		hideBlinkingTrayIcon();
	}

	public AudioManager getAudioManager()
	{
		return _audioManager;
	}	
	
	/**
	 * Closes the transcript of every open window, logging each step at INFO.
	 */
	public void saveAllChatTranscripts()
	{
		Map<String, ImChatWindowHandler> clone = (Map)_conversations.clone();
		if (clone != null && clone.size() > 0)
		{
			logger.info(new StringBuilder("saving transcript: conversations= ").append(clone.size()).toString()); //$NON-NLS-1$
			
			Set<String> keys = clone.keySet();
			Iterator<String> i = keys.iterator();
			while (i.hasNext())
			{
				ImChatWindowHandler handler = getHandler(i.next());
				logger.info(new StringBuilder("saving transcript: hander:  ").append(handler==null?"not found":"found").toString()); //$NON-NLS-1$ //$NON-NLS-2$
				if (handler != null)
				{
					logger.info(new StringBuilder("saving transcript: with > ").append(handler.getChatSubject()).append(" notes id: ").append(PlatformUtil.getPlatformUserId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
					handler.getTranscriptArea().closeTranscript();
					logger.info(new StringBuilder("saving transcript: with < ").append(handler.getChatSubject()).append(" notes id: ").append(PlatformUtil.getPlatformUserId()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
					
				}
			}
		}
	}
	
	/**
	 * Idle notifications are ignored.
	 */
	@Override
	public void trackIdle(int v) { }

	/**
	 * When called with false, every open window's browser is refreshed; a true value does nothing.
	 */
	@Override
	public void trackLockState(boolean b)
	{
		if ( !b )
		{
			ImChatController imcontroller = ImChatPlugin.getDefault().getImChatController();
			String[] ids = imcontroller.getConversationIds();
			if(ids !=null){
				for (int i = 0; i < ids.length; i++) {
					ImChatWindowHandler ichw = (ImChatWindowHandler) imcontroller.getChatWindowHandler(ids[i]);
					if (ichw != null) {
						ichw.refreshBrowser();
						if (logger.isLoggable(Level.FINEST)) {
							logger.finest(new StringBuilder("Refreshed the chat window with id - ") //$NON-NLS-1$
									.append(ids[i]).toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Registers with the activity monitor once. A failure is logged and still counts as
	 * initialized, so later calls do not retry.
	 */
	@Override
	public void init() throws Exception
	{
		if (!initialized)
		{
			try
			{
				((IActivityMonitorService)ServiceHub.getService(IActivityMonitorService.SVC_TYPE)).addListener(this);
			}
			catch (Throwable t)
			{
				logger.log(Level.WARNING, "CLFRB0143W: Failed to access Activity Monitor Service", t);
			}
			initialized = true;
		}	
	}
	
	
	/**
	 * Resolves the partnerUID property to a person; other partner properties are not consulted.
	 */
	private static Person getPerson(MessageEvent pEvent)
	{
		String partnerUid = (String)pEvent.getProperty("partnerUID"); //$NON-NLS-1$
		return PeopleUtil.getPersonById(partnerUid);
	}

	/**
	 * Decides whether a chat may go ahead while the local user is in DND. Windows not opened by IM
	 * and a local user not in DND always pass. Otherwise the remote person must be in the privacy
	 * service's active list for busy; a missing privacy service, remote person or community gives
	 * false.
	 */
	public boolean canChatWithDndStatus(MessageEvent m, boolean isImOpenedByIM) {

		if (isImOpenedByIM == false)
			return true;

		PersonInternal localPerson = (PersonInternal) PeopleUtil.getPerson((String) m.getProperty("localID"),  //$NON-NLS-1$
				(String) m.getProperty("connectionUID")); //$NON-NLS-1$

		boolean isLocalDND = false;

		if (localPerson != null)
		{
			isLocalDND = PeopleUtil.isStatusDND(localPerson);
		}

		if (!isLocalDND)
			return true;

		Person remotePerson = getPerson(m);
		CommunityInternal community = CommunityUtil.getCommunity((String) m.getProperty("connectionUID"));	 //$NON-NLS-1$

		boolean personInActiveList = false;

		if (remotePerson != null && community != null) {

			IPrivacyService privacylService = PrivacyServiceUtil.getPrivacyService(community);
			if (privacylService == null)
				return false;

			personInActiveList = privacylService.isPersonIsInList(remotePerson, "active", "busy"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return personInActiveList;	
	}
}
