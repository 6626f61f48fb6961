/*
 * Shows several conversations in one shell by pairing each ImChatWindowHandler with a ChatTab,
 * which owns the handler's content Composite and points at the CTabItem showing it. The tabs list
 * is the single ordering shared by the folder's items, the optional side Table and every index
 * lookup, and each change replaces it with a new unmodifiable copy. Clicks on the folder, the side
 * rows, the quick-find box and the shell all end in setCurrentChat/tabSelected for selection, or
 * in handler.close for closing, and the handler comes back through removeChatWindowHandler to drop
 * its tab. ConversationSync events write card times on the display thread, and reorder moves tabs
 * between the existing items rather than creating new ones.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.conversation.MessageEventSpy;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.people.internal.ui.SwtBusinessCardImpl;
import com.ibm.icu.text.Collator;
import com.ibm.rcp.realtime.livenames.ui.BusinessCard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The tabbed chat window, used when chat tabs are on. One shell holds several conversations, one
 * tab per ImChatWindowHandler; each handler builds its contents in the Composite of its tab.
 * Unless the horizontalTabs preference is on, the tabs are shown along the side: a column of the
 * chats' names beside the folder, whose own tab row is hidden.
 * ImChatController.getChatWindow creates one window per tab name and keeps it until the shell is
 * disposed, when the window takes itself out through removeTabbedWindow.
 * <p>
 * Every tab also carries a business card for its conversation. The cards hold the "time" of the
 * conversation's last ConversationSync, and sortCards orders the tabs by them.
 */
public class ImChatWindow
{
	private final static Logger logger = Logger.getLogger(ImChatWindow.class.getName());

	/**
	 * The same key names the ConversationSync property and the card property, so the comparators
	 * given to sortCards find the event's time under it.
	 */
	private final static String TIME = "time"; //$NON-NLS-1$
	private final static String SORT_DESCENDING = "descending"; //$NON-NLS-1$
	private final static int DEFAULT_WIDTH = 600;
	private final static int DEFAULT_HEIGHT = 500;
	/**
	 * Width hint in pixels of the side column of names. The folder takes the rest of the row.
	 */
	private final static int SIDE_TABS_WIDTH = 150;

	/**
	 * One conversation of the window. item is the tab that shows it now; sorting moves a tab to
	 * another item, the content Composite goes with it.
	 */
	private static class ChatTab
	{
		final ImChatWindowHandler handler;
		final Composite content;
		/**
		 * Not final: setMultiChat may replace the card with one for the initiator, after copying
		 * the old card's properties.
		 */
		SwtBusinessCardImpl card;
		CTabItem item;
		/**
		 * When set, this title wins over every other name in getTabText.
		 */
		String multiChatTitle = null;
		/**
		 * typing and incoming only change how updateTab draws the item: the typing image and a
		 * bold font.
		 */
		boolean typing = false;
		boolean incoming = false;

		ChatTab(ImChatWindowHandler handler, Composite content)
		{
			this.handler = handler;
			this.content = content;
			// A conversation without a partner still gets a card, made with a null person.
			ChatWindowPartner partner = handler.getFirstPartner();
			card = new SwtBusinessCardImpl(partner != null ? partner.getPerson() : null);
		}
	}

	/**
	 * The quick-find box above the tabs. Typing selects the first chat whose tab title contains
	 * the text; Enter puts the focus in that chat's send area. Ctrl+F (see ImChatController)
	 * focuses the box.
	 */
	protected class QuickFind
	{
		private final Composite composite;
		private final Text textBox;

