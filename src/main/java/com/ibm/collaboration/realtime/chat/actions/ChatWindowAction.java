package com.ibm.collaboration.realtime.chat.actions;

import com.ibm.collaboration.realtime.chatwindow.ChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowHandler;
import com.ibm.collaboration.realtime.chatwindow.addon.ChatWindowExtension;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.rcp.jface.action.SActionContributionItem;
import com.ibm.rcp.jface.action.SToolBarManager;
import com.ibm.rcp.swt.swidgets.SToolBar;
import com.ibm.rcp.swt.swidgets.SToolItem;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Extension of Action and implementation of ChatWindowExtension.
 * 
 *
 */
public class ChatWindowAction extends Action
	implements ChatWindowExtension {
	
	public static int CHAT_ACTION = 0;
	public static int FORMAT_ACTION = 1;//Print toolbar contribution
	public static int NWAY_ACTION = 2;//Invite others contribution
	public static int MENU_ACTION = 3;//Menubar contribution that should also be present in the fontbookmark menu
	public static int CHAT_ACTION_OTHER = 4;//Used for menubar contributions that don't show up in the 'fontbookmark' menu.
	
	private int buttonType = CHAT_ACTION;//0 chatwindow, 1 font bookmark
	
	private ImChatWindowHandler chatwindow;
	private MessageEvent event;
	private String requiredCaps;
	private String path;
	private String menupath;
	private String activity = null; 
	private boolean isVisible = true;
	private StyledText textArea;
	private String conversationId;
	private Object actionDelegate;
	
	/**
	 * Used to determine if the icon should be enabled for 
	 * conversations with 1:1 or NWAY (1:many)
	 */
	public static int ENABLES_SINGLE = 0x01;
	/**
	 * ENABLES_BOTH is SINGLE | MULTI (0x01 | 0x02 = 0x03), but doEnablement compares by equality,
	 * so only exactly SINGLE or MULTI restrict the action.
	 */
	public static int ENABLES_MULTI = 0x02;
	public static int ENABLES_BOTH = 0x03;
	private int showsFor = ENABLES_BOTH;
	
	private SToolBarManager parentManager;
	/**
	 * If the menupath is not null the menu should be contributed
	 * to the MenuManger using the value. 
	 */
	private MenuManager manager;
	
	/**
	 * Default constructor
	 */
	public ChatWindowAction(){
		super();
	}
	
	/**
	 * Constructor with a MessageEvent
	 * 
	 * @param e
	 */
	public ChatWindowAction(MessageEvent e ){
		// Leaves the handler unset, so conversationId stays null and doEnablement skips the
		// partner checks.
		this.event = e;
	}
	
	/**
	 * Constructor with a ImChatWindowHandler
	 * 
	 * @param handler
	 */
	public ChatWindowAction(ImChatWindowHandler handler ){
		// The conversation id is captured once here and is not refreshed if the handler's id
		// changes later.
		this.chatwindow = handler;
		if ( handler != null) {
			this.conversationId = handler.getConversationId();
		}
	}
	
	/**
	 * @param style
	 */
	public ChatWindowAction(int style){
		super(null, style); 
	}
	
	/**
	 * @param text
	 * @param style
	 */
	public ChatWindowAction(String text, int style){
		super(text, style);
	}
	
	/**
	 * 
	 * @return The message event that this action is attached to.
	 */
	public MessageEvent getMessageEvent(){
		return this.event;
	}
	
	/**
	 * @see com.ibm.collaboration.realtime.chatwindow.addon.ChatWindowExtension#getChatWindowHandler()
	 */
	public ChatWindowHandler getChatWindowHandler() {
		return this.chatwindow;
	}
	
	/**
	 * Get the ImChatWindowHandler
	 * 
	 * @return
	 */
	public ImChatWindowHandler getChatWindowHandlerInternal(){
		return this.chatwindow;
	}
	
	/**
	 * Set the MessageEvent detail for this action
	 * 
	 * @param event	The MessageEvent
	 */
	public void setMessageEvent(MessageEvent event){
		this.event = event;
	}
	
	public ImageDescriptor getImageDescriptor(){
		// Returns null when no image is set; in high contrast a scaled descriptor is returned
		// instead of the stored one.
		if(super.getImageDescriptor() != null){
			if(SwtUtils.usingHighContrast())
				return SwtUtils.getScaledImageDescriptor(super.getImageDescriptor());
			else
				return super.getImageDescriptor();
		}else
			return null;
	}
	
	public ImageDescriptor getDisabledImageDescriptor(){
		if(super.getDisabledImageDescriptor() != null){
			if(SwtUtils.usingHighContrast())
				return SwtUtils.getScaledImageDescriptor(super.getDisabledImageDescriptor());
			else
				return super.getDisabledImageDescriptor();
		}else
			return null;
	}
	
	/**
	 * Set the ImChatWindowHandler
	 * 
	 * @param chatWindowHandler The ImChatWindowHandler instance that this action uses
	 */
	public void setChatWindowHandler(ChatWindowHandler chatWindowHandler) {
		// The handler must be an ImChatWindowHandler or the cast fails. Passing null clears the
		// handler but keeps the previous conversationId.
		this.chatwindow = (ImChatWindowHandler) chatWindowHandler;
		if ( chatWindowHandler != null) {
			this.conversationId = chatWindowHandler.getConversationId();
		}
	}
	
	/**
	 * Set the MenuManger value for this action
	 * 
	 * @param manager	Instance of MenuManger to attach
	 */
	
	public void setMenuManager(MenuManager manager){
		this.manager = manager;
		// The manager and its menu are disposed only if the menu was actually created. A Menu
		// parent gets a context menu on its shell, not a cascading submenu.
		this.setMenuCreator(new IMenuCreator(){
			public void dispose() {
				if(ChatWindowAction.this.manager.getMenu()!=null){
					ChatWindowAction.this.manager.getMenu().dispose();
					ChatWindowAction.this.manager.dispose();
				}
			}
			public Menu getMenu(Control parent) {
				return ChatWindowAction.this.manager.createContextMenu(parent);
			}
			public Menu getMenu(Menu parent) {
				return getMenu(parent.getShell());
			}		
		});
		
	}
	public MenuManager getMenuManager(){
		return manager;
	}
	
	public void setButtonType(int buttonType){
		this.buttonType = buttonType;
	}
	
	public int getButtonType() {
		return buttonType;
	}
	
	public void setActionDelegate(Object delegate) {
		actionDelegate = delegate;
	}
	
	public Object getActionDelegate() {
		return actionDelegate;
	}
	
	/**
	 * A null delegate, or one implementing neither interface, makes this a no-op. The window
	 * delegate is checked first.
	 */
	public void run() {
		Object delegate = getActionDelegate();
		if (delegate instanceof ChatActionWindowDelegate) {
			((ChatActionWindowDelegate) delegate).run(this, chatwindow);
		} else if (delegate instanceof ChatActionEventDelegate) {
			((ChatActionEventDelegate) delegate).run(this, event);
		}
	}
	
	/**
	 * Set the required capabilities for this action,
	 * as a comma-separated list.
	 * 
	 * @param capability The capability to set for this instance.
	 */
	public void setRequiredCapabilities(String capability){
		requiredCaps = capability;
	}

	public String getRequiredCapabilities(){
		return requiredCaps;
	}
	
	public String getToolbarPath(){
		return path;
	}
	
	/**
	 * 
	 * @param path
	 */
	public void setToolbarPath(String path){
		// An empty path is stored as null so callers only need a null check.
		if(path !=null && path.length()==0){
			path=null;
		}
		this.path = path;
	}
	
	public String getMenubarPath(){
		return menupath;
	}
	
	/**
	 * 
	 * @param menupath
	 */
	public void setMenubarPath(String menupath){
		if(menupath !=null && menupath.length()==0){
			menupath=null;
		}
		this.menupath = menupath;
	}
	
	public String getActivity(){
		return activity;
	}
	
	/**
	 * 
	 * @param activity
	 */
	public void setActivity(String activity){
		this.activity = activity;
	}
	
	/**
	 * Release references 
	 */
	public void dispose() {
		// Only the handler is released; conversationId, event and the other fields stay set.
		chatwindow = null;
	}
	
	
	/**
	 * Returns true if the action is visible, false otherwise.
	 */
	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * Set the visibility of this instance.
	 */
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	
	/**
	 * Check to see if the remote person
	 * has any of the required capabilities
	 * 
	 * @return
	 */
	public boolean isCapable(Person removePerson){
		
		// A null person is never capable.
		if(removePerson == null){
			return false;
		}
		
		String[] caps = null;
 
		if(requiredCaps != null){
			caps = requiredCaps.split(",");
		}
		else
		{
			// No required capabilities means every person qualifies.
			return true;
		}
		
		boolean allowed = false;
		
		if(caps != null && caps.length > 0){
			// Any one match is enough. For "a,b" the result is true if either "a" or "b" is
			// supported. Entries are not trimmed, and the person must be a PersonInternal.
			for( String cap : caps ){
				allowed = ((PersonInternal)removePerson).isCapabilitySupported(cap);
				if(allowed){
					return allowed;
				}
			}
			return allowed;
		}else
			return true;
	}
	
	public boolean isRTCTransferCapable(Person removePerson) {
		return PeopleUtil.hasCapability(removePerson, "fileTransfer");
	}
	
	public boolean isP2pTransferCapable(Person removePerson) {
		return PeopleUtil.hasCapability(removePerson, "p2pFileTransfer");
	}
	
	
	public void setShowsFor(String s) {
		// An unrecognized value leaves showsFor unchanged (ENABLES_BOTH by default).
		if("single".equals(s))
			showsFor = ENABLES_SINGLE;
		else if("multi".equals(s))
			showsFor = ENABLES_MULTI;
		else if("both".equals(s))
			showsFor = ENABLES_BOTH;
	}
	
	public int getShowsFor() {
		return showsFor;
	}
	
	public String getConversationId() {
		return conversationId;
	}
	
	public void doEnablement() {
		// This starts from isEnabled(), which subclasses override, so their own rules are combined
		// with the capability and 1:1/NWAY checks.
		boolean enablesFor = isEnabled();
		
		//if checking enablesFor is ok, then check contact 
		//capabilities for single and multi-party chats
		if(getChatWindowHandler() != null) {
			// When a handler is set, it must have a first partner, because the partner's person is
			// read here.
			enablesFor = enablesFor && 
				isCapable(getChatWindowHandler().getFirstPartner().getPerson());
			if(getChatWindowHandlerInternal().isMultiChat())
				enablesFor = enablesFor && getShowsFor() != ENABLES_SINGLE;
			else 
				enablesFor = enablesFor && getShowsFor() != ENABLES_MULTI;
		}									
		
		setEnabled(enablesFor);
	}
	
	public void setSToolBarManager(SToolBarManager parent) {
		parentManager = parent;
	}
	
	/**
	 * If the parent SToolBarManager has been set AND
	 * the parent manager returns a SToolBar, look for 
	 * the SToolItem that represents this action.  If it
	 * is found, return the bounds, else null (if it is 
	 * not found).
	 * 
	 * @return null if the bounds can't be found or the bounds
	 * 
	 */
	public Rectangle getToolItemBounds() {
		if(parentManager == null)
			return null;
		// The manager's control is assumed to be an SToolBar.
		SToolBar parentBar = (SToolBar) parentManager.getControl2();
		if(parentBar != null) {
			SToolItem[] children = parentBar.getItems();
			if(children != null && children.length > 0) {
				for(SToolItem child : children) {
					if(child.getData() instanceof SActionContributionItem) {
						SActionContributionItem aci = 
							(SActionContributionItem) child.getData();
						// The item is matched by action id, so an action with a null id never
						// finds its bounds.
						if(aci.getId() != null && aci.getId().equals(getId())) {
							Rectangle r = child.getBounds();
							// Item bounds are relative to the toolbar, so they are converted to
							// display coordinates.
							Point p = parentBar.toDisplay(r.x, r.y);
							r.x = p.x;
							r.y = p.y;
							return r;
						}
					}
				}
			}
		}//end if parentBar != null
		return null;
	}
	
	public void setStyledText(StyledText text) { textArea = text; }
	
	public StyledText getStyledText() { return textArea; }
}
