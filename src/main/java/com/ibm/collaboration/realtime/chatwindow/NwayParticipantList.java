/*
 * Shows the participants of an N-way chat as rows of ImChatWindowPartner in a JFace table, inside
 * a FormLayout composite that has an optional label at the bottom. The constructor only stores the
 * handler. createControl builds the table, its cell cursor, drag and drop, accessibility and
 * live-name context menu, and must run before rows can show, because setModel does nothing until
 * uiCreated is set. Extensions and a bottom label given before that are held in enabledExts,
 * bLabel and bImage and applied later. Each extension appends columns after the three fixed person
 * columns, with cell listeners shifted to those absolute column indices, and may add a view to the
 * handler's stack or outside shelf. Removing an extension rebuilds every column and then recreates
 * the remaining extensions in list order.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.addon.ChatWindowExtension;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.people.Group;
import com.ibm.collaboration.realtime.people.NestableGroup;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.internal.PersonGroupTransfer;
import com.ibm.collaboration.realtime.people.internal.livenames.LiveNameServiceUtil;
import com.ibm.collaboration.realtime.people.internal.livenames.LiveNameUtil;
import com.ibm.collaboration.realtime.people.internal.ui.HoverBusinessCard;
import com.ibm.collaboration.realtime.tableextension.NwayTableCellSelectionListener;
import com.ibm.collaboration.realtime.tableextension.NwayTableLabelProvider;
import com.ibm.collaboration.realtime.ui.STStyleManager;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rcp.realtime.livenames.LiveNameContextMenu;
import com.ibm.rcp.swt.custom.GrabbyBar;
import com.ibm.rcp.swt.swidgets.SViewForm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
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
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.IViewDescriptor;

/**
 * Participant list for N-way chat, owned by an ImChatWindowHandler.
 */
public class NwayParticipantList {

	/**
	 * Owning handler. It supplies the community id, the partner list, the chat actions and the
	 * containers (stack, outsideShelf, main sash) that extension views and resizing work on.
	 */
	ImChatWindowHandler handler;
	/**
	 * Outer composite. It stays null until createControl, and addListExtension and setBottomLabel
	 * test it to decide whether to buffer or apply.
	 */
	Composite control;
	TableViewer tableViewer;
	CLabel bottomLabel;
	// Extensions currently in use
	ArrayList enabledExts;
	// Listeners for cell selection
	ArrayList cellListeners;
	/**
	 * Cell cursor for keyboard navigation across columns. It starts hidden, arrow keys on the
	 * table show it, and the table's dispose listener sets it back to null.
	 */
	TableCursor cursor;

	/**
	 * Logs at INFO the views that fail to build in createNewForm and createNonShelf, and the
	 * column widths in main.
	 */
	private static final Logger logger = Logger.getLogger(NwayParticipantList.class.getName());
	/**
	 * Becomes true only as the very last step of createControl, so setModel and select(int) ignore
	 * any call made while the UI is still being built.
	 */
	private boolean uiCreated = false;
	/**
	 * Column the cursor was in at the previous key release. It is reset to -1 whenever the table
	 * shows the cursor, so the first release inside the cursor can never hide it.
	 */
	private int preCursor = -1;
	TableViewer tbdViewer;
	/**
	 * Business card read by the accessible getValue handler; when none is visible, a temporary one
	 * is built there and disposed again.
	 */
	HoverBusinessCard card;
	/**
	 * Read once from the "usingAccTranscript" preference. When true, setModel packs, and
	 * createExtension sums, every column from 0 instead of from 2.
	 */
	boolean useTextOnly = false;

	// Resize listener that gives spare width to the name column (column 2)
	private final ControlListener resizeListener = new ControlListener() {

		// Gives spare or missing width to column 2. Example: client width 400 and columns 25, 25,
		// 100, 80 give a total of 230, so column 2 grows by 170 to 270. With a total of 450 and
		// column 2 at 120, 120 - 50 = 70 is not over 100, so nothing changes.
		public void controlResized(ControlEvent e) {
			if (tableViewer != null) {
				Table table = tableViewer.getTable();
				int cols = table.getColumnCount();
				// Column 2 must exist before it can be resized, so tables holding only the first
				// columns are left alone.
				if (cols > 2) {
					int total = 0;
					for (int i = 0; i < cols; i++) {
						// Only extension columns carry COL_WIDTH, their initial width. The fixed
						// person columns have none and just add their current width.
						Integer colwidthinteger = (Integer) table.getColumn(i).getData("COL_WIDTH");
						int colwidth = table.getColumn(i).getWidth();
						if (colwidthinteger != null) {
							if (colwidth < colwidthinteger.intValue()) {
								// never go below the column's initial width
								table.getColumn(i).setWidth(colwidthinteger);
								total += colwidthinteger.intValue();
							} else {
								total += colwidth;
							}
						} else {
							total += colwidth;
						}
					}
					// The parent is the control composite, so the table is fitted to the
					// composite's client width rather than to its own.
					if (total < table.getParent().getClientArea().width) {

						int difference = table.getParent().getClientArea().width - total;
						int old = table.getColumn(2).getWidth();
						int newcol = old + difference;
						table.getColumn(2).setWidth(newcol);
					} else if (total > table.getParent().getClientArea().width) {
						// Shrinking only happens while column 2 stays over 100 pixels; otherwise
						// the overflow is left for the table to scroll.
						int difference = total - table.getParent().getClientArea().width;

						int old = table.getColumn(2).getWidth();

						// have a minimum size for column 2 which is the main text column
						if (old - difference > 100) {
							table.getColumn(2).setWidth(old - difference);
						}
					}
				}

			}
		}

		// Moves need no handling, because only width changes affect the columns.
		public void controlMoved(ControlEvent e) {
		}

	};
	/**
	 * Bottom label text and image buffered by setBottomLabel before control exists; createControl
	 * applies them at its end.
	 */
	private String bLabel;
	private Image bImage;
	/**
	 * Context menu, selection provider and menu manager come from registerContextMenu. The
	 * provider is kept in step with the selected persons so live-name actions act on them.
	 */
	LiveNameContextMenu liveNameCtxMenu;
	ISelectionProvider liveNameSelProvider;
	IMenuManager liveNameMenuManager;

	/**
	 * Binds the list to the handler.
	 * 
	 * This does not create the table, so your handler will need to call
	 * 'createControl' with the appropriate composite before using the table.
	 */
	public NwayParticipantList(ImChatWindowHandler handler) {
		this.handler = handler;
		// The text-only preference is read once per list, so changing it only affects lists built
		// afterwards.
		useTextOnly = ImChatPlugin.getDefault().getPrefAsBoolean("usingAccTranscript");
	}

	/**
	 * Creates the UI component for this table viewer.
	 * 
	 * NwayParticipantList is a simple container around a TableViewer, which
	 * allows the addition of a label at the bottom.
	 */
	public void createControl(Composite container) {

		// Every other widget is a child of this composite; setting it first also switches
		// addListExtension to immediate creation for the extensions added later in this method.
		control = new Composite(container, SWT.NONE);
		FormData data;

		// Add the Table Viewer
		control.setBackground(ColorCache.getColor("WINDOW_STATUS_BACKGROUND"));
		FormLayout layout = new FormLayout();
		control.setLayout(layout);

		// MULTI lets several partners be selected; drags and the live-name selection carry all of
		// them, while the business card and the highlighted text use the first.
		tableViewer = new TableViewer(control, SWT.MULTI | SWT.FULL_SELECTION);
		// Hash lookup lets add, remove and select(partner) find rows by element equality without
		// scanning the table.
		tableViewer.setUseHashlookup(true);

		tableViewer.setContentProvider(new IStructuredContentProvider() {

			public void dispose() {
			}

			// The input is the partner list passed to setModel; its elements are copied into an
			// ImChatWindowPartner array, so they must be partners.
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof ArrayList)
					return (ImChatWindowPartner[]) ((ArrayList) inputElement).toArray(new ImChatWindowPartner[0]);
				return null;
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

		});

		// The label provider is also asked for per-cell tooltips and accessible roles by the hover
		// and accessibility listeners below.
		tableViewer.setLabelProvider(new ImChatWindowLabelProvider(this));

		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			// Selection drives the business card (first partner), the live-name selection (all
			// persons, under the "Unspecified" context) and the highlighted chat text. Empty
			// selections are ignored, so the previous card stays.
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sel = (IStructuredSelection) event.getSelection();
				if (sel == null || sel.size() == 0) {
					return;
				}
				ImChatWindowPartner p = (ImChatWindowPartner) sel.getFirstElement();

