/*
 * Turns one chat-action configuration element from an extension registry into a ready chat window
 * action. The constructor reads the button type, id and menubar path once. Each later call to
 * getAction checks the element's condition children, instantiates the configured class and copies
 * labels, tooltips, paths and icons onto the result. getIconPath lets entries in the current
 * workbench theme override icon paths, and errors during creation are logged and yield a null
 * action.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction2;
import com.ibm.collaboration.realtime.chatwindow.actionset.PrintAction;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.ext.Condition;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.themes.ITheme;

public class ImChatActionDescriptor
{
	/**
	 * Read once, when the descriptor is constructed, so a later change to the plugin's print
	 * setting does not reach this descriptor.
	 */
	private boolean	isprintEnable = ImChatPlugin.getDefault().isPrintEnable();
	
	/**
	 * Created lazily the first time getAction catches an error, and shared by all descriptors.
	 */
	private static Logger logger = null;

	private final IConfigurationElement element;
	private final String parentNamespace;
	/**
	 * Stays CHAT_ACTION when the type attribute is missing or holds none of the recognised values.
	 */
	private int buttonType = ChatWindowAction.CHAT_ACTION;
	private final String id;
	private final String menubarPath;
	private static final String DISABLED = "Disabled"; //$NON-NLS-1$
	private static final String HOVER = "Hover"; //$NON-NLS-1$
	
	public ImChatActionDescriptor(String parentNamespace, IConfigurationElement element)
	{
		this.element = element;
		this.parentNamespace = parentNamespace;

		// Maps the type attribute to a button type: format to FORMAT_ACTION, buddy to CHAT_ACTION,
		// list to NWAY_ACTION, menu to MENU_ACTION and buddyright to CHAT_ACTION_OTHER. The
		// comparison is exact and case-sensitive, so Format keeps the default.
		String buttonType = element.getAttribute("type"); //$NON-NLS-1$
		if (buttonType != null)
		{
			if (buttonType.compareTo("format")==0) //$NON-NLS-1$
				this.buttonType=ChatWindowAction.FORMAT_ACTION;
			else
				if (buttonType.compareTo("buddy")==0) //$NON-NLS-1$
					this.buttonType=ChatWindowAction.CHAT_ACTION;
				else
					if (buttonType.compareTo("list")==0) //$NON-NLS-1$
						this.buttonType=ChatWindowAction.NWAY_ACTION;
					else
						if (buttonType.compareTo("menu")==0) //$NON-NLS-1$
							this.buttonType=ChatWindowAction.MENU_ACTION;
						else
							if (buttonType.compareTo("buddyright")==0) //$NON-NLS-1$
								this.buttonType=ChatWindowAction.CHAT_ACTION_OTHER;
		}
		this.id = element.getAttribute("id"); //$NON-NLS-1$
		this.menubarPath = element.getAttribute("menubarPath");
	}
	
	public String getId()
	{
		return id;
	}
	
	public int getButtonType()
	{
		return this.buttonType;
	}
	
	/**
	 * Returns null when a condition fails, when the class is none of the three handled types, or
	 * when a throwable is caught below. The type checks run in order, so a class that is a
	 * ChatActionWindowDelegate always takes the first branch even if it also matches a later one.
	 */
	public ChatWindowAction getAction()
	{
		try
		{
			if (!this.isEnabled())
				return null;
			
			// A new instance is created on every call, so each returned action gets its own
			// delegate.
			Object delegate = this.element.createExecutableExtension("class"); //$NON-NLS-1$
			String actionLabel = this.element.getAttribute("displayName"); //$NON-NLS-1$
			String capabilities = this.element.getAttribute("requiredCapabilities"); //$NON-NLS-1$
			String actionActivity = this.element.getAttribute("activity"); //$NON-NLS-1$
			
			String themeDataName = this.element.getAttribute("themeDataName"); //$NON-NLS-1$
			
			// A plain delegate is wrapped in a new ChatWindowAction whose style comes from the
			// style attribute.
			if (delegate instanceof ChatActionWindowDelegate)
			{
				ChatActionWindowDelegate chatActionWindowDelegate = 
					(ChatActionWindowDelegate) delegate;
				String style = this.element.getAttribute("style"); //$NON-NLS-1$
				// Push button is the default; only the exact values dropdown and check change it.
				int actionWindowStyle = IAction.AS_PUSH_BUTTON;
				if (style != null)
				{
					if (style.compareTo("dropdown")==0) { //$NON-NLS-1$
						actionWindowStyle = IAction.AS_DROP_DOWN_MENU;
					} else if (style.compareTo("check")==0) { //$NON-NLS-1$
						actionWindowStyle = IAction.AS_CHECK_BOX;
					}
				}
				ChatWindowAction action = new ChatWindowAction(actionWindowStyle);
				// A print delegate is disabled when printing is turned off; every other action
				// keeps its default enabled state.
				if (!isprintEnable && delegate instanceof PrintAction) {  
					
				action.setEnabled(isprintEnable);  
				}	
				action.setActionDelegate(chatActionWindowDelegate);
				action.setId(this.id);
				action.setText(actionLabel);
				action.setToolTipText(SwtUtils.removeMnemonic(this.element.getAttribute("tooltipText"))); //$NON-NLS-1$
				action.setRequiredCapabilities(capabilities);
				action.setToolbarPath(this.element.getAttribute("path")); //$NON-NLS-1$
				action.setMenubarPath(this.menubarPath);
				action.setActivity(actionActivity);

				// An image is set only when its attribute is present and non-empty, and a theme
				// entry may still replace the path.
				if((this.element.getAttribute("image")!=null) && (this.element.getAttribute("image").length()>0)) //$NON-NLS-1$ //$NON-NLS-2$
				{
					String path = getIconPath(themeDataName, "image");
					action.setImageDescriptor(ImChatPlugin.loadImageInJob(this.parentNamespace, path));
				}
					
				if((this.element.getAttribute("disabledImage")!=null) && (this.element.getAttribute("disabledImage").length()>0)) //$NON-NLS-1$ //$NON-NLS-2$
				{
					if (themeDataName != null) {		
						// themeDataName is reassigned here, so when both images are configured the
						// hover branch below builds its key from this suffixed value.
						themeDataName = themeDataName + DISABLED;
					}
					String path = getIconPath(themeDataName, "disabledImage");
					action.setDisabledImageDescriptor(ImChatPlugin.loadImageInJob(this.parentNamespace, path));
				}
					
				if((this.element.getAttribute("hoverImage")!=null) && (this.element.getAttribute("hoverImage").length()>0)) //$NON-NLS-1$ //$NON-NLS-2$
				{
					if (themeDataName != null) {		
						themeDataName = themeDataName + HOVER;
					}
					String path = getIconPath(themeDataName, "hoverImage");
					action.setHoverImageDescriptor(ImChatPlugin.loadImageInJob(this.parentNamespace, path));
				}
				action.setShowsFor(this.element.getAttribute("showsFor")); //$NON-NLS-1$

				action.setButtonType(getButtonType());
												
				return action;
			}
			
			// An action class used directly gets the same properties as a wrapped delegate, but
			// its style is left as the class built it and no print check is made.
			if (delegate instanceof ChatWindowAction) 
			{
				ChatWindowAction action = (ChatWindowAction)delegate;
				action.setId(this.id);
				action.setText(actionLabel);
				action.setToolTipText(SwtUtils.removeMnemonic(this.element.getAttribute("tooltipText"))); //$NON-NLS-1$
				action.setRequiredCapabilities(capabilities);
				action.setToolbarPath(this.element.getAttribute("path")); //$NON-NLS-1$
				action.setMenubarPath(this.menubarPath);
				action.setActivity(actionActivity);
				
				if((this.element.getAttribute("image")!=null) && (this.element.getAttribute("image").length()>0)) //$NON-NLS-1$ //$NON-NLS-2$
				{
					String path = getIconPath(themeDataName, "image");
					action.setImageDescriptor(ImChatPlugin.loadImageInJob(this.parentNamespace, path));
				}
					
				if((this.element.getAttribute("disabledImage")!=null) && (this.element.getAttribute("disabledImage").length()>0)) //$NON-NLS-1$ //$NON-NLS-2$
				{
					if (themeDataName != null) {		
						themeDataName = themeDataName + DISABLED;
					}
					String path = getIconPath(themeDataName, "disabledImage");
					action.setDisabledImageDescriptor(ImChatPlugin.loadImageInJob(this.parentNamespace, path));
				}
					
				if((this.element.getAttribute("hoverImage")!=null) && (this.element.getAttribute("hoverImage").length()>0)) //$NON-NLS-1$ //$NON-NLS-2$
				{
					if (themeDataName != null) {		
						themeDataName = themeDataName + HOVER;
					}
					String path = getIconPath(themeDataName, "hoverImage");	
					action.setHoverImageDescriptor(ImChatPlugin.loadImageInJob(this.parentNamespace, path));
				}
				
				action.setShowsFor(this.element.getAttribute("showsFor")); //$NON-NLS-1$
				
				action.setButtonType(getButtonType());
					
				return action;
			}
			
			// ChatWindowAction2 receives only the id, text, tooltip, capabilities, menubar path,
			// activity and button type; no toolbar path, images or showsFor are applied.
			if (delegate instanceof ChatWindowAction2) 
			{
	            ChatWindowAction2 action = (ChatWindowAction2)delegate;

	            action.setId(this.id);
	            action.setText(actionLabel);
	            action.setToolTipText(SwtUtils.removeMnemonic(this.element.getAttribute("tooltipText"))); //$NON-NLS-1$
	            action.setRequiredCapabilities(capabilities);
	            action.setMenubarPath(this.menubarPath);
	            action.setActivity(actionActivity);
	            
	            action.setButtonType(getButtonType());

	            return action;
			}

		} catch (Throwable e)
		{
			// The logger is created on first use; the failure is logged at INFO with the action
			// id, and the method falls through to return null.
			if (ImChatActionDescriptor.logger == null)
				ImChatActionDescriptor.logger = Logger.getLogger(ImChatActionDescriptor.class.getName());

			if(ImChatActionDescriptor.logger.isLoggable(Level.INFO))
			{
				ImChatActionDescriptor.logger.log(Level.INFO, NLS.bind(LogMessages.info_ImChatActionDescriptor_0, this.id), e);
			}
		}
		return null;
	}
	
	/**
	 * Starts from the element's own attribute value and replaces it with the current theme's
	 * string for themeDataName when a theme exists and that string is non-empty. With image set to
	 * icons/send.png and a theme mapping the key to icons/dark/send.png, the themed path is
	 * returned. With no key, no theme or an empty entry, icons/send.png is returned.
	 */
	private String getIconPath(String themeDataName, String attributeName) {
		String path = this.element.getAttribute(attributeName);
		if (themeDataName != null) {				
			ITheme currentTheme = WorkbenchAdapter.getInstance().getCurrentTheme();
			if (currentTheme != null) {
				String pathTmp = currentTheme.getString(themeDataName);
				if (pathTmp != null && !(pathTmp.isEmpty())) {
					path = pathTmp;
				}
			}
		}	
		return path;		
	}
	
	/**
	 * An empty activity attribute is returned as null, so callers see only null or a non-empty
	 * value.
	 */
	public String getActivity()
	{
		String activity = this.element.getAttribute("activity"); //$NON-NLS-1$
		if (activity != null)
		{
			if (activity.length()==0)
				activity = null;
		}
		return activity;
	}
	
	/**
	 * Returns true when there are no condition children; otherwise every condition must be met,
	 * and the loop stops at the first one that is not.
	 */
	private boolean isEnabled()
	{
		boolean isEnabled = true;
		IConfigurationElement[] conditions = this.element.getChildren ("condition"); //$NON-NLS-1$
		if (conditions != null && conditions.length > 0)
		{
			for (IConfigurationElement config : conditions)
			{
				Condition condition = new Condition(config);
				isEnabled = condition.isMet();
				if (!isEnabled)
					break;
			}
		}
		return isEnabled;
	}

	public String getMenubarPath() {
		return menubarPath;
	}
	
}
