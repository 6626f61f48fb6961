package com.ibm.collaboration.realtime.chatwindow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;

/**
 * A structured viewer over a {@link ParticipantList}: one {@link ParticipantItem} per element of
 * the input, in content provider order or sorted by the comparator, with the label provider's
 * text. Selection and double-click come from the list's own events.
 */
public class ParticipantListViewer extends StructuredViewer {

	private final ParticipantList participantList;

	/**
	 * True while this viewer changes the list's selection, so the list's selection events are not
	 * reported as the user's.
	 */
	private boolean settingSelection = false;

	public ParticipantListViewer(Composite parent, int style) {
		participantList = new ParticipantList(parent, style);
		hookControl(participantList);
	}

	@Override
	public Control getControl() {
		return participantList;
	}

	public ParticipantList getParticipantList() {
		return participantList;
	}

	public void showPhotoView(boolean showPhoto) {
		participantList.showPhotoView(showPhoto);
		// The row height changed, so the scrolled height has to follow.
		participantList.resize();
	}

	public boolean isShowPhotoView() {
		return participantList.isShowPhotoView();
	}

	/**
	 * Adds one element at its sorted place, or at the end without a comparator. An element that
	 * the filters reject is not added.
	 */
	public void add(Object element) {
		assertElementsNotNull(element);
		if (filter(new Object[] { element }).length == 0) {
			return;
		}
		createItem(element, indexForElement(element));
		relayout();
	}

	/**
	 * Removes the rows showing the element. If one was selected, the selection listeners hear of
	 * the smaller selection.
	 */
	public void remove(final Object element) {
		assertElementsNotNull(element);
		preservingSelection(new Runnable() {
			public void run() {
				ParticipantItem[] items = participantList.getItems();
				for (int i = items.length - 1; i >= 0; i--) {
					if (ParticipantListViewer.this.equals(items[i].getData(), element)) {
						unmapElement(element, items[i]);
						participantList.remove(new int[] { i });
					}
				}
				relayout();
			}
		});
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		preservingSelection(new Runnable() {
			public void run() {
				internalRefresh(getRoot());
			}
		});
	}

	@Override
	protected Widget doFindInputItem(Object element) {
		if (equals(element, getRoot())) {
			return participantList;
		}
		return null;
	}