				// Update the business card
				if (handler != null && p != null && p.getPerson() != null) {
					handler.setBusinessCardTo(p.getPerson());
				}

				// Update the livenames selection provider
				Person[] persons = getSelectedPersons(sel);
				// getSelectedPersons skips partners without a person, so the live-name selection
				// can be empty even when rows are selected.
				if (liveNameSelProvider != null && persons != null) {
					IStructuredSelection liveSel = LiveNameUtil.getStructuredSelection(persons, "Unspecified");
					liveNameSelProvider.setSelection(liveSel);
				}

				if (handler != null && p != null) {
					handler.highlightPartnerText(p);
				}

				// Refresh icons
				tableViewer.refresh();
			}

		});

		// Opens a one-to-one conversation with the first selected person through
		// handleDoubleClick.
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				if (event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					handleDoubleClick(selection);
				}
			}
		});

		// Must run before the cursor is set up, because the cursor's context menu registration
		// later in this method uses liveNameCtxMenu and liveNameSelProvider.
		registerContextMenu();

		final Table table = tableViewer.getTable();

		// Dispatches a mouse release to the cell listeners of the column under the pointer in the
		// first selected row. The cursor is hidden first so the table's own selection shows.
		table.addMouseListener(new MouseAdapter() {
			/*
			 * @see MouseListener#mouseUp(MouseEvent)
			 */
			@Override
			public void mouseUp(MouseEvent e) {
				// Selection of a cell should hide the cursor
				cursor.setVisible(false);

				// Find the cell listener for this position
				if (table.getSelection() != null && table.getSelection().length > 0) {
					// Only the first selected row is checked, so with several rows selected a
					// click on another row reaches no listener.
					final TableItem item = table.getSelection()[0];

					if (item != null) {
						for (int i = 0; i < table.getColumnCount(); i++) {
							// Finds the column whose cell bounds hold the pointer; the loop
							// returns after the first column that has listeners.
							if (item.getBounds(i).contains(e.x, e.y)) {
								// Converted to display coordinates so listeners can place popups
								// at the cell's top-left corner on screen.
								Point p = table.toDisplay(item.getBounds(i).x, item.getBounds(i).y);

								NwayTableCellSelectionListener[] listeners = getCellListeners(i);
								if (listeners != null) {
									Event event = new org.eclipse.swt.widgets.Event();
									event.button = e.button;
									event.item = item;
									event.widget = table;
									// Listeners read the column from detail, the partner from data
									// and the cell height from height; the button lets them tell
									// left clicks from right clicks.
									event.detail = i; // column
									event.x = p.x;
									event.y = p.y;
									event.height = item.getBounds(i).height;
									Object data = item.getData();
									if (data instanceof ImChatWindowPartner)
										event.data = data;

									for (int j = 0; j < listeners.length; j++) {
										listeners[j].handleEvent(event);
									}
									return;
								}
							}
						}
					}
				}
			}
		});

		// Add the tooltip listener for the table viewer
		table.addMouseTrackListener(new MouseTrackAdapter() {
			// The table has one tooltip text, so it is replaced on each hover with the text the
			// label provider gives for the hovered cell.
			public void mouseHover(MouseEvent event) {
				Table table = tableViewer.getTable();
				TableItem item = table.getItem(new Point(event.x, event.y));
				if (item != null) {
					for (int i = 0; i < table.getColumnCount(); i++) {
						if (item.getBounds(i).contains(event.x, event.y)) {
							IBaseLabelProvider p = getTableViewer().getLabelProvider();
							if (p instanceof ImChatWindowLabelProvider) {
								ImChatWindowLabelProvider provider = (ImChatWindowLabelProvider) p;
								table.setToolTipText(provider.getColumnToolTipText(item.getData(), i));
								return;
							}
						}
					}
				}
			}
		});

		// Registered on the parent, not on the table. createExtension detaches it while it changes
		// columns and re-attaches it on every exit path.
		table.getParent().addControlListener(resizeListener);

		// Owner-draw handler for the table. Per-cell images are read from item data under "image"
		// plus the column index, e.g. "image1" for column 1.
		Listener de_paintLis = new Listener() {
			public void handleEvent(Event e) {
				switch (e.type) {
					// Paints the selection bar itself, only for selected rows while the table has
					// focus. For the last column the clip is widened to the right edge so the fill
					// spans the whole row.
					case SWT.EraseItem: {
						final Table table = tableViewer.getTable();
						if ((e.detail & SWT.SELECTED) != 0 && table.isFocusControl()) {
							GC gc = e.gc;
							final Rectangle area = table.getClientArea();

							int columnCount = table.getColumnCount();
							// columnCount == 0 is also treated as the last column, so the clip is
							// still widened in a table without columns.
							if (e.index == columnCount - 1 || columnCount == 0) {
								int width = area.x + area.width - e.x;
								if (width > 0) {
									Region region = new Region();
									gc.getClipping(region);
									region.add(e.x, e.y, width, e.height);
									gc.setClipping(region);
									region.dispose();
								}
							}

							Rectangle clientArea = e.getBounds();
							Color oldForeground = gc.getForeground();
							Color oldBackground = gc.getBackground();

							if (table.isFocusControl()) {
								gc.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
								gc.setBackground(table.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
							}

							// Fills from x = 0 across the full client width for every cell, then
							// restores the GC colours so later drawing uses the original ones.
							gc.fillRectangle(0, clientArea.y, area.width, clientArea.height);
							gc.setForeground(oldForeground);
							gc.setBackground(oldBackground);
						}
						break;
					}

					// Makes room for the cell image. Example: a 16x16 image in a row measured at
					// 14 pixels raises the height to max(14, 18) = 18 and widens the cell by 16.
					case SWT.MeasureItem: {
						TableItem item = (TableItem) e.item;
						int column = e.index;

						// The images to paint are stored on the item under "image" + column
						String columnImage = "image" + column;
						Image image = (Image) item.getData(columnImage);
						if (image != null && !image.isDisposed()) {
							Rectangle bounds = image.getBounds();
							e.width += bounds.width;
							e.height = Math.max(e.height, bounds.height + 2);
						}

						break;
					}

					case SWT.PaintItem: {
						int x = e.x;
						TableItem item = (TableItem) e.item;
						int column = e.index;

						String columnImage = "image" + column;
						Image image = (Image) item.getData(columnImage);

						Table table = tableViewer.getTable();
						TableColumn tc = table.getColumn(column);
						if (image != null && !image.isDisposed()) {
							Rectangle bounds = image.getBounds();
							// Centres the image in the column and row. Example: a 16-pixel image
							// in a 25-wide column gives offset 4; in a 20-high row it gives y 2.
							// Both are clamped at 0 when the image is larger.
							int y = Math.max(0, (e.height - bounds.height) / 2);
							int offset = Math.max(0, (tc.getWidth() - bounds.width) / 2);
							e.gc.drawImage(image, x + offset, e.y + y);
						}
						break;
					}
				}
			}

		};
		// Paint the table
		table.addListener(SWT.MeasureItem, de_paintLis);
		// Measure and paint are always handled, but the custom selection erase is only added on
		// Win32 without high contrast.
		table.addListener(SWT.PaintItem, de_paintLis);

		// Not needed for High Contrast
		if (OSUtils.isWin32() && !Display.getDefault().getHighContrast()) {
			// paint the selected item
			table.addListener(SWT.EraseItem, de_paintLis);
		}

		// Set up cursor
		cursor = new TableCursor(table, SWT.NONE);
		// Cursor uses selection color
		cursor.setBackground(table.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
		// The cursor uses the list selection colours so the focused cell looks like a selected
		// row.
		cursor.setForeground(table.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));

		// The cursor is a separate control lying over the cell, so it repaints the cell's image
		// itself, centred within its own bounds.
		cursor.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				TableItem item = cursor.getRow();
				String columnImage = "image" + cursor.getColumn();
				Image image = (Image) item.getData(columnImage);
				if (image != null && !image.isDisposed()) {
					Rectangle bounds = image.getBounds();
					int y = Math.max(0, (e.height - bounds.height) / 2);
					int offset = Math.max(0, (e.width - bounds.width) / 2);
					e.gc.drawImage(image, e.x + offset, e.y + y);
				}
			}
		});
		// Disposes the cursor together with the table and clears the field, which the
		// accessibility handlers test before using it.
		table.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (cursor != null && !cursor.isDisposed()) {
					cursor.dispose();
					cursor = null;
				}
			}
		});
		// Cursor movement keeps the table selection on the cursor's row, which fires the viewer's
		// selection handling (business card, live names). Default selection dispatches to cell
		// listeners.
		cursor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Keep the table selection in step with the cursor row
				tableViewer.getTable().setSelection(new TableItem[] { cursor.getRow() });
			}

			// Notify the cell listeners as a mouse click on the cell would
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				handleCellSelection(e);
			}
		});
		// Left double-click opens a conversation, left press dispatches to the cell listeners, and
		// a right-click release pushes the selected persons to the live-name provider before the
		// cursor's context menu appears.
		cursor.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				if (e.button == 1) {
					// Double-click on a person must initiate a 1:1 chat
					IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
					handleDoubleClick(selection);
				}
			}

			public void mouseDown(MouseEvent e) {
				if (e.button == 1) {
					handleCellSelection(e);
				}
			}

			@Override
			public void mouseUp(MouseEvent e) {
				// A right click with nothing selected returns early, so the context menu never
				// gets an empty person selection from here.
				if (SwtUtils.rightClick(e)) {
					IStructuredSelection sel = (IStructuredSelection) tableViewer.getSelection();
					// must have something in selection
					// to bring up context menu
					if (sel == null || sel.size() == 0) {
						return;
					}

					Person[] persons = getSelectedPersons(sel);
					IStructuredSelection liveSel = LiveNameUtil.getStructuredSelection(persons, "Unspecified");
					liveNameSelProvider.setSelection(liveSel);
				}
			}
		});
		// Add the tooltip listener for the cursor
		cursor.addMouseTrackListener(new MouseTrackAdapter() {
			// Same per-cell tooltip as the table hover, but it reads the row from the cursor
			// because the cursor lies over the cell and receives the hover.
			public void mouseHover(MouseEvent event) {
				TableItem item = cursor.getRow();
				if (item != null) {
					Table table = tableViewer.getTable();
					for (int i = 0; i < table.getColumnCount(); i++) {
						if (item.getBounds(i).contains(event.x, event.y)) {
							IBaseLabelProvider p = getTableViewer().getLabelProvider();
							if (p instanceof ImChatWindowLabelProvider) {
								ImChatWindowLabelProvider provider = (ImChatWindowLabelProvider) p;
								cursor.setToolTipText(provider.getColumnToolTipText(item.getData(), i));
								return;
							}
						}
					}
				}
			}
		});
		// When cursor loses focus, hide the cursor
		cursor.addFocusListener(new FocusListener() {
			// Hiding the cursor on focus loss returns keyboard navigation to whole rows.
			public void focusLost(FocusEvent e) {
				cursor.setVisible(false);
			}

			public void focusGained(FocusEvent e) {
			}
		});

		// Hide the cursor when moving past the first or last column
		cursor.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
			}

			// Hides the cursor when an arrow key does not move it past an edge. Example: at column
			// 0 with preCursor 0, Left hides it; at the last column with preCursor equal to it,
			// Right hides it. The first release after showing never hides, since preCursor is -1.
			public void keyReleased(KeyEvent e) {
				Table table = tableViewer.getTable();
				if (preCursor == cursor.getColumn()) {
					if (cursor.getColumn() == 0 && e.keyCode == SWT.ARROW_LEFT) {
						cursor.setVisible(false);
					} else if (cursor.getColumn() == table.getColumnCount() - 1 && e.keyCode == SWT.ARROW_RIGHT) {
						cursor.setVisible(false);
					}
				}
				preCursor = cursor.getColumn();
				// Resetting accessible focus makes assistive tools ask again for the name and
				// role, which depend on the cursor's cell.
				table.getAccessible().setFocus(ACC.CHILDID_SELF);
			}
		});

		// Starts hidden; the accessibility getName, getRole and getValue handlers switch behaviour
		// on this visibility.
		cursor.setVisible(false);

		// Register person-specific actions
		liveNameCtxMenu.registerContextMenu(getClass().getName(), cursor, liveNameSelProvider);

		// Gaining focus selects row 0 if nothing is selected, so the first partner's card and
		// live-name selection are set straight away.
		table.addFocusListener(new FocusListener() {

			public void focusGained(FocusEvent e) {
				if (tableViewer.getTable().getSelectionCount() < 1) {
					tableViewer.getTable().setSelection(0);
				}
			}

			public void focusLost(FocusEvent e) {
			}

		});
		// Right arrow shows the cursor on column 0 of the first selected row, and Left on the last
		// column. The third branch closes the window only when the state mask is exactly
		// SWT.COMMAND and the key code is 119.
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.ARROW_RIGHT && tableViewer.getTable().getSelectionCount() > 0) {
					TableItem item = tableViewer.getTable().getSelection()[0];
					cursor.setSelection(item, 0);
					cursor.setVisible(true);
					cursor.setFocus();
					preCursor = -1;
					tableViewer.getTable().getAccessible().setFocus(ACC.CHILDID_SELF);
				} else if (e.keyCode == SWT.ARROW_LEFT && tableViewer.getTable().getSelectionCount() > 0) {
					TableItem item = tableViewer.getTable().getSelection()[0];
					cursor.setSelection(item, tableViewer.getTable().getColumnCount() - 1);
					cursor.setVisible(true);
					cursor.setFocus();
					preCursor = -1;
					tableViewer.getTable().getAccessible().setFocus(ACC.CHILDID_SELF);
				} else if (e.stateMask == SWT.COMMAND && e.keyCode == 119) {
					// The close is deferred with asyncExec so the window is not torn down while
					// the key event is still being dispatched to the table.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							handler.close();
						}
					});
				}
			}
		});

		// Allow drag and drop of persons from within this participant list
		DropTarget target = new DropTarget(table, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
		// Accept person drops, or text drops which are taken as person IDs
		target.setTransfer(new Transfer[] { PersonGroupTransfer.getInstance(), TextTransfer.getInstance() });
		// Invites the dropped people. Text is split on tabs into person IDs; objects may be
		// persons or groups, and nested groups contribute all their persons. Only people in the
		// handler's community who can accept chat are kept, and nothing is invited if none remain.
		target.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				Object data = event.data;
				if (data instanceof java.lang.String) {
					// If the data is a string, it holds tab-separated user IDs
					String dragdata = (String) data;
					// Example: "id1\tid2" gives the tokens "id1" and "id2", each trimmed before
					// lookup; this matches the format dragSetData writes for text.
					StringTokenizer tokenizer = new StringTokenizer(dragdata, "\t");
					ArrayList persons = new ArrayList();

					while (tokenizer.hasMoreTokens()) {
						String id = tokenizer.nextToken();
						Person person = PeopleUtil.getPersonById(id.trim());

						if (person.getCommunityId().equals(handler.getCommunityId()) && PeopleUtil.canAcceptChat(person)) {
							persons.add(person);
						}
					}
					if (persons.size() > 0) {
						handler.handleInviteOthers((Person[]) persons.toArray(new Person[persons.size()]));
					}
					// Otherwise the data is an array of persons and groups
				} else if (data instanceof java.lang.Object[]) {
					Object[] dragdata = (Object[]) data;
					ArrayList persons = new ArrayList();

					for (int i = 0; i < dragdata.length; i++) {
						if (dragdata[i] instanceof Person) {
							Person person = (Person) dragdata[i];
							if (person.getCommunityId().equals(handler.getCommunityId()) && PeopleUtil.canAcceptChat(person)) {
								persons.add(dragdata[i]);
							}
						} else if (dragdata[i] instanceof Group) {
							Group group = (Group) dragdata[i];
							Person[] groupPersons = null;
							if (group instanceof NestableGroup) {
								groupPersons = ((NestableGroup) group).getAllPersons();
							} else {
								groupPersons = group.getPersons();
							}
							for (int j = 0; j < groupPersons.length; j++) {
								if (handler.getCommunityId().equals(groupPersons[j].getCommunityId()) && PeopleUtil.canAcceptChat(groupPersons[j])) {
									persons.add(groupPersons[j]);
								}
							}
						}
					}
					if (persons.size() > 0) {
						handler.handleInviteOthers((Person[]) persons.toArray(new Person[persons.size()]));
					}
				}

			}

			@Override
			public void dragEnter(DropTargetEvent event) {
				// Drops are refused in a chatroom unless the handler also has the inviteOthers
				// activity.
				if (handler.hasActivity("chatroom") && !handler.hasActivity("inviteOthers")) {
					event.detail = DND.DROP_NONE;
				}
			}

		});

		// Allow drags of persons from the participant list
		DragSource source = new DragSource(table, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
		// Offers the same two transfers the drop target accepts, so partners can be dragged from
		// one participant list into another.
		source.setTransfer(new Transfer[] { PersonGroupTransfer.getInstance(), TextTransfer.getInstance() });
		source.addDragListener(new DragSourceAdapter() {

			@Override
			public void dragSetData(DragSourceEvent event) {
				// Person transfer gets an array of the selected persons; text gets their IDs
				// joined by tabs, e.g. "a\tb". Partners without a person are skipped, and if none
				// remain, event.data is left unset.
				if (PersonGroupTransfer.getInstance().isSupportedType(event.dataType)) {
					Iterator iterator = ((StructuredSelection) tableViewer.getSelection()).iterator();
					ArrayList persons = new ArrayList();
					while (iterator.hasNext()) {
						ImChatWindowPartner elt = (ImChatWindowPartner) iterator.next();
						// Skip partners without a person
						if (elt.getPerson() != null) {
							persons.add(elt.getPerson());
						}

					}
					// If list is empty, leave data empty
					if (persons.size() > 0) {
						event.data = persons.toArray();
					}
				} else if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					Iterator iterator = ((StructuredSelection) tableViewer.getSelection()).iterator();
					StringBuffer buffer = new StringBuffer();
					while (iterator.hasNext()) {
						ImChatWindowPartner elt = (ImChatWindowPartner) iterator.next();

						if (elt.getPerson() != null) {
							String cid = elt.getPerson().getId();
							if (buffer.length() > 0)
								buffer.append("\t");
							buffer.append(cid);
						}
					}

					// If list is empty, leave data empty
					if (buffer.length() > 0) {
						event.data = buffer.toString();
					}
				}
			}

		});

		// The three fixed person columns must exist before any extension, because extension column
		// IDs are searched from index 2 and cell listener indices are offset by the current column
		// count.
		addPersonColumns(table);

		// Only enabled, unfiltered plugin extensions are used. Those tied to an activity are added
		// only if the handler is in that activity now.
		ArrayList extensions = ImChatPlugin.getDefault().getListExtensions();
		if (extensions != null) {
			for (Iterator iterator = extensions.iterator(); iterator.hasNext();) {
				ListExtension ext = (ListExtension) iterator.next();
				if (ext.isEnabled() && !ext.isFiltered(handler)) {
					// Check to see if the extension is for a specific activity
					String activity = ext.getActivity();
					if (activity != null) {
						// If the handler is currently in this activity, add
						if (handler.hasActivity(activity)) {
							// control is already set, so the extension is created at once. Its
							// setModel call does nothing, since uiCreated is still false.
							addListExtension(ext.create(handler));
						}
						// If not in this activity, they will be added later
						// when that handler goes into the activity
					} else {
						// Add any extensions that apply to all activitites
						// immediately
						addListExtension(ext.create(handler));
					}
				}
			}
		}

		// Filter/sort the table set here
		tableViewer.setSorter(new ViewerSorter() {
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				// Orders partners by name with the sorter's collator; any other elements compare
				// as equal.
				if (e1 instanceof ImChatWindowPartner && e2 instanceof ImChatWindowPartner) {
					ImChatWindowPartner p1 = (ImChatWindowPartner) e1;
					ImChatWindowPartner p2 = (ImChatWindowPartner) e2;
					return this.getCollator().compare(p1.getName(), p2.getName());
				}
				return 0;
			}

		});

		// Define the bottom label after the table viewer so that the tab order is
		// correct
		bottomLabel = new CLabel(control, SWT.NONE);
		// The gradient background is skipped in high contrast so system colours apply.
		if (!Display.getCurrent().getHighContrast()) {
			bottomLabel.setBackground(new Color[] { ColorCache.getColor("GRADIENT_TOP"), ColorCache.getColor("GRADIENT_BOTTOM") }, new int[] { 100 });
		}
		// The table fills the composite down to the top of the bottom label.
		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(bottomLabel, 0);
		tableViewer.getTable().setLayoutData(data);

		// The label is pinned to the bottom with height 0, so it takes no space until
		// setBottomLabel gives it text or an image.
		data = new FormData();
		data.bottom = new FormAttachment(100, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.height = 0;

		bottomLabel.setLayoutData(data);

		// Allow keyboard traversal out of the label
		bottomLabel.addListener(SWT.Traverse, new Listener() {
			// Setting doit for these traversal keys lets focus leave the label instead of the keys
			// being swallowed.
			public void handleEvent(Event event) {
				switch (event.detail) {
					case SWT.TRAVERSE_ESCAPE:
					case SWT.TRAVERSE_RETURN:
					case SWT.TRAVERSE_TAB_PREVIOUS:
					case SWT.TRAVERSE_TAB_NEXT:
					case SWT.TRAVERSE_PAGE_PREVIOUS:
					case SWT.TRAVERSE_PAGE_NEXT:
						event.doit = true;
						break;
				}
			}
		});
		bottomLabel.addListener(SWT.FocusIn, new Listener() {
			public void handleEvent(Event event) {
				// Draws a focus rectangle by hand when the label gains focus; the FocusOut redraw
				// below erases it.
				GC gc = new GC(bottomLabel);
				gc.setForeground(bottomLabel.getDisplay().getSystemColor(SWT.COLOR_BLACK));
				gc.drawFocus(0, 0, bottomLabel.getClientArea().width, bottomLabel.getClientArea().height);
				gc.dispose();
			}
		});
		bottomLabel.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event event) {
				bottomLabel.redraw();
			}
		});
		bottomLabel.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
			}
		});

		// Set tab list for accessibility
		control.setTabList(new Control[] { tableViewer.getTable() });

		// Accessible value: while the cursor is hidden, reports the visible business card's text,
		// or else builds a temporary card for the first selected person, reads its text and
		// disposes it at once.
		tableViewer.getTable().getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
			public void getValue(AccessibleControlEvent e) {
				// Report business card text only while the cell cursor is hidden
				if (cursor == null || !cursor.isVisible()) {
					if (card != null && card.isVisible()) {
						e.result = card.getBusinessCard().getAllText();
					} else if (tableViewer.getTable().getSelectionCount() > 0) {
						// handle nothing visible and person selected
						TableItem selected = tableViewer.getTable().getSelection()[0];
						Object data = selected.getData();
						if (data instanceof ImChatWindowPartner) {
							Person p = ((ImChatWindowPartner) data).getPerson();
							if (p != null) {
								card = new HoverBusinessCard(tableViewer.getTable().getShell(), p, null);
								e.result = card.getBusinessCard().getAllText();
								card.dispose();
								card = null;
							}
						}
					}
				}
			}


			// Accessible role comes from the label provider for the cursor's cell, and only while
			// the cursor is visible; otherwise the default role stands.
			public void getRole(AccessibleControlEvent e) {
				if (cursor != null && cursor.isVisible()) {
					TableItem item = cursor.getRow();
					int col = cursor.getColumn();
					if (item != null && col > -1) {
						IBaseLabelProvider p = getTableViewer().getLabelProvider();
						if (p instanceof ImChatWindowLabelProvider) {
							ImChatWindowLabelProvider provider = (ImChatWindowLabelProvider) p;
							e.detail = provider.getRole(item.getData(), col);
						}
					}
				}
			}

		});

		tableViewer.getTable().getAccessible().addAccessibleListener(new AccessibleAdapter() {

			// Appends the first selected person's status message to the default description,
			// separated by ", ".
			public void getDescription(AccessibleEvent e) {
				if (tableViewer.getTable().getSelectionCount() > 0) {
					TableItem selected = tableViewer.getTable().getSelection()[0];
					Object data = selected.getData();
					if (data instanceof ImChatWindowPartner) {
						Person p = ((ImChatWindowPartner) data).getPerson();
						if (p != null) {
							e.result += ", " + p.getStatusMessage();
						}
					}
				}
			}

			@Override
			public void getName(AccessibleEvent e) {
				// With the cell cursor visible, name the cursor's cell;
				// otherwise name the selected person.
				if (cursor != null && cursor.isVisible()) {
					TableItem item = cursor.getRow();
					int index = cursor.getColumn();
					if (item != null) {
						IBaseLabelProvider p = getTableViewer().getLabelProvider();
						if (p instanceof ImChatWindowLabelProvider) {
							ImChatWindowLabelProvider provider = (ImChatWindowLabelProvider) p;
							e.result = provider.getColumnToolTipText(item.getData(), index);
						}
					}
				} else if (tableViewer.getTable().getSelectionCount() > 0) {
					// handle nothing visible and person selected
					TableItem selected = tableViewer.getTable().getSelection()[0];
					Object data = selected.getData();
					if (data instanceof ImChatWindowPartner) {
						String name = ((ImChatWindowPartner) data).getName();
						Person p = ((ImChatWindowPartner) data).getPerson();
						if (p != null) {
							String onlineStatus = PeopleUtil.getStatusText(p.getStatus());
							String statusMessage = p.getStatusMessage();
							// Example: name "N", status text "S" and message "M" give "N, S: M";
							// with no message the result is "N, S".
							name += ", " + onlineStatus + ((statusMessage == null) ? "" : (": " + statusMessage));
						}
						e.result = name;
					}
				}

			}



		});

		// Applies a bottom label that setBottomLabel stored before the composite existed.
		if (bLabel != null || bImage != null) {
			setBottomLabel(bLabel, bImage);
		}
		// Set last so that setModel and select(int) only act on the finished UI.
		uiCreated = true;
	}


	/**
	 * Builds the columns, listeners and views of every extension held in enabledExts. It needs the
	 * table, so it must follow createControl; with no extensions it does nothing.
	 */
	protected void createExtensions() {
		if (enabledExts == null || enabledExts.isEmpty()) {
			return;
		}
		for (int i = 0; i < enabledExts.size(); i++) {
			ListExtension listExtension = (ListExtension) enabledExts.get(i);
			createExtension(listExtension);
		}
	}

	/**
	 * Sets the partner list as input, packs columns from 2 (from 0 in text-only mode) so the fixed
	 * icon columns keep their set widths, and in a multi-chat selects the first row when nothing
	 * is selected. Before the UI exists the list is not kept.
	 */
	protected void setModel(final ArrayList m) {

		if (uiCreated) {
			tableViewer.setInput(m);

			TableColumn[] cols = tableViewer.getTable().getColumns();
			// pack from column 2 onwards, or all columns in text-only mode
			int start = 2;
			if (useTextOnly) {
				start = 0;
			}

			for (int i = start; i < cols.length; i++) {
				cols[i].pack();
			}
			// in a multi-chat, select the first row if nothing is selected
			if (handler.isMultiChat() && tableViewer.getTable().getSelectionCount() == 0) {
				select(0);
			}
		}
	}

	/**
	 * Selects through the viewer so the selection listener runs; a row index at or beyond the item
	 * count is ignored.
	 */
	private void select(int row) {
		if (!uiCreated)
			return;

		if (tableViewer.getTable().getItemCount() > row) {
			TableItem partner = tableViewer.getTable().getItem(row);
			StructuredSelection sel = new StructuredSelection(partner.getData());
			tableViewer.setSelection(sel);
		}
	}

	/**
	 * Before createControl the extension is only stored, skipping duplicate IDs, and nothing is
	 * created. Afterwards a duplicate ID is ignored; otherwise the extension is appended and
	 * createExtension runs at once. A null argument is ignored.
	 */
	public void addListExtension(ListExtension ext) {
		if (control == null && ext != null) {
			if (enabledExts == null) {
				enabledExts = new ArrayList();
			}
			if (!hasExtension(ext.getId())) {
				enabledExts.add(ext);
			}
			return;
		}

		if (ext != null) {
			if (enabledExts != null && hasExtension(ext.getId())) {
				return;
			}

			if (enabledExts == null) {
				enabledExts = new ArrayList();
			}

			enabledExts.add(ext);
			createExtension(ext);

		}
	}

	/**
	 * Collects the persons of all selected partners, skipping partners without one; it returns an
	 * empty array for an empty selection and null only for a null one.
	 */
	private Person[] getSelectedPersons(IStructuredSelection sel) {
		if (sel == null)
			return null;
		ArrayList persons = new ArrayList();
		Iterator itor = sel.iterator();
		while (itor.hasNext()) {
			Object obj = itor.next();
			if (obj instanceof ImChatWindowPartner) {
				ImChatWindowPartner p = (ImChatWindowPartner) obj;
				if (p.getPerson() != null) {
					persons.add(p.getPerson());
				}
			}
		}
		return (Person[]) persons.toArray(new Person[persons.size()]);
	}

	/**
	 * Before the composite exists the text and image are stored for createControl. Afterwards
	 * `hidden` becomes true when either is non-null; the label then gets its default height and
	 * the table overlaps it by one pixel, otherwise the label collapses to height 0.
	 */
	public void setBottomLabel(String label, Image img) {
		if (control == null) {
			bLabel = label;
			bImage = img;
			return;
		}
		boolean hidden = false;
		if (bottomLabel != null) {
			if (label != null) {
				bottomLabel.setText(label);
				hidden = true;
			}
			if (img != null) {
				bottomLabel.setImage(img);
				hidden = true;
			}

			FormData labelData = (FormData) bottomLabel.getLayoutData();
			FormData tableData = (FormData) tableViewer.getTable().getLayoutData();

			if (hidden) {
				labelData.height = SWT.DEFAULT;
				tableData.bottom = new FormAttachment(bottomLabel, -1);
			} else {
				labelData.height = 0;
				tableData.bottom = new FormAttachment(bottomLabel, 0);
			}
			control.layout();
		}
	}

	public Control getControl() {
		return control;
	}

	/**
	 * Adds one extension. It removes all rows, appends its new columns with COL_WIDTH floors,
	 * shifts its cell listeners to absolute columns, creates its view and actions, and
	 * repopulates. When columns were added and the window parts exist, it then widens the left
	 * sash and, in a multi-chat, the shell.
	 */
	private void createExtension(ListExtension listExtension) {

		// Detached so that adding columns and changing sash weights do not redistribute width
		// part-way; it is re-attached before every return.
		tableViewer.getTable().getParent().removeControlListener(resizeListener);

		// Width of all columns before this extension, used later as the base for the shell growth.
		int old = 0;
		TableColumn[] cols = tableViewer.getTable().getColumns();
		for (int i = 0; i < cols.length; i++) {
			old += cols[i].getWidth();
		}

		clearParticipants();

		int widthDelta = 0;
		// Counted before the extension's columns are added, so it equals the offset at which they
		// start.
		int colCnt = tableViewer.getTable().getColumnCount();
		if (listExtension.getExtraColumns() != null) {
			ListExtension.Column columns[] = listExtension.getExtraColumns();
			for (int i = 0; i < columns.length; i++) {
				boolean add = true;
				for (int j = 2; j < cols.length; j++) {
					String id = (String) cols[j].getData("COL_ID");
					if (id == null) {
						continue;
					}
					// An extension column is identified as "<extension id>:<column index>"; one
					// already present is not added again, e.g. when the extension is recreated
					// after another is removed.
					if (id.equals(String.valueOf(listExtension.id) + ':' + columns[i].columnIndex)) {
						add = false;
						break;
					}
				}
				if (add) {
					TableColumn col = new TableColumn(tableViewer.getTable(), SWT.NONE);
					col.setData("COL_ID", String.valueOf(listExtension.id) + ':' + columns[i].columnIndex);
					col.setWidth(columns[i].initialWidth);
					// COL_WIDTH is the floor that the resize listener restores when the column is
					// squeezed.
					col.setData("COL_WIDTH", new Integer(columns[i].initialWidth));
					widthDelta += columns[i].initialWidth;
				}
			}

		}

		if (listExtension.getTableCellListeners() != null) {
			for (int i = 0; i < listExtension.getTableCellListeners().length; i++) {
				NwayTableCellSelectionListener l = listExtension.getTableCellListeners()[i];
				if (!l.isReindexed()) {
					l.setChatWindowHandler(handler);
					// Shifts the listener's column index from extension-relative to absolute.
					// Example: with 3 existing columns, index 0 becomes 3. The reindexed flag
					// stops a second shift when the extension is created again.
					l.setColumnIndex(colCnt + l.getColumnIndex());
					l.setReindexed(true);
				}
				addTableCellListener(l);
			}
		}

		// Create the UI for this extension, if any is provided
		if (listExtension.viewClass != null) {
			// The view goes either below the chat area in the handler's outside shelf or into the
			// stack, at the top unless the region is "BOTTOM".
			if (listExtension.outsideShelf) {
				createNonShelf(listExtension.viewClass);
			} else {
				createNewForm(listExtension.viewClass, listExtension.region);
			}
		}

		// Add any actions provided by the extension
		handler.addChatActionsFromExtension(listExtension);
		// Restores the rows removed by clearParticipants, now laid out across the new columns.
		setModel(handler._remotePartners);

		if (handler._rightSide != null && handler._sash_Main != null && handler._sash_Main.getChildren() != null) {
			// get sum width of table.
			TableColumn[] tcs = tableViewer.getTable().getColumns();
			int cw = 0;
			// sum from column 2 onwards, or all columns in text-only mode
			int start = 2;
			if (useTextOnly) {
				start = 0;
			}

			for (int i = start; i < tcs.length; i++) {
				if (!OSUtils.isWin32()) {
					tcs[i].pack();
				}
				cw += tcs[i].getWidth();
			}

			// Wanted width for the left side: the summed column widths plus the widths of the
			// columns just added.
			int preWidth = cw + widthDelta;

			// the extension class may require a wider SViewForm..check that here
			// if it is NwayViewResizer that is part of the extension class..
			int preHeight = 0;
			if (listExtension.viewClass != null) {
				Control ctrls[] = handler.stack.getControls(true);
				for (int j = 0; j < ctrls.length; j++) {
					if (ctrls[j] instanceof SViewForm) {
						SViewForm aform = (SViewForm) ctrls[j];
						String viewId = (String) aform.getData("VIEW_CLASS");
						if (viewId == null) {
							continue;
						}
						if (viewId.equals(listExtension.viewClass)) {
							// A preferred size left by an NwayViewResizer view in createNewForm
							// can widen the left side and adds its height to the shell; it is
							// cleared so it is used only once.
							Point ptpreferred = (Point) aform.getData("RESIZE_SIZE");
							if (ptpreferred != null) {
								if (preWidth < ptpreferred.x) {
									preWidth = ptpreferred.x;
								}
								preHeight = ptpreferred.y;
								aform.setData("RESIZE_SIZE", null);
							}
						}
					}
				}

			}

			// The sash and shell change only when this extension added columns.
			if (widthDelta > 0) {
				// Example: old 150 and preWidth 230 give diff 80; unmaximized with a 400-wide
				// right side, a multi-chat shell becomes 400 + GrabbyBar.SIZE + 80 wide.
				int diff = preWidth - old;

				int rightSideWidth = handler._rightSide.getSize().x;
				int[] ws = handler._sash_Main.getWeights();
				if (ws == null) {
					tableViewer.getTable().getParent().addControlListener(resizeListener);
					return;
				}

				if (handler._sash_Main.getMaximizedControl() != null) {
					if (ws[1] > 5) {
						rightSideWidth = ws[1];
					}
				}

				Point ptShell = handler.getShell().getSize();
				int leftsizenew = preWidth;
				// If the left side is already at least as wide as wanted, nothing is resized.
				if (preWidth < handler._sash_Main.getWeights()[0]) {
					tableViewer.getTable().getParent().addControlListener(resizeListener);
					return;
				}
				if (ws[1] == 5) {
					// the right side is collapsed; use its actual width
					ws[1] = rightSideWidth;
				}

				// The wanted left width is stored on the sash under "LEFT_SIZE".
				handler._sash_Main.setData("LEFT_SIZE", new Integer(preWidth));

				handler._sash_Main.setWeights(new int[] { leftsizenew, ws[1] });

				if (handler.isMultiChat()) {
					if (handler._sash_Main.getMaximizedControl() == null) {
						// With no maximized control, only the width change is added to the right
						// side, so the shell grows by diff plus the bar.
						handler.getShell().setSize(rightSideWidth + GrabbyBar.SIZE + diff, ptShell.y + preHeight);
					} else {
						if (handler._sash_Main.getGrabbyBar().getCollapsedDir() == SWT.LEFT) {
							// With a control maximized, the shell is sized from the left width,
							// and the right side is added only when the bar is collapsed to the
							// left.
							handler.getShell().setSize(rightSideWidth + leftsizenew + GrabbyBar.SIZE, ptShell.y + preHeight);
						} else {
							handler.getShell().setSize(leftsizenew + GrabbyBar.SIZE, ptShell.y + preHeight);
						}
					}

				}

			}
		}

		// The listener is re-attached here and on both early returns, so it stays registered once
		// per call.
		tableViewer.getTable().getParent().addControlListener(resizeListener);
	}

	/**
	 * Places the view at the top of the stack.
	 */
	protected void createNewForm(String viewId) {
		createNewForm(viewId, "TOP");
	}

	/**
	 * Builds the registered view viewId inside a new form in the handler's stack. IDs unknown to
	 * the workbench do nothing, and a form whose VIEW_CLASS already equals viewId stops a second
	 * copy. Any failure while building is logged at INFO, and the stack is laid out either way.
	 */
	protected void createNewForm(String viewId, String region) {
		SViewForm viewForm;
		Control ctrls[];
		boolean add;
		IViewPart view;
		Image img;
		Composite aboveChild;
		Control[] vchildren;
		SViewForm aform;
		IViewDescriptor desc = PlatformUI.getWorkbench().getViewRegistry().find(viewId);
		if (desc != null) {
			try {
				// check children - dont add this form if it exists already
				add = true;
				ctrls = handler.stack.getControls(true);
				for (int j = 0; j < ctrls.length; j++) {
					if (ctrls[j] instanceof SViewForm) {
						aform = (SViewForm) ctrls[j];
						String myViewId = (String) aform.getData("VIEW_CLASS");
						if (myViewId == null) {
							continue;
						}
						if (myViewId.equals(viewId)) {
							add = false;
							break;
						}
					}
				}
				// not already added
				if (add) {
					view = desc.createView();
					img = view.getTitleImage();
					aboveChild = null;
					// For "BOTTOM" the current control count is passed as the position, which the
					// other overload leaves out.
					if ("BOTTOM".equals(region)) {
						viewForm = handler.stack.createViewForm(view.getTitle(), img, ctrls.length);
					} else {
						viewForm = handler.stack.createViewForm(view.getTitle(), img);
					}
					viewForm.setData("class", "shelf");
					viewForm.setDropDownVisible(false);
					viewForm.setMaximizeEnabled(false);
					// Set extension id into the view form - may be needed later
					viewForm.setData("VIEW_CLASS", viewId);

					// Extension views get the handler so they can act on this chat.
					if (view instanceof ChatWindowExtension) {
						((ChatWindowExtension) view).setChatWindowHandler(handler);
					}

					STStyleManager.setStyles(viewForm);
					// The view's own part sits in a zero-margin composite; if its first child has
					// no layout data it is set to fill the composite.
					Composite aboveTop = new Composite(handler.stack, SWT.None);
					GridLayout layout1 = new GridLayout();
					layout1.marginHeight = 0;
					layout1.marginWidth = 0;
					aboveTop.setLayout(layout1);
					view.createPartControl(aboveTop);
					vchildren = aboveTop.getChildren();
					if (vchildren != null && vchildren.length > 0) {
						Control c = vchildren[0];
						if (c.getLayoutData() == null) {
							c.setLayoutData(new GridData(GridData.FILL_BOTH));
							aboveTop.layout();
						}
					}

					viewForm.setContent(aboveTop);
					aboveTop.moveAbove(viewForm);

					viewForm.setCollapsed(false);
					// Storing the view under "viewpart" lets the dispose listener below dispose
					// the view together with its form.
					viewForm.setData("viewpart", view);

					// The preferred size is left on the form as RESIZE_SIZE for createExtension to
					// read and clear.
					if (view instanceof NwayViewResizer) {
						Point p = ((NwayViewResizer) view).getPreferredSize();
						// set size on the view form itself
						viewForm.setData("RESIZE_SIZE", p);
					}
					// remove the viewpart when the viewform
					// being disposed.
					viewForm.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent e) {
							IViewPart viewpart = (IViewPart) ((Control) e.getSource()).getData("viewpart");
							if (viewpart != null) {
								viewpart.dispose();
							}
						}
					});
				}
			} catch (Throwable t) {
				if (logger.isLoggable(Level.INFO))
					logger.log(Level.INFO, NLS.bind(LogMessages.info_NwayParticipantList_22, viewId), t);
			}
			handler.stack.layout(true);
		}
	}

	/**
	 * Builds viewId into the handler's outside shelf, when there is one, with a FillLayout. It
	 * tags the shelf with VIEW_CLASS for removeListExtension, opens the shelf and its sash, and
	 * grows the window when an NwayViewResizer view wants more room than the container has.
	 */
	protected void createNonShelf(String viewId) {
		IViewDescriptor desc = PlatformUI.getWorkbench().getViewRegistry().find(viewId);
		IViewPart view;
		GridLayout layout;
		FormData data;
		Point preferredSize;
		Point size;
		int aHint;
		int bHint;
		int[] wts;

		if (desc != null) {
			try {
				if (handler.outsideShelf != null) {
					view = desc.createView();
					if (view instanceof ChatWindowExtension) {
						((ChatWindowExtension) view).setChatWindowHandler(handler);
					}
					layout = new GridLayout();
					layout.marginHeight = 0;
					layout.marginWidth = 0;
					handler.outsideShelf.setLayout(new FillLayout());
					handler.outsideShelf.setData("VIEW_CLASS", viewId);
					view.createPartControl(handler.outsideShelf);
					data = (FormData) handler.outsideShelf.getLayoutData();
					if (data != null) {
						data.height = SWT.DEFAULT;
					}

					// A sash height of 2 shows the divider; removeListExtension sets both heights
					// back to 0.
					data = (FormData) handler.outsideSash.getLayoutData();
					if (data != null) {
						data.height = 2;
					}

					// resize the chatwindow if required
					if (view instanceof NwayViewResizer) {
						preferredSize = ((NwayViewResizer) view).getPreferredSize();
						size = handler.container.getSize();
						if (preferredSize != null && (size.x < preferredSize.x || size.y < preferredSize.y)) {
							// remember to adjust the sash in the main window
							aHint = (preferredSize.x - size.x);
							// Only the shortfall is added, clamped at 0. Example: preferred
							// 500x300 in a 420x320 container gives aHint 80 and bHint 0, so the
							// left sash weight and the window width each grow by 80.
							bHint = (preferredSize.y - size.y);
							if (aHint < 0) {
								aHint = 0;
							}
							if (bHint < 0) {
								bHint = 0;
							}
							// make the chat area larger
							wts = handler._sash_Main.getWeights();
							wts[0] += aHint;
							handler._sash_Main.setWeights(wts);

							Point ptChatWindow = handler._localShell.getSize();
							// With tabs in use the window size is kept, and only the sash weights
							// change.
							if (!ImChatPlugin.getDefault().getPrefAsBoolean(ChatWindowPreferences.PREF_USE_TABS)) {
								ptChatWindow.x += aHint;
								ptChatWindow.y += bHint;
							}

							handler._localShell.setSize(ptChatWindow);

						}
					}

				}
			} catch (Throwable t) {
				if (logger.isLoggable(Level.INFO))
					logger.log(Level.INFO, NLS.bind(LogMessages.info_NwayParticipantList_22, viewId), t);
			}
			handler.container.layout(true);
		}
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	/**
	 * Removes table items directly; setModel resets the viewer input to bring the rows back.
	 */
	public void clearParticipants() {
		tableViewer.getTable().removeAll();
	}

	/**
	 * Skips partners whose contact ID is already shown; before createControl the call does
	 * nothing.
	 */
	public void add(ImChatWindowPartner partner) {
		if (tableViewer != null && !contains(partner))
			tableViewer.add(partner);
	}

	public void remove(ImChatWindowPartner partner) {
		if (tableViewer != null)
			tableViewer.remove(partner);
	}

	/**
	 * Matches on contact ID ignoring case, so "ABC" and "abc" count as the same partner; rows or
	 * partners with a null contact ID never match.
	 */
	public boolean contains(ImChatWindowPartner p) {
		boolean result = false;
		if (tableViewer != null && p != null) {
			Table table = tableViewer.getTable();
			for (int i = 0; i < table.getItemCount(); i++) {
				TableItem item = table.getItem(i);
				if (item != null) {
					Object data = item.getData();
					if (data instanceof ImChatWindowPartner) {
						String cid = ((ImChatWindowPartner) data).getContactId();
						String pcid = p.getContactId();
						if (pcid != null && cid != null) {
							result = pcid.equalsIgnoreCase(cid);
							if (result)
								break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * No duplicate check is made, so a listener added twice handles each event twice.
	 */
	public void addTableCellListener(NwayTableCellSelectionListener listener) {
		if (cellListeners == null) {
			cellListeners = new ArrayList();
		}
		cellListeners.add(listener);
	}

	/**
	 * Returns the listeners whose current column index equals column, or null rather than an empty
	 * array when none match; both dispatch paths test for null.
	 */
	public NwayTableCellSelectionListener[] getCellListeners(int column) {
		if (cellListeners == null)
			return null;

		ArrayList list = new ArrayList();
		for (Iterator iterator = cellListeners.iterator(); iterator.hasNext();) {
			NwayTableCellSelectionListener l = (NwayTableCellSelectionListener) iterator.next();
			if (column == l.getColumnIndex()) {
				list.add(l);
			}
		}
		NwayTableCellSelectionListener[] ret = null;
		if (list.size() > 0) {
			ret = (NwayTableCellSelectionListener[]) list.toArray(new NwayTableCellSelectionListener[list.size()]);
		}
		return ret;
	}

	/**
	 * Removes one registration of the listener; unknown listeners are ignored.
	 */
	public void removeTableCellListener(NwayTableCellSelectionListener listener) {
		if (cellListeners == null) {
			return;
		}
		cellListeners.remove(listener);

	}

	/**
	 * Compares IDs exactly, with equals; a null list or null ID gives false.
	 */
	public boolean hasExtension(String id) {
		boolean ret = false;
		if (enabledExts == null || id == null) {
			return ret;
		}
		synchronized (enabledExts) {
			for (int i = 0; i < enabledExts.size(); i++) {
				ListExtension ext = (ListExtension) enabledExts.get(i);
				if (ext.getId().equals(id)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	public void redraw() {
		tableViewer.getTable().redraw();

	}

	/**
	 * Removes the first extension with this ID; an unknown or null ID does nothing.
	 */
	public void removeListExtension(String id) {
		if (enabledExts == null || id == null) {
			return;
		}

		for (int i = 0; i < enabledExts.size(); i++) {
			ListExtension ext = (ListExtension) enabledExts.get(i);
			if (ext.getId() != null && ext.getId().equals(id)) {
				removeListExtension(ext);
				return;
			}
		}
	}

	/**
	 * Takes down the extension's listeners, view and toolbar actions, then rebuilds the table.
	 * Rows and all columns are removed, the person columns are recreated, and the remaining
	 * extensions are created again in list order before repopulating. The rebuild also runs when
	 * ext is not in the list.
	 */
	private void removeListExtension(ListExtension ext) {
		int old = 0;
		TableColumn[] cols = tableViewer.getTable().getColumns();
		for (int i = 0; i < cols.length; i++) {
			if (!OSUtils.isWin32()) {
				cols[i].pack();
			}
			old += cols[i].getWidth();
		}

		if (enabledExts == null || ext == null) {
			return;
		}
		if (enabledExts.contains(ext)) {
			NwayTableCellSelectionListener[] listeners = ext.getTableCellListeners();
			if (listeners != null) {
				for (int i = 0; i < listeners.length; i++) {
					removeTableCellListener(listeners[i]);
				}

			}

			// Stack forms whose VIEW_CLASS matches the extension's view are disposed with their
			// content; every other control is kept and set back on the stack.
			if (!ext.outsideShelf) {
				Control[] chs = handler.stack.getControls(true);

				ArrayList al = new ArrayList();
				for (int i = 0; i < chs.length; i++) {
					if (chs[i] instanceof SViewForm) {
						SViewForm form = (SViewForm) chs[i];
						// ensure that this is the extension form
						String viewId = (String) form.getData("VIEW_CLASS");
						// view is not within this extension, move along
						if (viewId == null || ext.viewClass == null || !viewId.equals(ext.viewClass)) {
							// save this child view
							al.add(chs[i]);
							continue;
						}
						// view is an extension, dispose the content and form
						form.getContent().dispose();
						form.dispose();
					}
				}

				handler.stack.setControls((Control[]) al.toArray(new Control[al.size()]));
				handler.stack.layout(true);
				handler.stack.layout();
				// Lays out three levels above the stack so the space of the removed form is taken
				// back by the surrounding window.
				handler.stack.getParent().getParent().getParent().layout();

			} else {
				// check non-shelf listExtension
				String viewId = (String) handler.outsideShelf.getData("VIEW_CLASS");
				// For the outside shelf, its children are disposed and the shelf and its sash
				// collapse to height 0, but only if the shelf holds this extension's view.
				if (viewId != null && ext.viewClass != null && viewId.compareTo(ext.viewClass) == 0) {
					Control[] kids = handler.outsideShelf.getChildren();
					for (int i = kids.length - 1; i >= 0; i--) {
						kids[i].dispose();
					}

					FormData data = (FormData) handler.outsideShelf.getLayoutData();
					if (data != null) {
						data.height = 0;
					}
					data = (FormData) handler.outsideSash.getLayoutData();
					if (data != null) {
						data.height = 0;
					}
					handler.container.layout();
				}
			}
			ImChatActionDescriptor[] actions = ext.getChatActionDescriptors();

			if (actions != null && handler._nwayToolBar != null) {
				boolean updated = false;
				for (int i = 0; i < actions.length; i++) {
					// Actions are found in the toolbar by the IDs of the extension's action
					// descriptors.
					IContributionItem c = handler._nwayToolBar.find(actions[i].getId());
					if (c != null) {
						handler._nwayToolBar.remove(c);
						c.dispose();
						updated = true;
					}
				}
				if (updated) {
					handler._nwayToolBar.update(true);
				}
				if (handler._nwayToolBar.getItemCount() == 0) {
					FormData fd;
					Control c2 = handler._nwayToolBar.getControl2();
					FormAttachment fa1;
					fd = (FormData) c2.getParent().getLayoutData();
					fd.height = 0;
					fa1 = fd.top;
					// When the toolbar is empty its row collapses, and this list takes over the
					// toolbar's top attachment so it moves up into the freed space.
					fd = (FormData) control.getLayoutData();
					fd.top = fa1;
					c2.getParent().layout();
					handler._comp_UserList.layout();
				}
			}

			enabledExts.remove(ext);

		}
		clearParticipants();
		int columnCount = tableViewer.getTable().getColumnCount();
		// Columns are disposed from the last index down while new ones are rebuilt from scratch,
		// so no old extension column survives.
		for (int i = columnCount - 1; i >= 0; i--) {
			tableViewer.getTable().getColumn(i).dispose();
		}
		addPersonColumns(tableViewer.getTable());

		// The extension's label provider is disposed after its columns are gone.
		NwayTableLabelProvider provider = ext.getLabelProvider();
		if (provider != null) {
			provider.dispose();
		}

		// Remaining extensions recreate their columns; their cell listeners keep their absolute
		// indices, since each one is already marked as reindexed.
		for (int i = 0; i < enabledExts.size(); i++) {
			ListExtension listExtension = (ListExtension) enabledExts.get(i);
			createExtension(listExtension);
		}

		setModel(handler._remotePartners);
		provider = null;
	}

	/**
	 * Returns a copy of the enabled extensions, or null if none was ever added.
	 */
	public ListExtension[] getEnabledExtensions() {
		if (enabledExts == null)
			return null;
		return (ListExtension[]) enabledExts.toArray(new ListExtension[enabledExts.size()]);
	}

	/**
	 * Creates the three fixed columns: 0 for the typing indicator (25 wide), 1 for presence and 2
	 * for the name (100 wide, the column the resize listener stretches).
	 */
	private void addPersonColumns(Table table) {

		// Column 0 is for typing indicator
		TableColumn typeCol = new TableColumn(table, SWT.LEFT);
		typeCol.setImage(ImChatPlugin.getDefault().getImageRegistry().get(ImChatPlugin.IMAGE_TYPING));
		typeCol.setWidth(25);

		// The 2nd column is for online presence
		TableColumn presenceColumn = new TableColumn(table, SWT.LEFT);
		presenceColumn.setImage(ImChatPlugin.getDefault().getImageRegistry().get(ImChatPlugin.IMAGE_TYPING));
		try {
			// The presence width follows the local person's status image, e.g. a 16-pixel image
			// gives 19 + 16 = 35. Any failure getting the image, or a null image, falls back to
			// 25.
			ImChatWindowPartner localpartner = handler.getLocalPartner();
			Image img = localpartner.getPerson().getStatusImage();
			if (img != null)
				presenceColumn.setWidth(19 + img.getBounds().width);
			else
				presenceColumn.setWidth(25);
		} catch (Throwable t) {
			// fall back to the default width
			presenceColumn.setWidth(25);
		}

		TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
		nameColumn.setWidth(100);

		nameColumn.setText("Name Column");

	}

	/**
	 * Attaches the live-name context menu to the table with the shared selection provider, keeps
	 * the menu manager for getMenuManager, and disposes the menu with the table.
	 */
	private void registerContextMenu() {
		liveNameCtxMenu = LiveNameServiceUtil.getLiveNameService().createLiveNameContextMenu();
		liveNameSelProvider = LiveNameUtil.getSelectionProvider();
		liveNameMenuManager = liveNameCtxMenu.registerContextMenu(this.getClass().getName(), getTableViewer().getTable(), liveNameSelProvider);
		tableViewer.getTable().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				liveNameCtxMenu.dispose();
			}
		});
	}

	public IMenuManager getMenuManager() {
		return liveNameMenuManager;
	}

	/**
	 * Dispatches to the cell listeners of the cursor's column for the single selected row, so
	 * mouse presses on the cursor and default selection both act on the cursor's cell. Unlike the
	 * table's mouse path, no button is set, and with more than one row selected nothing happens.
	 */
	private void handleCellSelection(final TypedEvent event) {
		final TableItem item;
		int index;
		Point p;
		if (tableViewer.getTable().getSelection() != null && tableViewer.getTable().getSelection().length == 1) {
			item = tableViewer.getTable().getSelection()[0];

			index = cursor.getColumn();
			p = tableViewer.getTable().toDisplay(item.getBounds(index).x, item.getBounds(index).y);

			NwayTableCellSelectionListener[] listeners = getCellListeners(index);
			if (listeners != null) {
				Event e = new org.eclipse.swt.widgets.Event();
				e.item = item;
				e.widget = tableViewer.getTable();
				e.detail = index; // column
				e.x = p.x;
				e.y = p.y;
				e.height = item.getBounds(index).height;
				Object data = item.getData();
				if (data instanceof ImChatWindowPartner) {
					e.data = data;
				}

				for (int j = 0; j < listeners.length; j++) {
					listeners[j].handleEvent(e);
				}
				return;
			}
		}

	}

	/**
	 * Only the first selected element counts, and partners without a person are ignored.
	 */
	private void handleDoubleClick(IStructuredSelection selection) {
		Object firstElement = selection.getFirstElement();
		if (firstElement instanceof ImChatWindowPartner) {
			Person person = ((ImChatWindowPartner) firstElement).getPerson();
			if (person != null) {
				PeopleUtil.getPeopleService().createConversation(person);
			}
		}
	}

	/**
	 * Opens a standalone shell with a four-column, two-row table whose resize listener packs every
	 * column, logs the widths, and gives spare width to column 1, shrinking it only while it stays
	 * above 0.
	 */
	public static void main(String argv[]) {

		Display display = new Display();

		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());

		final Table stable = new Table(shell, SWT.FULL_SELECTION);
		stable.setLinesVisible(true);

		TableColumn num = new TableColumn(stable, SWT.NONE);
		num.setWidth(25);

		TableColumn one = new TableColumn(stable, SWT.NONE);
		one.setWidth(100);

		TableColumn two = new TableColumn(stable, SWT.NONE);
		two.setWidth(25);

		TableColumn three = new TableColumn(stable, SWT.NONE);
		three.setWidth(100);

		new TableItem(stable, SWT.NONE).setText(new String[] { "as", "name really long one", "as", "another long text" });
		new TableItem(stable, SWT.NONE).setText(new String[] { "a2", "name really long one another long", "as3", "another long text" });

		stable.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent arg0) {
				int cols = stable.getColumnCount();
				if (cols > 2) {
					int total = 0;
					for (int i = 0; i < cols; i++) {
						stable.getColumn(i).pack();
						total += stable.getColumn(i).getWidth();
						if (logger.isLoggable(Level.INFO))
							logger.log(Level.INFO, String.valueOf(i) + ": " + stable.getColumn(i).getWidth());
					}
					if (total < stable.getClientArea().width) {
						int difference = stable.getClientArea().width - total;

						int old = stable.getColumn(1).getWidth();

						int newcol = old + difference;
						stable.getColumn(1).setWidth(newcol);
						if (logger.isLoggable(Level.INFO))
							logger.log(Level.INFO, "less " + stable.getColumn(1).getWidth());

					} else if (total > stable.getClientArea().width) {
						int difference = total - stable.getClientArea().width;

						int old = stable.getColumn(1).getWidth();
						if (old - difference > 0) {
							stable.getColumn(1).setWidth(old - difference);
							if (logger.isLoggable(Level.INFO))
								logger.log(Level.INFO, "greater " + stable.getColumn(1).getWidth());
						}
					}
				}

			}
		});

		shell.pack();

		shell.open();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		display.dispose();
	}

	/**
	 * Selects by element, relying on the hash lookup; it needs only the viewer, not uiCreated.
	 */
	protected void select(ImChatWindowPartner partner) {
		if (tableViewer != null) {
			tableViewer.setSelection(new StructuredSelection(partner));
		}
	}

	/**
	 * Returns whether the UI controls have been created.
	 */
	public boolean isUiCreated() {
		return uiCreated;
	}
}
