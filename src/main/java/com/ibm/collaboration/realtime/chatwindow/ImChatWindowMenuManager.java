/*
 * Helpers for chat window menus: a drop-down action that forwards menu creation and disposal to a
 * workbench pulldown delegate, a depth-first search for a contribution item by id, and a recursive
 * pass that disposes the chat window actions held in a menu tree.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.rcp.jface.action.SActionContributionItem;

import java.util.logging.Level;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

public class ImChatWindowMenuManager {
	
	protected static class DropDownAction extends Action implements IMenuCreator {
		
		IWorkbenchWindowPulldownDelegate2 pulldown = null;
		public DropDownAction(String text, IWorkbenchWindowPulldownDelegate2 pulldown) 
		{
			super(text, IAction.AS_DROP_DOWN_MENU);
			// Registering itself as menu creator makes JFace ask this action for its menus, which
			// it then takes from the pulldown delegate.
			this.setMenuCreator(this);
			this.pulldown = pulldown;
		}
		
		public Menu getMenu(Control parent) 
		{
			return pulldown.getMenu(parent);
		}

		public Menu getMenu(Menu parent) 
		{
			return pulldown.getMenu(parent);
		}
		
		public void dispose()
		{	
			pulldown.dispose();
		}
		
	}
	
	/**
	 * Checks each item's id before descending into it, so a matching submenu is returned itself. A
	 * null menuId matches nothing and the result is null.
	 */
	public static IContributionItem findItem(IMenuManager menuManager, String menuId)
	{
		IContributionItem[] contribItems = menuManager.getItems();
		if (contribItems != null && contribItems.length > 0)
		{
			for (IContributionItem item : contribItems)
			{
				if (menuId != null && menuId.equals(item.getId()))
					return item;
				
				if (item instanceof IMenuManager)
				{
					item = findItem((IMenuManager)item, menuId);
					if (item != null)
						return item;
				}
			}
		}
		return null;
	}
	
	/**
	 * Walks the menu tree and disposes each ChatWindowAction it finds; a dispose failure inside
	 * the guarded blocks is logged at INFO and the walk goes on to the next item.
	 */
	public static void disposeMenuActions(IMenuManager menuManager)
	{
		IContributionItem[] contribItems = menuManager.getItems();
		if (contribItems != null && contribItems.length > 0)
		{
			for (Object item : contribItems)
			{
				// For an SActionContributionItem, only the wrapped chat action is disposed, not
				// the item itself.
				if( (item instanceof SActionContributionItem)){
					SActionContributionItem contr = (SActionContributionItem) item;
					if (contr.getAction() instanceof ChatWindowAction) {
						ChatWindowAction action = (ChatWindowAction) contr.getAction();
						try {
							action.dispose();
						} catch (Throwable ex) {
							ImChatPlugin.logger.log(Level.INFO, "", ex);
						} 
					} 
				} else
				if (item instanceof ChatWindowAction)
				{
					ChatWindowAction action = (ChatWindowAction)item;
					try
					{
						action.dispose();
					} catch (Throwable e)
					{
						ImChatPlugin.logger.log(Level.INFO, "", e);
					}
				} else
				if (item instanceof IMenuManager)
				{
					disposeMenuActions((IMenuManager)item);
				} else
				if (item instanceof ActionContributionItem)
				{
					ActionContributionItem aci = (ActionContributionItem)item;
					// The chat action is disposed first, and then the item itself is disposed in
					// the guarded block below.
					if (aci.getAction() instanceof ChatWindowAction)
					{
						ChatWindowAction action = (ChatWindowAction)aci.getAction();
						action.dispose();
					}
					try
					{
						aci.dispose();
					} catch (Throwable e)
					{
						ImChatPlugin.logger.log(Level.INFO, "", e);
					}
				}
			}
		}
	}
	
}
