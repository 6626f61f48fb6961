package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.FontCache;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rcp.swt.swidgets.StyleService;
import com.ibm.rcp.swt.swidgets.StyledElement;
import com.ibm.rcp.swt.swidgets.StyledWidget;
import com.ibm.rcp.swt.swidgets.skins.styled.DefaultStyledElement;
import com.ibm.rcp.swt.swidgets.skins.styled.StyledSkin;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;

/**
 * Widget used to show list of Rooms participants.
 * 
 */
public class ParticipantList extends ScrolledComposite implements StyledWidget {

	private static final Logger logger = Logger.getLogger(ParticipantList.class.getName());

	/**
	 * Preference key to show Participant photos
	 */
	private static final String PREF_SHOW_PHOTO_VIEW = "showPhotoView";

	/**
	 * Default heights of a participant item in pixels
	 */
	private static final int ITEM_HEIGHT = 48;
	private static final int TEXT_ITEM_HEIGHT = 32;

	/**
	 * Name for the style element
	 */
	private static final String CSS_PARTICIPANT_LIST_ELEMENT_NAME = "participantList";
	private static final String CSS_PARTICIPANT_ITEM_ELEMENT_NAME = "participantItem";

	/*******************************************************************************
	 * CLASS MEMBER STATES
	 *******************************************************************************/

	private ParticipantItem g_focusItem; // Which item has the focus
	private ParticipantItem g_lastSelectedItem; // Which item was selected last
	private ArrayList<ParticipantItem> g_lstSelectedItems = new ArrayList<ParticipantItem>(); // Which items are selected

	/**
	 * List of all items in the list
	 */
	private ArrayList<ParticipantItem> items = new ArrayList<ParticipantItem>();
	/**
	 * Content of the {@link ScrolledComposite}
	 */
	private Composite content;
	/**
	 * Whether to show photos of the members or not
	 */
	private boolean g_bIsShowPhoto = ImChatPlugin.getDefault().getPrefAsBoolean(PREF_SHOW_PHOTO_VIEW);

	private ParticipantListSkin participantListSkin = new ParticipantListSkin();
	private ParticipantListItemSkin participantItemSkin = new ParticipantListItemSkin();
	/**
	 * Whether the style has to be reapplied for the current class/id
	 */
	private boolean g_bIsUpdateStyle = true;
	/**
	 * Actual height of the participant item
	 */
	private int g_itemHeight = ITEM_HEIGHT;
	/**
	 * Actual height of the participant item with no images
	 */
	private int g_textItemHeight = TEXT_ITEM_HEIGHT;