	@Override
	protected Widget doFindItem(Object element) {
		for (ParticipantItem item : participantList.getItems()) {
			if (equals(item.getData(), element)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Only the text is updated. The item keeps the element it was made for, since setting a new
	 * one would register another listener on the person.
	 */
	@Override
	protected void doUpdateItem(Widget widget, Object element, boolean fullMap) {
		if (widget instanceof ParticipantItem) {
			ParticipantItem item = (ParticipantItem) widget;
			String text = getLabelProvider() instanceof ILabelProvider ? ((ILabelProvider) getLabelProvider()).getText(element) : null;
			item.setText(text != null ? text : ""); //$NON-NLS-1$
			item.redraw();
		}
	}

	/**
	 * For the root, the leading rows that already show the right elements are kept and the rest
	 * are made again. For one element, only its row's text is updated.
	 */
	@Override
	protected void internalRefresh(Object element) {
		if (element == null || equals(element, getRoot())) {
			Object[] children = getSortedChildren(getRoot());
			ParticipantItem[] items = participantList.getItems();
			int same = 0;
			while (same < items.length && same < children.length && equals(items[same].getData(), children[same])) {
				doUpdateItem(items[same], children[same], true);
				same++;
			}
			if (same < items.length) {
				for (int i = same; i < items.length; i++) {
					unmapElement(items[i].getData(), items[i]);
				}
				participantList.remove(same, items.length - 1);
			}
			for (int i = same; i < children.length; i++) {
				createItem(children[i], i);
			}
			relayout();
		} else {
			Widget item = doFindItem(element);
			if (item != null) {
				doUpdateItem(item, element, true);
			}
		}
	}

	/**
	 * Rows removed from the list may still sit in its selection, so only rows still in the list
	 * count.
	 */
	@Override
	protected List getSelectionFromWidget() {
		ArrayList<Object> list = new ArrayList<Object>();
		for (Item item : participantList.getSelection()) {
			if (participantList.indexOf((ParticipantItem) item) >= 0 && item.getData() != null) {
				list.add(item.getData());
			}
		}
		return list;
	}

	/**
	 * Selects exactly the rows of the given elements. The list has no way to set its selection
	 * other than its own click handling, so each row whose state must change gets the list's
	 * Ctrl (Command on Mac) click, which toggles that one row. It is sent as a non-first button
	 * so the list does not take the focus.
	 */
	@Override
	protected void setSelectionToWidget(List l, boolean reveal) {
		ArrayList<ParticipantItem> selected = new ArrayList<ParticipantItem>();
		for (Item item : participantList.getSelection()) {
			selected.add((ParticipantItem) item);
		}
		for (ParticipantItem item : participantList.getItems()) {
			boolean wanted = false;
			if (l != null) {
				for (Object element : l) {
					if (equals(item.getData(), element)) {
						wanted = true;
						break;
					}
				}
			}
			if (wanted != selected.contains(item)) {
				toggleSelection(item);
			}
		}
		if (reveal && l != null && !l.isEmpty()) {
			reveal(l.get(0));
		}
	}

	/**
	 * Scrolls the list just enough to show the element's row.
	 */
	@Override
	public void reveal(Object element) {
		Widget widget = doFindItem(element);
		if (!(widget instanceof ParticipantItem)) {
			return;
		}
		Rectangle bounds = ((ParticipantItem) widget).getBounds();
		if (bounds.isEmpty()) {
			relayout();
			bounds = ((ParticipantItem) widget).getBounds();
		}
		// Row bounds start at the list's own position, see ParticipantList.setItemBounds.
		int top = bounds.y - participantList.getBounds().y;
		int bottom = top + bounds.height;
		Point origin = participantList.getOrigin();
		int height = participantList.getClientArea().height;
		if (top < origin.y) {
			participantList.setOrigin(origin.x, top);
		} else if (bottom > origin.y + height) {
			participantList.setOrigin(origin.x, bottom - height);
		}
	}

	@Override
	protected void handleSelect(SelectionEvent event) {
		if (!settingSelection) {
			super.handleSelect(event);
		}
	}

	private void createItem(Object element, int index) {
		ParticipantItem item = new ParticipantItem(participantList, SWT.NONE, index);
		item.setData(element);
		mapElement(element, item);
		doUpdateItem(item, element, true);
	}

	/**
	 * The index before the first row that the comparator sorts after the element, or the end.
	 */
	private int indexForElement(Object element) {
		ViewerComparator comparator = getComparator();
		ParticipantItem[] items = participantList.getItems();
		if (comparator != null) {
			for (int i = 0; i < items.length; i++) {
				if (comparator.compare(this, items[i].getData(), element) > 0) {
					return i;
				}
			}
		}
		return items.length;
	}

	private void toggleSelection(ParticipantItem item) {
		Rectangle bounds = item.getBounds();
		if (bounds.isEmpty()) {
			relayout();
			bounds = item.getBounds();
		}
		Event event = new Event();
		event.x = bounds.x + bounds.width / 2;
		event.y = bounds.y + bounds.height / 2;
		event.button = 3;
		event.stateMask = SWT.MOD1;
		settingSelection = true;
		try {
			participantList.onMouseDown(event);
		} finally {
			settingSelection = false;
		}
	}

	/**
	 * The list sets row bounds only on a resize of its content or when it paints a row without
	 * bounds, so after rows are added or removed they are laid out here.
	 */
	private void relayout() {
		participantList.resize();
		participantList.getContent().notifyListeners(SWT.Resize, new Event());
	}
}