		QuickFind(Composite parent)
		{
			composite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(1, false);
			layout.marginHeight = layout.marginWidth = 2;
			composite.setLayout(layout);
			// A search field with search and cancel icons, so the user can clear the query with
			// one click.
			textBox = new Text(composite, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
			textBox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			textBox.addListener(SWT.Modify, new Listener()
			{
				public void handleEvent(Event event)
				{
					// The match is selected as the user types. The first matching tab wins, and a
					// tab that is already on top is not selected again, so handleActivated is not
					// called for every keystroke.
					ChatTab tab = find(textBox.getText());
					if (tab != null && tab != getSelectedTab())
					{
						setCurrentChat(tab.handler);
					}
				}
			});
			textBox.addListener(SWT.DefaultSelection, new Listener()
			{
				public void handleEvent(Event event)
				{
					ChatTab tab = find(textBox.getText());
					if (tab != null)
					{
						// Clearing the box fires Modify with empty text. find returns null for
						// that, so the selection made just before stays.
						textBox.setText(""); //$NON-NLS-1$
						focusTab(tab.handler);
					}
				}
			});
		}

		private ChatTab find(String text)
		{
			// The query is trimmed and lower-cased in the default locale, so " ann " matches a tab
			// titled "Joanna".
			String wanted = text.trim().toLowerCase(Locale.getDefault());
			if (wanted.length() == 0) return null;
			for (ChatTab tab : tabs)
			{
				// Tabs are searched in folder order, so with two matches the one further left (or
				// higher in the side column) is chosen.
				if (getTabText(tab).toLowerCase(Locale.getDefault()).contains(wanted)) return tab;
			}
			return null;
		}

		public Text getTextBox()
		{
			return textBox;
		}

		Composite getComposite()
		{
			return composite;
		}
	}

	private final Shell shell;
	private final Label loadingLabel;
	protected final QuickFind quickFind;
	private final CTabFolder folder;
	/**
	 * The side form's column of names, one row per item of the folder in the same order; null
	 * when the tabs are along the top.
	 */
	private Table sideTabs = null;

	/**
	 * The tabs in the order of the folder's items. The list is replaced, never changed, so it can
	 * be read from any thread (findTabbedWindow reads it through getIndex).
	 */
	private volatile List<ChatTab> tabs = Collections.emptyList();

	/**
	 * Listens for ConversationSync on the event bus from construction until windowDisposed
	 * disposes it.
	 */
	private MessageEventSpy syncSpy;
	/**
	 * When true at shell disposal, windowDisposed closes the chats still in the window. It is set
	 * before every dispose this class does itself.
	 */
	private boolean manualClose = false;
	/**
	 * Set at the start of windowDisposed. From then on addChatWindowHandler refuses handlers and
	 * removeChatWindowHandler leaves the widgets to the shell's own disposal.
	 */
	private boolean disposing = false;
	private String sortOrder = null;
	/**
	 * Used once: the next setMultiChat takes it and clears it.
	 */
	private PersonInternal initiatorPerson = null;

	public ImChatWindow()
	{
		shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
		shell.setImages(Window.getDefaultImages());
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		shell.setLayout(layout);

		loadingLabel = new Label(shell, SWT.NONE);
		loadingLabel.setText(Messages.loadingConversations);
		loadingLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The label is built hidden and excluded from the layout, and setLoading shows it.
		setShown(loadingLabel, false);

		quickFind = new QuickFind(shell);
		quickFind.getComposite().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		setShown(quickFind.getComposite(), ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_SHOW_QUICKFIND));