	/**
	 * Constructs list of Participants
	 * 
	 * @param parent
	 *            parent of the created view
	 * @param style
	 *            view style
	 */
	public ParticipantList(Composite parent, int style)
	{
		// Vertical scrolling is always added, whatever style the caller passes.
		super(parent, style | SWT.V_SCROLL);

		setLayout(new FillLayout());

		setExpandHorizontal(true);
		// With both expand flags set, the content fills the viewport when the list is short, and
		// setMinSize() in resize() turns on scrolling once it is taller.
		setExpandVertical(true);

		// Create the content Composite which will actually display the list
		content = new Composite(this, SWT.NO_FOCUS);

		setContent(content);

		// One scroll step equals one row. This call runs updateStyle(), so the first style pass
		// and font measurement happen here, during construction.
		getVerticalBar().setIncrement(getItemHeight());

		// Resize the content when this list is changed
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent event)
			{
				resize();
			}
		});

		initListeners();
	}

	/**
	 * Inserts an {@link ParticipantItem} in the list at the specified index. After this call succeeds, the index of the added item will be equal to index.
	 * 
	 * @param item
	 *            the item to insert
	 * @param index
	 *            the index at which to insert the item
	 */
	public void addItem(ParticipantItem item, int index)
	{
		items.add(index, item);
		resize();
		redraw();
	}

	private void addSelectedItem(ParticipantItem item)
	{
		item.setSelected(true);

		g_lstSelectedItems.add(item);
	}

	/**
	 * Clears all the selections from the selection list
	 */
	private void clearSelections()
	{
		if (g_lstSelectedItems != null && g_lstSelectedItems.size() > 0)
		{
			for (ParticipantItem item : g_lstSelectedItems)
			{
				item.setSelected(false);
			}
		}

		g_lstSelectedItems.clear();
	}

	private void clearOtherSelections(ParticipantItem item)
	{
		if (g_lstSelectedItems != null && g_lstSelectedItems.size() > 0)
		{
			for (ParticipantItem itemTmp : g_lstSelectedItems)
			{
				// Every selected item except the given one is unselected. The given item keeps its
				// selected state and ends up as the only entry in the selection list.
				if (!itemTmp.equals(item))
					itemTmp.setSelected(false);
			}
		}
		g_lstSelectedItems.clear();
		g_lstSelectedItems.add(item);
	}

	/**
	 * Selects all items from the last selected item (inclusively) to the given item (inclusively)
	 * 
	 * @param item2
	 */
	private void selectItemsBetweenCurAndLast(ParticipantItem item2)
	{
		// With no anchor, or one no longer in the list, the clicked item becomes the anchor, so the range holds just that item.
		if (g_lastSelectedItem == null || !items.contains(g_lastSelectedItem))
			g_lastSelectedItem = item2;

		clearSelections();

		int iItem1Index = items.indexOf(g_lastSelectedItem);
		int iItem2Index = items.indexOf(item2);

		// The anchor is kept, so repeated Shift-clicks change the range around the same start. The
		// bounds are ordered so that ranges work upward and downward.
		int iStartIndex = Math.min(iItem1Index, iItem2Index);
		int iEndIndex = Math.max(iItem1Index, iItem2Index);

		// Iterate through the items
		for (int i = iStartIndex; i <= iEndIndex; i++)
			addSelectedItem(items.get(i));
	}

	@Override
	public void dispose()
	{

		for (ParticipantItem item : items)
		{
			item.dispose();
		}
		super.dispose();
	}

	private ParticipantItem findParticipantItem(int x, int y)
	{
		for (ParticipantItem item : getItems())
		{
			if (item.getBounds().contains(x, y))
			{
				return item;
			}
		}

		return null;
	}

	/*******************************************************************************
	 * UI NAVIGATION MOVEMENT: Key strokes, etc.
	 ******************************************************************************/

	/**
	 * Selects the item below the current focused item, if there is none, chooses the first item.
	 */
	private void selectNext()
	{
		int iCurIndex = items.indexOf(g_focusItem);
		int iItemsCount = getItemCount();

		// Does nothing if there is no focused item or it is no longer in the list.
		if (iCurIndex < 0)
			return;

		// Moves down and wraps to the first row. Example: with 5 items, index 4 goes to 0.
		setSelectedAndFocusItem(iCurIndex + 1 >= iItemsCount ? 0 : iCurIndex + 1);
	}

	/**
	 * Selects the item above the current focused item, if there is none, chooses the last item.
	 */
	private void selectPrevious()
	{
		int iCurIndex = items.indexOf(g_focusItem);
		int iItemsCount = getItemCount();

		if (iCurIndex < 0)
			return;

		// Moves up and wraps to the last row. Example: with 5 items, index 0 goes to 4.
		setSelectedAndFocusItem(iCurIndex - 1 < 0 ? iItemsCount - 1 : iCurIndex - 1);
	}

	/**
	 * Sets the selected and focused item at a certain index
	 * 
	 * @param index
	 */
	private void setSelectedAndFocusItem(int index)
	{
		ParticipantItem foc_item = items.get(index);

		clearSelections();
		addSelectedItem(foc_item);
		notifySelectionChanged();

		setFocusItem(foc_item);

		// Tells assistive technology that focus changed, so it asks for the new name through
		// getName() above.
		this.getAccessible().setFocus(ACC.CHILDID_SELF);
	}

	/**
	 * Sets the focus for the item
	 * 
	 * @param focus
	 */
	private void setFocusItem(ParticipantItem focus)
	{
		if (!(g_focusItem == focus)) // if it is not the same item
		{
			if (g_focusItem != null)
				g_focusItem.setFocus(false);
			focus.setFocus(true);
			g_focusItem = focus;
		}
	}

	/**
	 * Returns the item at a specific index
	 * 
	 * @param index
	 * @return item
	 */
	public ParticipantItem getItem(int index)
	{
		checkWidget();

		// Returns null instead of throwing for an index outside 0 to size - 1.
		return (index >= 0 && index < items.size()) ? items.get(index) : null;
	}

	/**
	 * Returns the item at a specific point
	 * 
	 * @param point
	 * @return item
	 */
	public ParticipantItem getItem(Point point)
	{
		checkWidget();

		return point == null ? null : findParticipantItem(point.x, point.y);
	}

	/**
	 * Returns the number of participant items in the list
	 * 
	 * @return number of items
	 */
	public int getItemCount()
	{
		checkWidget();

		return items.size();
	}

	/**
	 * Returns all the items in the Participant list
	 * 
	 * @return array of items
	 */
	public ParticipantItem[] getItems()
	{
		checkWidget();
		return (ParticipantItem[]) items.toArray(new ParticipantItem[0]);
	}

	/**
	 * Returns the height of the a participant item
	 * 
	 * @return the height in pixels
	 */
	private int getItemHeight()
	{
		// Make sure the heights reflect the current style
		updateStyle();       	
		// Photo mode uses the taller row, which holds a name and a title. Text mode uses a row
		// sized for the name only.
		return g_bIsShowPhoto ? g_itemHeight : g_textItemHeight;
	}

	/**
	 * Returns an array of all selected items.
	 * 
	 * @return the selected items
	 */
	public Item[] getSelection()
	{
		return (ParticipantItem[]) g_lstSelectedItems.toArray(new ParticipantItem[0]);
	}

	/**
	 * Returns the index of an item in the Participant list
	 * 
	 * @param item
	 * @return
	 */
	public int indexOf(ParticipantItem item)
	{
		return items.indexOf(item);
	}

	/**
	 * Initializes event listeners of the list.
	 */
	private void initListeners()
	{
		// Global listener
		Listener listener = new Listener() {

			public void handleEvent(Event event)
			{
				switch (event.type)
				{
				case SWT.Dispose:
					dispose();
					break;
				case SWT.KeyDown:
					onKeyDown(event);
					break;
				case SWT.MouseDown:
					onMouseDown(event);
					break;
				case SWT.FocusIn:
					onFocusIn(event);
					break;
				case SWT.FocusOut:
					onFocusOut(event);
					break;
				case SWT.Paint:
					onPaint(event);
					break;
				case SWT.Traverse:
					onTraverse(event);
					break;
				case SWT.Resize:
					// Any resize of the content lays out every row again, because each row's width
					// follows the list bounds.
					itemChanged(null);
					break;
				case SWT.MouseDoubleClick:
					onDoubleClick(event);
					break;
				}
			}
		};

		// Events which are caught by the content composite
		int[] aIntContentEvent = new int[]{
				SWT.Paint,
				SWT.Dispose,
				SWT.MouseDown,

				SWT.Resize,
				SWT.MouseDoubleClick
		};

		// Paint, mouse and resize events arrive on the content composite. It was created with
		// NO_FOCUS, so key and focus events are registered on the list itself below.
		for (int i = 0; i < aIntContentEvent.length; i++)
			content.addListener(aIntContentEvent[i], listener);

		// Events which are caught by the list itself
		int[] aIntShellEvent = new int[]{
				SWT.KeyDown,
				SWT.Traverse,

				SWT.FocusIn,
				SWT.FocusOut
		};

		for (int i = 0; i < aIntShellEvent.length; i++)
			addListener(aIntShellEvent[i], listener);


		// accessibility listeners
		Accessible access = this.getAccessible();

		access.addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent e)
			{
				if (g_focusItem != null)
				{
					// With no focused item the name is left unset, so the default accessible name
					// is used.
					e.result = "Participant " + g_focusItem.getText();
				}
			}
		});

		access.addAccessibleControlListener(new AccessibleControlAdapter() {
			@Override
			public void getRole(AccessibleControlEvent e)
			{
				e.detail = ACC.ROLE_LIST;
			}
		});

	}

	/*******************************************************************************
	 * NOTIFICATION/EVENTS Dealing with listeners, etc.
	 ******************************************************************************/

	/**
	 * Called when the size/position of items are changed so the positions can be refreshed and the list can be repainted
	 * 
	 * @param item
	 *            changed item
	 */
	private void itemChanged(ParticipantItem item)
	{

		for (int i = 0; i < items.size(); i++)
			setItemBounds(items.get(i));

		redraw();
	}

	private void notifySelectionChanged()
	{
		Event event = new Event();
		event.type = SWT.Selection;
		event.widget = this;
		notifyListeners(SWT.Selection, event);
	}

	/**
	 * Notifies listeners when the double-click even on the item
	 */
	private void notifyDefaultSelectionChanged()
	{
		Event event = new Event();
		event.type = SWT.DefaultSelection;
		event.widget = this;
		notifyListeners(SWT.DefaultSelection, event);
	}


	/**
	 * Called on a mouse double click
	 * 
	 * @param Event
	 *            doubleclick
	 */
	protected void onDoubleClick(Event event)
	{
		ParticipantItem item = findParticipantItem(event.x, event.y);

		if (event.button == 1 && (!(item == null)) && (!item.isDisposed()))
		{
			notifyDefaultSelectionChanged();
		}
	}

	/**
	 * Called when the list gains focus.
	 * 
	 * @param event
	 *            FocusIn event
	 */
	protected void onFocusIn(Event event)
	{
		if (g_focusItem == null)
			if (items.size() > 0)
				g_focusItem = items.get(0);

		if (g_focusItem != null)
			g_focusItem.setFocus(true);
	}

	/**
	 * Called when the list loses focus
	 * 
	 * @param event
	 *            FocusOut event
	 */
	protected void onFocusOut(Event event)
	{
		if (g_focusItem != null)
			g_focusItem.setFocus(false);
	}

	/**
	 * Called on key strokes
	 * 
	 * @param event
	 *            KeyDown event
	 */
	protected void onKeyDown(Event event)
	{

		// CTRL + A
		if ((event.keyCode == 97 || event.keyCode == 65) && event.stateMask == SWT.CONTROL)
		{
			clearSelections();
			for (ParticipantItem item : items)
				addSelectedItem(item);
			notifySelectionChanged();

			return;
		}

	}

	/**
	 * Called when a mouse button is clicked. Updates the selection depending on the clicked item and the pressed modifiers
	 * 
	 * @param event
	 *            MouseDown event
	 */
	protected void onMouseDown(Event event)
	{
		ParticipantItem item = findParticipantItem(event.x, event.y);
		boolean bClicked = false;

		if (item != null && !item.isDisposed())
		{
			// CTRL is pressed
			if (isCtrlPressed(event))
			{
				if (g_lstSelectedItems.contains(item))
				{
					item.setSelected(false);
					g_lstSelectedItems.remove(item);
				}
				else
				{
					addSelectedItem(item);
				}

				bClicked = true;

				// Next time if we shift select it is relative to the last item
				g_lastSelectedItem = item;
			}
			// SHIFT is pressed
			else if (event.stateMask == SWT.SHIFT)
			{
				selectItemsBetweenCurAndLast(item);
				bClicked = true;
			}
			// Nothing special is pressed
			else
			{
				// The clicked item is in the selection -> do not clear the selection if it was right click
				if (g_lstSelectedItems.contains(item))
				{
					// A click with any button other than the first leaves an existing
					// multi-selection untouched, so it survives a right-click.
					if (event.button != 1)
					{
					}

					else
					{
						// only reduce to the clicked item if it is not already the only selected item
						if (getSelection().length != 1 || !item.equals(g_lastSelectedItem))
						{
							clearOtherSelections(item);
							bClicked = true;
						}
					}
				}

				// The clicked item is not selected -> selection must be replaced
				else if (getSelection().length != 1 || !item.equals(g_lastSelectedItem))
				{
					clearSelections();
					addSelectedItem(item);
					bClicked = true;
				}

				// A plain click always moves the anchor used by later Shift-clicks.
				g_lastSelectedItem = item;
			}
		}

		// If something was clicked, change the focus. Do not clear the focus if selection was cleared
		if (event.button == 1 && bClicked)
		{
			forceFocus();
			if (!(item == null) && !item.isDisposed())
			{
				setFocusItem(item);
			}
		}

		if (bClicked)
			notifySelectionChanged();
	}

	private boolean isCtrlPressed(Event event)
	{
		// The modifier mask must match exactly: Command on Mac, Control elsewhere.
		// Ctrl+Shift+click therefore does not count as a Ctrl click.
		return event.stateMask == (OSUtils.isMac() ? SWT.COMMAND : SWT.CONTROL) ? true : false;
	}

	/**
	 * Called when the item needs to be painted. Calls paint for all the items.
	 * 
	 * @param event
	 *            Paint event
	 */
	protected void onPaint(Event event)
	{
		GC gc = event.gc;

		// Because this function does not wait for the initial resize() to occure there
		// could be painting event before GC is not available -> gc.fillRectangle() will fail
		Rectangle clientArea = getClientArea();
		// A zero-sized client area means the first resize has not happened yet, so nothing is
		// painted.
		if (clientArea.width == 0 || clientArea.height == 0)
			return;

		updateStyle();

		gc.setBackground(participantListSkin.bgColor);
		gc.fillRectangle(clientArea);

		if (getItemCount() > 0)
		{
			// Draw all elements that need repainting
			Rectangle paintRect = new Rectangle(event.x, event.y, event.width, event.height);

			for (ParticipantItem item : getItems())
			{
				Rectangle itemBound = item.getBounds();

				// the item is not bounded
				if (itemBound.isEmpty())
				{
					// reposition the items
					itemChanged(item);

					// return without painting, because the other items can be unpositioned
					return;
				}

				// for some reason this function is called before the items are visible. At first it
				// is not painted and it can't be painted because the size of the contentArea is 0
				// once the areas are resized -> repainted
				if (!itemBound.isEmpty() && paintRect.intersects(itemBound))
					item.onPaint(gc);
			}
		}
	}

	/**
	 * Called on traversal keys
	 * 
	 * @param event
	 *            Traverse event
	 */
	protected void onTraverse(Event event)
	{
		switch (event.detail)
		{
		case SWT.TRAVERSE_TAB_PREVIOUS:
		case SWT.TRAVERSE_TAB_NEXT:
			// Tab traversal is allowed, so focus can leave the list. Arrow keys move the selection
			// instead.
			event.doit = true;
			break;
		case SWT.TRAVERSE_ARROW_PREVIOUS:
			selectPrevious();
			break;
		case SWT.TRAVERSE_ARROW_NEXT:
			selectNext();
			break;
		}
	}

	@Override
	public void redraw()
	{
		// Painting happens on the content composite, so redraw requests are forwarded to it.
		content.redraw();
	}

	@Override
	public void redraw(int x, int y, int width, int height, boolean all)
	{
		content.redraw(x, y, width, height, all);
	}

	/*******************************************************************************
	 * GET METHODS
	 ******************************************************************************/

	/**
	 * Resizes the content of the list to fill the entire list.
	 */
	public void resize()
	{
		// Width 0 means the content never needs horizontal scrolling. Example: 10 items at 48 px
		// need a minimum height of 480.
		setMinSize(0, getItemHeight() * items.size());
	}

	/**
	 * This sets the bounds for the specified {@link ParticipantItem}
	 * @param item the item to be resized
	 */
	private void setItemBounds(ParticipantItem item)
	{
		Rectangle clientArea = getBounds();
		int iItemIndex = items.indexOf(item);

		// Don't use x value of getClientArea() because it's different from 0 on
		// first run and so item x will be different from 0
		int x = 0;
		// Make sure the heights reflect the current style
		updateStyle();
		// Rows are stacked by list index. Example: index 3 with photos on at 48 px gives y = 144.
		int y = iItemIndex * (g_bIsShowPhoto ? g_itemHeight : g_textItemHeight);
		int width = Math.max(clientArea.width, 0);

		item.setBounds(new Rectangle(x, y, width, g_bIsShowPhoto ? g_itemHeight : g_textItemHeight));
	}

	/*******************************************************************************
	 * MISCELLANEOUS CONTROL METHODS
	 ******************************************************************************/

	/**
	 * Controls whether to show pictures for the participants
	 * 
	 * @param bShowPhoto
	 *            whether to show photos or not
	 */
	public void showPhotoView(boolean bShowPhoto)
	{
		// The new mode takes effect at once by laying out all rows again. It is then saved, and
		// the field initializer reads it when the next list is constructed.
		g_bIsShowPhoto = bShowPhoto;

		resize();
		itemChanged(null);

		ImChatPlugin.getDefault().storePref(PREF_SHOW_PHOTO_VIEW, bShowPhoto);
		ImChatPlugin.getDefault().savePluginPreferences();
	}

	/**
	 * Gets whether to show photos or not
	 * 
	 * @return whether to show photos or not
	 */
	public boolean isShowPhotoView()
	{
		return g_bIsShowPhoto;
	}

	/**
	 * Disposes the item at the given index
	 * 
	 * @param index
	 */
	public void clear(int index)
	{
		ParticipantItem item = getItem(index);
		if (item != null)
			item.dispose();
	}

	/**
	 * Removes the participants in the given index range from the list
	 */
	public void remove(int iStartIndex, int iEndIndex)
	{
		checkWidget();

		int iItemCount = getItemCount();

		// Both bounds are inclusive and must lie within the list. Example: start 2 and end 4 on 5
		// items removes 3 items. Invalid ranges are only logged at FINE level.
		if (iStartIndex < 0 || iStartIndex > iEndIndex || iEndIndex >= iItemCount)
		{
			if (logger.isLoggable(Level.FINE))
				logger.fine("Can't remove. Invalid paremeters: " + iStartIndex + " and " + iEndIndex);
			return;
		}

		ParticipantItem[] aItemsToRemove = new ParticipantItem[iEndIndex - iStartIndex + 1];

		// Items are collected before any removal, so later indices do not shift while earlier
		// items are removed.
		for (int i = iStartIndex, j = 0; i <= iEndIndex; i++, j++)
			aItemsToRemove[j] = items.get(i);

		// Remove and dispose them
		for (ParticipantItem item : aItemsToRemove)
		{
			item.dispose();
			items.remove(item);
		}

		resize();
		itemChanged(null);
	}

	/**
	 * Removes the participants at the given positions from the list
	 */
	public void remove(int[] aPositions)
	{
		checkWidget();

		if (aPositions == null)
			return;

		ParticipantItem[] aItemsToRemove = new ParticipantItem[aPositions.length];

		// Prepare selections
		for (int i = 0; i < aPositions.length; i++)
		{
			// All positions are looked up before anything is removed, so they refer to the
			// original order. getItem() returns null for out-of-range positions, and those are
			// skipped.
			aItemsToRemove[i] = getItem(aPositions[i]);
		}

		// Remove and free them
		for (ParticipantItem item : aItemsToRemove)
		{
			if (item != null)
			{
				item.dispose();
				items.remove(item);
			}
		}

		redraw();
	}

	/**
	 * Removes all the items from the list
	 */
	public void removeAll()
	{
		checkWidget();

		for (int i = 0; i < items.size(); i++)
		{
			items.get(i).dispose();
		}

		items.clear();
		redraw();
	}

	ParticipantListItemSkin getItemSkin()
	{
		// Package-level access for items. Styling is applied first, so callers get the current
		// fonts and colors.
		updateStyle();
		return participantItemSkin;
	}

	private void updateStyle()
	{

		if (g_bIsUpdateStyle)
		{
			// Apply the current style
			StyleService service = (StyleService) getDisplay().getData(StyleService.class.getName());
			if (service != null)
			{
				// Applying the style first lets setStyles() replace nameFont and titleFont before
				// they are measured.
				service.style(this, false, true);
			}

			// The flag is cleared before measuring, so the nested updateStyle() call below returns
			// at once instead of recursing.
			g_bIsUpdateStyle = false;

			GC gc = new GC(this);

			// The item's height depends on the current design
			updateStyle();
			gc.setFont(participantItemSkin.nameFont);
			int iNameTextHeight = gc.textExtent("A").y;
			gc.setFont(participantItemSkin.titleFont);
			int iTitleTextHeight = gc.textExtent("A").y;

			gc.dispose();

			g_itemHeight = Math.max(iNameTextHeight + iTitleTextHeight + 8, ITEM_HEIGHT);
			// Example: a name font 15 px high and a title font 14 px high give 15 + 14 + 8 = 37,
			// so the row stays at the 48 px minimum. Fonts of 24 and 20 give 52. The text-only row
			// would be max(15 + 8, 32) = 32.
			g_textItemHeight = Math.max(iNameTextHeight + 8, TEXT_ITEM_HEIGHT);
		}
	}

	public void setData(String key, Object value)
	{
		super.setData(key, value);

		// class or id changed -> trigger re-style
		if ("class".equalsIgnoreCase(key) || "id".equalsIgnoreCase(key))
			g_bIsUpdateStyle = true;
	}

	class ParticipantListItemSkin implements StyledSkin {

		Color selectedBgColor = ColorCache.getColor("PARTICIPANTLIST_SELECTED_BKG");
		Color selectedTextColor = ColorCache.getColor("PARTICIPANTLIST_NAME_COLOR");
		Color bgColor = ColorCache.getColor("TAB_TOOLBAR_GRADIENT_TOP");
		Color frColor = ColorCache.getColor("PARTICIPANTLIST_FOREGROUND_COLOR");
		Color nameColor = ColorCache.getColor("PARTICIPANTLIST_NAME_COLOR");
		Color titleColor = ColorCache.getColor("CHATHISTORY_BTN_BACKGROUND");
		Color disabledNameColor = ColorCache.getColor("CONTACT_OFFLINE");
		Color disableTitleColor = ColorCache.getColor("CONTACT_OFFLINE");
		Font nameFont = FontCache.getFont("com.ibm.collaboration.realtime.theme.PARTICIPANTLIST_NAME_FONT");
		Font titleFont = FontCache.getFont("com.ibm.collaboration.realtime.theme.PARTICIPANTLIST_TITLE_FONT");
		Font disabledNameFont = FontCache.getFont("com.ibm.collaboration.realtime.theme.PARTICIPANTLIST_DISABLED_NAME_FONT");
		Font disabledTitleFont = FontCache.getFont("com.ibm.collaboration.realtime.theme.PARTICIPANTLIST_DISABLED_TITLE_FONT");
		Color bottomBorderColor = ColorCache.getColor("PARTICIPANTLIST_BOTTOM_BORDER_COLOR");

		@SuppressWarnings("unchecked")
		public void setStyles(StyledElement element, Map map)
		{
			if (map == null)
				return;
			// Each pseudo class only replaces fields whose property is present in the map. Missing
			// properties keep the values already set, starting from the cache defaults.
			if (element.getElementName().equals(CSS_PARTICIPANT_ITEM_ELEMENT_NAME))
			{
				if (element.getPseudoClassName().equals("selected"))
				{
					Color selectedBgColorReference = (Color) map.get("BACKGROUND_COLOR_PROPERTY");

					if (selectedBgColorReference != null)
						selectedBgColor = selectedBgColorReference;

					Color selectedTxtColorReference = (Color) map.get("COLOR_PROPERTY");

					if (selectedTxtColorReference != null)
						selectedTextColor = selectedTxtColorReference;
				}
				else if (element.getPseudoClassName().equals("disabled"))
				{
					Color tmpDisabledNameColor = (Color) map.get("COLOR_PROPERTY");

					if (tmpDisabledNameColor != null)
					{
						disabledNameColor = tmpDisabledNameColor;
					}

					Font tmpDisabledNameFont = (Font) map.get("FONT_PROPERTY");

					if (tmpDisabledNameFont != null)
					{
						disabledNameFont = tmpDisabledNameFont;
					}
				}
				else if (element.getPseudoClassName().equals("pressed"))
				{
					Color tmpDisableTitleColor = (Color) map.get("COLOR_PROPERTY");

					if (tmpDisableTitleColor != null)
					{
						titleColor = tmpDisableTitleColor;
					}

					Font tmpDisableTitleFont = (Font) map.get("FONT_PROPERTY");

					if (tmpDisableTitleFont != null)
						titleFont = tmpDisableTitleFont;
				}
				else if (element.getPseudoClassName().equals("hover"))
				{
					Color tmpDisableTitleColor = (Color) map.get("COLOR_PROPERTY");

					if (tmpDisableTitleColor != null)
					{
						disableTitleColor = tmpDisableTitleColor;
					}

					Font tmpDisableTitleFont = (Font) map.get("FONT_PROPERTY");

					if (tmpDisableTitleFont != null)
						disabledTitleFont = tmpDisableTitleFont;
				}
				else
				{
					// The gradient array must have at least two entries. The first is used as the
					// row background and the second as the foreground color.
					Color[] bgGradientColor = (Color[]) map.get("BACKGROUND_GRADIENT_COLOR_PROPERTY");

					if (bgGradientColor != null)
					{
						bgColor = bgGradientColor[0];
						frColor = bgGradientColor[1];
					}

					Color nameColorref = (Color) map.get("COLOR_PROPERTY");

					if (nameColorref != null)
						nameColor = nameColorref;

					Font nameFontRef = (Font) map.get("FONT_PROPERTY");

					if (nameFontRef != null)
						nameFont = nameFontRef;

					Color titleColorRef = (Color) map.get("BOTTOM_BORDER_COLOR_PROPERTY");

					if (titleColorRef != null)
						bottomBorderColor = titleColorRef;
				}
			}
		}
	}

	private class ParticipantListSkin implements StyledSkin {

		/**
		 * Used to fill the whole client area before the rows are painted.
		 */
		Color bgColor = ColorCache.getColor("TAB_TOOLBAR_GRADIENT_TOP");

		@SuppressWarnings("unchecked")
		public void setStyles(StyledElement element, Map map)
		{
			if (map == null)
				return;

			if (element.getElementName().equals(CSS_PARTICIPANT_LIST_ELEMENT_NAME))
			{
				Color colorReference = (Color) map.get("BACKGROUND_COLOR_PROPERTY");

				if (colorReference != null)
					bgColor = colorReference;
			}
		}
	}

	/*******************************************************************************
	 * STYLEDWIDGET METHODS
	 ******************************************************************************/


	public StyledElement[] getStyledElements()
	{
		String id = DefaultStyledElement.getElementIdFromWidget(this);
		String class_ = DefaultStyledElement.getElementClassFromWidget(this);

		// One list element and five item states (normal, selected, hover, pressed, disabled) all
		// share the same class and id. Every item state is styled through participantItemSkin,
		// which branches on the pseudo-class name.
		DefaultStyledElement parentElement = new DefaultStyledElement(CSS_PARTICIPANT_LIST_ELEMENT_NAME, null, class_, "normal", id, participantListSkin, this);

		return new StyledElement[]{
				parentElement,
				new DefaultStyledElement(parentElement, CSS_PARTICIPANT_ITEM_ELEMENT_NAME, null, class_, "normal", id, participantItemSkin, this),
				new DefaultStyledElement(parentElement, CSS_PARTICIPANT_ITEM_ELEMENT_NAME, null, class_, "selected", id, participantItemSkin, this),
				new DefaultStyledElement(parentElement, CSS_PARTICIPANT_ITEM_ELEMENT_NAME, null, class_, "hover", id, participantItemSkin, this),
				new DefaultStyledElement(parentElement, CSS_PARTICIPANT_ITEM_ELEMENT_NAME, null, class_, "pressed", id, participantItemSkin, this),
				new DefaultStyledElement(parentElement, CSS_PARTICIPANT_ITEM_ELEMENT_NAME, null, class_, "disabled", id, participantItemSkin, this)
		};
	}

	public void setNative(boolean arg1)
	{

	}
}