		Composite folderParent = shell;
		// In the side form the folder's parent is the body Composite, whose left column is the
		// table of names.
		if (!ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_USE_HORIZ_TABS))
		{
			folderParent = createSideTabs();
		}
		folder = new CTabFolder(folderParent, SWT.TOP | SWT.BORDER);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// A tab height of 0 hides the folder's own row of tabs, leaving the side column as the
		// only way to pick a chat.
		if (sideTabs != null) folder.setTabHeight(0);
		folder.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// An item whose tab was just taken out by removeTab carries null data, so a
				// selection event fired while it is being disposed does nothing.
				ChatTab tab = (ChatTab) e.item.getData();
				if (tab != null) tabSelected(tab);
				if (tab != null) tab.handler.markRead();
			}
		});
		// The close button of a tab closes that chat. The handler removes its tab again through
		// removeChatWindowHandler, unless it keeps the chat open.
		folder.addCTabFolder2Listener(new CTabFolder2Adapter()
		{
			public void close(CTabFolderEvent event)
			{
				// doit is false so the folder does not dispose the item itself. The item goes only
				// if the handler really closes and calls removeChatWindowHandler.
				event.doit = false;
				ChatTab tab = (ChatTab) event.item.getData();
				if (tab != null) tab.handler.close();
			}
		});

		// Closing the shell goes through the controller: with persistent chat it only hides the
		// window, otherwise it asks checkBeforeClosing and disposes the shell.
		shell.addListener(SWT.Close, new Listener()
		{
			public void handleEvent(Event event)
			{
				event.doit = false;
				ImChatWindowHandler top = getTopWindowHandler();
				if (top != null)
				{
					ImChatPlugin.getDefault().getImChatController().handleClose(top);
				}
				else
				{
					// With no selected chat there is no handler to ask, so the window closes
					// directly. manualClose makes windowDisposed close any chats still in it.
					manualClose = true;
					shell.dispose();
				}
			}
		});
		// Activating the shell runs tabSelected for the selected tab again, so its incoming mark
		// goes and its handler is told it is in front.
		shell.addListener(SWT.Activate, new Listener()
		{
			public void handleEvent(Event event)
			{
				ChatTab tab = getSelectedTab();
				if (tab != null) tabSelected(tab);
			}
		});
		shell.addListener(SWT.Dispose, new Listener()
		{
			public void handleEvent(Event event)
			{
				windowDisposed();
			}
		});

		int width = ImChatPlugin.getDefault().getPrefAsInt(ChatWindowPreferences.PREF_PREVIOUS_WIDTH);
		int height = ImChatPlugin.getDefault().getPrefAsInt(ChatWindowPreferences.PREF_PREVIOUS_HEIGHT);
		// A stored size of 0 or less falls back to the defaults. For example, width 0 and height
		// 700 give 600 x 700.
		shell.setSize(width > 0 ? width : DEFAULT_WIDTH, height > 0 ? height : DEFAULT_HEIGHT);

		// The listener may be called off the display thread, so handleConversationSync moves all
		// widget work into asyncExec.
		syncSpy = new MessageEventSpy(event -> handleConversationSync(event)).add(MessageEventConstants.ConversationSync);
	}

	public Shell getShell()
	{
		return shell;
	}

	/**
	 * The side form: the column of names and, right of it, the Composite the folder goes in. A
	 * row selects its chat as a tab does; its menu closes the chat as a tab's close button does.
	 */
	private Composite createSideTabs()
	{
		Composite body = new Composite(shell, SWT.NONE);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two columns: the fixed-width table of names, then the folder, which grabs the remaining
		// space.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = layout.marginWidth = 0;
		body.setLayout(layout);
		sideTabs = new Table(body, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.FILL, false, true);
		data.widthHint = SIDE_TABS_WIDTH;
		sideTabs.setLayoutData(data);
		sideTabs.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				// Row i and tab i are the same chat, because updateSideTabs builds one row per
				// folder item in order and tabs follows the same order.
				ImChatWindowHandler handler = getHandler(sideTabs.getSelectionIndex());
				if (handler != null) setCurrentChat(handler);
				if (handler != null) handler.markRead();
			}
		});
		Menu menu = new Menu(sideTabs);
		MenuItem close = new MenuItem(menu, SWT.PUSH);
		close.setText(IDialogConstants.CLOSE_LABEL);
		close.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				ImChatWindowHandler handler = getHandler(sideTabs.getSelectionIndex());
				if (handler != null) handler.close();
			}
		});
		sideTabs.setMenu(menu);
		return body;
	}

	/**
	 * Adds a tab for the handler and lets the handler build its contents in it. The shell opens
	 * with its first tab. Returns false, and adds nothing, when the window is gone or the handler
	 * fails to build its contents.
	 */
	public boolean addChatWindowHandler(ImChatWindowHandler handler)
	{
		if (handler == null || shell.isDisposed() || disposing) return false;
		// Adding a handler the window already holds is not an error: nothing changes and true is
		// returned.
		if (getIndex(handler) > -1) return true;

		Composite content = new Composite(folder, SWT.NONE);
		content.setLayout(new FillLayout());
		// SWT.CLOSE gives the item its close button, which the close listener above routes to the
		// handler.
		CTabItem item = new CTabItem(folder, SWT.CLOSE);
		ChatTab tab = new ChatTab(handler, content);
		tab.item = item;
		item.setData(tab);
		item.setControl(content);
		// The tab joins tabs before initWindow runs, so lookups made while the handler builds,
		// through getIndex, already find it here.
		List<ChatTab> list = new ArrayList<ChatTab>(tabs);
		list.add(tab);
		tabs = Collections.unmodifiableList(list);

		try
		{
			handler.initWindow(this, content);
		}
		catch (RuntimeException e)
		{
			// On failure the tab is undone in the reverse order of its making: it leaves the list,
			// and the item and the content are disposed.
			logger.log(Level.WARNING, e.getMessage(), e);
			removeTab(tab);
			item.dispose();
			content.dispose();
			return false;
		}

		// The title can only be computed after initWindow, since getTabText reads the handler's
		// partners and display name.
		updateTab(tab);
		content.layout(true, true);

		// Only the first tab is selected automatically. setSelection fires no selection event, so
		// tabSelected is called by hand.
		if (folder.getSelection() == null)
		{
			folder.setSelection(item);
			tabSelected(tab);
		}
		// The shell opens with its first tab. Later tabs do not reopen a window the user has
		// hidden.
		if (!shell.isVisible())
		{
			shell.open();
		}
		return true;
	}

	/**
	 * Closes the handler's chat and removes its tab. The shell is disposed with its last tab.
	 * Calling it again for the same handler, as the handler's close does, changes nothing.
	 */
	public void removeChatWindowHandler(ImChatWindowHandler handler)
	{
		ChatTab tab = getTab(handler);
		if (tab == null) return;
		// The tab leaves tabs before handler.close runs. A nested call back here from the
		// handler's close then finds no tab and returns.
		removeTab(tab);
		try
		{
			handler.close();
		}
		catch (RuntimeException e)
		{
			logger.log(Level.WARNING, e.getMessage(), e);
		}
		// While the shell is disposing, the item and content go with it, so there is nothing more
		// to do here.
		if (disposing || shell.isDisposed()) return;

		// Disposing the selected item makes the folder select a neighbour and report it.
		if (!tab.item.isDisposed()) tab.item.dispose();
		if (!tab.content.isDisposed()) tab.content.dispose();
		// After the item is gone the side rows are rebuilt, so row indexes line up with the
		// remaining tabs again.
		updateSideTabs();
		if (tabs.isEmpty())
		{
			// manualClose is set so that windowDisposed treats the empty window as closed by the
			// user.
			manualClose = true;
			shell.dispose();
		}
	}

	/**
	 * Position of the conversation's tab, or -1 when this window does not hold it.
	 */
	public int getIndex(String conversationID)
	{
		if (conversationID == null) return -1;
		// The volatile field is read once into a local, so the whole loop sees one snapshot even
		// if another thread swaps the list.
		List<ChatTab> list = tabs;
		for (int i = 0; i < list.size(); i++)
		{
			if (conversationID.equals(list.get(i).handler.getConversationId())) return i;
		}
		return -1;
	}

	/**
	 * Position of the handler's tab, or -1 when this window does not hold it.
	 */
	public int getIndex(ImChatWindowHandler handler)
	{
		List<ChatTab> list = tabs;
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).handler == handler) return i;
		}
		return -1;
	}

	/**
	 * The handler of the tab at index, or null when there is none.
	 */
	public ImChatWindowHandler getHandler(int index)
	{
		List<ChatTab> list = tabs;
		// Out-of-range indexes, -1 included, give null instead of an exception. The side table
		// returns -1 when no row is selected.
		if (index < 0 || index >= list.size()) return null;
		return list.get(index).handler;
	}

	/**
	 * Position of the selected tab, or -1 when none is selected.
	 */
	public int getFocusCard()
	{
		if (folder.isDisposed()) return -1;
		return folder.getSelectionIndex();
	}

	/**
	 * The handler of the selected tab, or null.
	 */
	public ImChatWindowHandler getTopWindowHandler()
	{
		ChatTab tab = getSelectedTab();
		return tab != null ? tab.handler : null;
	}

	/**
	 * Brings the handler's tab to the top. A hidden window is shown again.
	 */
	public void setCurrentChat(ImChatWindowHandler handler)
	{
		ChatTab tab = getTab(handler);
		if (tab == null || shell.isDisposed()) return;
		// Selecting a chat in a hidden window makes the window visible again.
		if (!shell.isVisible()) shell.setVisible(true);
		// setSelection fires no event, so tabSelected is always called below, even when the tab is
		// already on top.
		if (folder.getSelection() != tab.item)
		{
			folder.setSelection(tab.item);
		}
		tabSelected(tab);
	}

	/**
	 * Brings the handler's tab to the top and puts the focus in its send area.
	 */
	public void focusTab(ImChatWindowHandler handler)
	{
		if (getTab(handler) == null) return;
		setCurrentChat(handler);
		if (handler.getSendArea() != null && !handler.getSendArea().isDisposed())
		{
			handler.getSendArea().setFocus();
		}
	}

	/**
	 * Marks the handler's tab as having something new, unless it is the tab on top. The mark goes
	 * when the tab is selected. A hidden window is shown again.
	 */
	public void notifyIncoming(ImChatWindowHandler handler)
	{
		ChatTab tab = getTab(handler);
		if (tab == null || shell.isDisposed()) return;
		if (!shell.isVisible()) shell.setVisible(true);
		// The tab on top never gets the incoming mark, because the user can already see it.
		if (tab == getSelectedTab()) return;
		tab.incoming = true;
		updateTab(tab);
	}

	/**
	 * Shows or clears the typing image on the handler's tab.
	 */
	public void setTyping(ImChatWindowHandler handler, boolean isTyping)
	{
		ChatTab tab = getTab(handler);
		if (tab == null || shell.isDisposed()) return;
		tab.typing = isTyping;
		updateTab(tab);
	}

	/**
	 * Makes the handler's tab an n-way chat titled title. A person given to setInitiatorPerson
	 * just before becomes the person of the tab's card; the card keeps its properties.
	 */
	public void setMultiChat(ImChatWindowHandler handler, String title)
	{
		ChatTab tab = getTab(handler);
		if (tab == null || shell.isDisposed()) return;
		if (title != null) tab.multiChatTitle = title;
		if (initiatorPerson != null)
		{
			SwtBusinessCardImpl card = new SwtBusinessCardImpl(initiatorPerson);
			// The new card takes over the old card's properties, so the "time" written by
			// handleConversationSync survives and card sorting keeps working.
			card.getProperties().putAll(tab.card.getProperties());
			tab.card = card;
			// Cleared so the initiator applies to one setMultiChat call only.
			initiatorPerson = null;
		}
		updateTab(tab);
	}

	public void setInitiatorPerson(PersonInternal person)
	{
		initiatorPerson = person;
	}

	/**
	 * Order used by sortTabs: "descending" sorts the titles from Z to A, anything else from A to Z.
	 */
	public void setSortOrder(String sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	/**
	 * Sorts the tabs by title once the conversation is in this window. The tab on top stays on
	 * top.
	 */
	public void sortTabs(String conversationID)
	{
		if (getIndex(conversationID) < 0 || shell.isDisposed()) return;
		// The Collator compares titles by the rules of the default locale rather than by character
		// code.
		final Collator collator = Collator.getInstance();
		Comparator<ChatTab> byTitle = new Comparator<ChatTab>()
		{
			public int compare(ChatTab tab, ChatTab otherTab)
			{
				return collator.compare(getTabText(tab), getTabText(otherTab));
			}
		};
		// The sort order string is matched without case, so "Descending" also sorts from Z to A.
		// null or any other value sorts from A to Z.
		reorder(SORT_DESCENDING.equalsIgnoreCase(sortOrder) ? byTitle.reversed() : byTitle);
	}

	/**
	 * Sorts the tabs by their business cards. The tab on top stays on top.
	 */
	public void sortCards(final Comparator<BusinessCard> comparator)
	{
		if (comparator == null || shell.isDisposed()) return;
		reorder(new Comparator<ChatTab>()
		{
			public int compare(ChatTab tab, ChatTab otherTab)
			{
				return comparator.compare(tab.card, otherTab.card);
			}
		});
	}

	/**
	 * Shows or hides the line saying that conversations are being loaded.
	 */
	public void setLoading(boolean loading)
	{
		if (shell.isDisposed()) return;
		setShown(loadingLabel, loading);
		shell.layout(true);
	}

	public void setShowQuickFind(boolean show)
	{
		if (shell.isDisposed()) return;
		setShown(quickFind.getComposite(), show);
		shell.layout(true);
	}

	/**
	 * Asks before a window holding more than one chat is closed, while the
	 * closemultipletabswarn preference is on. Returns true when the window may close.
	 */
	public boolean checkBeforeClosing()
	{
		int count = tabs.size();
		// A window with 0 or 1 chats, or with the warning turned off, closes without a dialog.
		if (count < 2 || !ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_CLOSE_MULTIPLE_WARNING))
		{
			return true;
		}
		MessageDialogWithToggle dialog = MessageDialogWithToggle.openOkCancelConfirm(shell,
				Messages.prefs_chat_window,
				NLS.bind(Messages.closeTabbedWindowWarning, Integer.valueOf(count)),
				Messages.dont_show_again, false, null, null);
		// The "don't show again" toggle is stored even when the user presses Cancel.
		if (dialog.getToggleState())
		{
			ImChatPlugin.getDefault().storePref(ChatWindowPreferences.PREF_CLOSE_MULTIPLE_WARNING, false);
		}
		// Only OK allows the close. Cancel, and closing the dialog another way, keep the window.
		return dialog.getReturnCode() == IDialogConstants.OK_ID;
	}

	/**
	 * With true, disposing the shell closes the chats still in it. Without it (the display going
	 * away) the handlers are left as they are.
	 */
	public void setManualClose(boolean manualClose)
	{
		this.manualClose = manualClose;
	}

	private void windowDisposed()
	{
		// Set first so that handler calls made during shutdown cannot add tabs or touch disposing
		// widgets.
		disposing = true;
		if (syncSpy != null)
		{
			syncSpy.dispose();
			syncSpy = null;
		}
		// The list is emptied before the handlers are closed. Their calls back into
		// removeChatWindowHandler then find no tab and return at once.
		List<ChatTab> remaining = tabs;
		tabs = Collections.emptyList();
		// When the display itself goes away, manualClose is false and the handlers are left as
		// they are.
		if (manualClose)
		{
			for (ChatTab tab : remaining)
			{
				try
				{
					tab.handler.close();
				}
				catch (RuntimeException e)
				{
					logger.log(Level.WARNING, e.getMessage(), e);
				}
			}
		}
		// The controller forgets this window, so getChatWindow makes a new one the next time.
		ImChatPlugin.getDefault().getImChatController().removeTabbedWindow(this);
	}

	/**
	 * A ConversationSync names its conversation by placeID (n-way) or partnerID (p2p). When that
	 * conversation has a tab here, the event's time goes on the tab's card and the event's sort,
	 * if any, is run.
	 */
	private void handleConversationSync(final MessageEvent event)
	{
		// The properties are read on the caller's thread and captured for the runnable. Only
		// widget and tab work waits for the display thread.
		final String placeID = (String) event.getProperty("placeID"); //$NON-NLS-1$
		final String partnerID = (String) event.getProperty("partnerID"); //$NON-NLS-1$
		final String communityID = (String) event.getProperty("communityID"); //$NON-NLS-1$
		final Object time = event.getProperty(TIME);
		final Object sort = event.getProperty("sort"); //$NON-NLS-1$
		if (shell.isDisposed()) return;
		shell.getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				// Checked again because the shell may be disposed between the post and the run.
				if (shell.isDisposed()) return;
				ChatTab tab = findTab(placeID, partnerID, communityID);
				if (tab == null) return;
				// Only a Long time is stored, so comparators reading "time" from a card find a
				// Long or nothing.
				if (time instanceof Long)
				{
					tab.card.getProperties().put(TIME, time);
				}
				// The event's sort runs after the time is stored, so a sortCards call inside it
				// already sees the new time.
				if (sort instanceof Runnable)
				{
					((Runnable) sort).run();
				}
			}
		});
	}

	private ChatTab findTab(String placeID, String partnerID, String communityID)
	{
		for (ChatTab tab : tabs)
		{
			ImChatWindowHandler h = tab.handler;
			// A community mismatch rules a tab out only when both sides know their community. A
			// null on either side matches any.
			if (communityID != null && h.getCommunityId() != null && !communityID.equals(h.getCommunityId())) continue;
			if (placeID != null)
			{
				// When the event names a place, only the place is compared, case-insensitively,
				// and the partner ID is ignored.
				if (placeID.equalsIgnoreCase(h.getPlaceID())) return tab;
			}
			else if (partnerID != null && !h.isMultiChat())
			{
				// A partner ID matches only one-to-one tabs, by their first partner's contact ID,
				// compared case-insensitively.
				ChatWindowPartner partner = h.getFirstPartner();
				if (partner != null && partnerID.equalsIgnoreCase(partner.getContactId())) return tab;
			}
		}
		return null;
	}

	private ChatTab getTab(ImChatWindowHandler handler)
	{
		int index = getIndex(handler);
		return index > -1 ? tabs.get(index) : null;
	}

	private ChatTab getSelectedTab()
	{
		// After the folder is disposed no tab counts as selected, so the close and activate paths
		// get null.
		if (folder.isDisposed()) return null;
		CTabItem item = folder.getSelection();
		return item != null ? (ChatTab) item.getData() : null;
	}

	/**
	 * Takes the tab out of the list; its item stays until the caller disposes it.
	 */
	private void removeTab(ChatTab tab)
	{
		List<ChatTab> list = new ArrayList<ChatTab>(tabs);
		list.remove(tab);
		tabs = Collections.unmodifiableList(list);
		// Clearing the item's data makes every listener that reads it (selection, close) skip the
		// item until it is disposed.
		if (!tab.item.isDisposed()) tab.item.setData(null);
	}

	private void tabSelected(ChatTab tab)
	{
		// Picking a tab clears its incoming mark and redraws it in the normal font.
		if (tab.incoming)
		{
			tab.incoming = false;
			updateTab(tab);
		}
		// The shell title follows the tab on top. setTitle in the handler only writes it for that
		// tab, for the same reason.
		shell.setText(getTabText(tab));
		updateSideTabs();
		tab.handler.handleActivated();
	}

	/**
	 * Puts the tabs in the comparator's order by handing the items their new tab (data and
	 * content); the items themselves stay where they are.
	 */
	private void reorder(Comparator<ChatTab> comparator)
	{
		List<ChatTab> sorted = new ArrayList<ChatTab>(tabs);
		sorted.sort(comparator);
		// When the order does not change, nothing is touched, so no content is hidden and the
		// focus stays put.
		if (sorted.equals(tabs)) return;

		ChatTab selected = getSelectedTab();
		// There is one item per tab, so items and sorted have the same length and item i receives
		// sorted tab i.
		CTabItem[] items = folder.getItems();
		// A content let go of is hidden and loses the focus; the control that had it gets it back.
		Control focus = shell.getDisplay().getFocusControl();
		// Every item lets go of its content first, so no item hides a content that another item
		// has just taken.
		for (CTabItem item : items)
		{
			item.setData(null);
			item.setControl(null);
		}
		// The new list is published before the items are handed their tabs, so updateTab and
		// getTabText below already see the new order.
		tabs = Collections.unmodifiableList(sorted);
		for (int i = 0; i < items.length; i++)
		{
			ChatTab tab = sorted.get(i);
			tab.item = items[i];
			items[i].setData(tab);
			items[i].setControl(tab.content);
			// Every item is redrawn from its new tab, since the item still shows the title, image
			// and font of the tab it held before.
			updateTab(tab);
		}
		if (selected != null)
		{
			// The chat that was on top is selected again at its new item. For example, with [C, A,
			// B] and A on top, sorting gives [A, B, C] and item 0 is selected.
			folder.setSelection(selected.item);
			shell.setText(getTabText(selected));
		}
		updateSideTabs();
		// The focus goes back to the control that had it before, if that control still exists.
		if (focus != null && !focus.isDisposed()) focus.setFocus();
	}

	private void updateTab(ChatTab tab)
	{
		if (tab.item.isDisposed()) return;
		String text = getTabText(tab);
		// CTabItem draws '&' as a mnemonic marker.
		tab.item.setText(text.replace("&", "&&")); //$NON-NLS-1$ //$NON-NLS-2$
		tab.item.setToolTipText(text);
		// null resets the image and the font to the defaults, so a tab with no typing or incoming
		// state looks plain.
		tab.item.setImage(tab.typing ? ImChatPlugin.getDefault().getImageRegistry().get(ImChatPlugin.IMAGE_TYPING) : null);
		tab.item.setFont(tab.incoming ? JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT) : null);
		updateSideTabs();
	}

	/**
	 * Gives the side form's rows the titles, images and fonts of the folder's items, and selects
	 * the row of the selected item.
	 */
	private void updateSideTabs()
	{
		if (sideTabs == null || sideTabs.isDisposed()) return;
		CTabItem[] items = folder.getItems();
		// setItemCount adds or drops rows so there is exactly one per folder item. For example, 4
		// rows and 3 items leave 3 rows.
		sideTabs.setItemCount(items.length);
		for (int i = 0; i < items.length; i++)
		{
			ChatTab tab = (ChatTab) items[i].getData();
			TableItem row = sideTabs.getItem(i);
			// An item whose tab was removed but not yet disposed shows an empty row.
			row.setText(tab != null ? getTabText(tab) : ""); //$NON-NLS-1$
			row.setImage(items[i].getImage());
			row.setFont(items[i].getFont());
		}
		// The selection follows the folder's. With nothing selected the index is -1, and no row
		// ends up selected.
		sideTabs.setSelection(folder.getSelectionIndex());
	}

	/**
	 * The title of an n-way tab is the one given to setMultiChat, else the chat's display name; a
	 * p2p tab shows the partner's name.
	 */
	private String getTabText(ChatTab tab)
	{
		ImChatWindowHandler h = tab.handler;
		String text = tab.multiChatTitle;
		// Titles are chosen in this order: the multi-chat title, then the first partner's name
		// (one-to-one only), then chatDisplayName, then an empty string.
		if (text == null && !h.isMultiChat() && h.getFirstPartner() != null)
		{
			text = h.getFirstPartner().getName();
		}
		if (text == null) text = h.chatDisplayName;
		return text != null ? text : ""; //$NON-NLS-1$
	}

	private static void setShown(Control control, boolean show)
	{
		((GridData) control.getLayoutData()).exclude = !show;
		// The exclude flag set above also frees the control's space in the GridLayout. setVisible
		// alone would leave an empty gap.
		control.setVisible(show);
	}
}
