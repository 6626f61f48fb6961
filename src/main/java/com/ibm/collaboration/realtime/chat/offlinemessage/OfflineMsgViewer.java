/*
 * Builds a standalone SWT window that lists one community's offline messages: a sortable table at
 * the top, and below it a collapsible area holding the sender's business card, a reply button and
 * a browser that shows the selected message's HTML. refreshViewer loads the messages from
 * OfflineMsgUtil into the TableViewer. Every selection change goes through handleMsgSelected,
 * which sets msgData and selectedPerson; the reply, key, accessibility and property-change
 * handlers all read that shared state. The viewer listens to the local person and to every listed
 * sender, and redraws the table or re-enables reply on the UI thread. Callers construct it, call
 * refreshViewer to load data and doOpen to show it; closing saves the window position, and
 * disposing the shell releases the font, images and listeners and removes the community's entry
 * from the viewer map.
 */
package com.ibm.collaboration.realtime.chat.offlinemessage;

import com.ibm.collaboration.realtime.browser.Browser;
import com.ibm.collaboration.realtime.browser.BrowserListener;
import com.ibm.collaboration.realtime.browser.LocationEvent;
import com.ibm.collaboration.realtime.browser.LocationListener;
import com.ibm.collaboration.realtime.chat.logging.internal.ChatLoggingPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatWindowUtil;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.chatwindow.ui.SendButton;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.people.internal.PeoplePlugin;
import com.ibm.collaboration.realtime.people.internal.PersonImpl;
import com.ibm.collaboration.realtime.people.internal.livenames.LiveNameServiceUtil;
import com.ibm.collaboration.realtime.people.internal.livenames.LiveNameUtil;
import com.ibm.collaboration.realtime.people.internal.ui.MyBusinessCard;
import com.ibm.collaboration.realtime.ui.ExecutableFileDialog;
import com.ibm.collaboration.realtime.ui.ExplorerWindow;
import com.ibm.collaboration.realtime.ui.ResizeCallback;
import com.ibm.collaboration.realtime.ui.tableextension.DynamicTable;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.CustomAccessibleEvent;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.collaboration.realtime.util.PerformanceMgr;
import com.ibm.rcp.realtime.livenames.LiveNameContextMenu;
import com.ibm.rcp.swt.custom.CollapseableArea;
import com.ibm.rcp.swt.custom.GrabbyBar;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Displays the list of offline messages for a community. 
 */
public class OfflineMsgViewer implements PropertyChangeListener, ResizeCallback, LocationListener {

	/**
	 * Key for every community lookup here: the window title, the message fetch, the login check
	 * for reply, and removal from OfflineMsgUtil's viewer map on dispose.
	 */
	private final String communityId;
	private final Shell shell;
	private final Composite fullComp;
	private final TableViewer tableViewer;
	private final Table msgTable;
	private final CollapseableArea browserCAComp;
	private final Composite browserComp;
	private final MyBusinessCard bizCard;
	private final Composite _comp_BizCard;
	private final Browser browser;
	private final SendButton replyBtn;

	/**
	 * The message currently selected in the table, or null when nothing is selected; doReply, the
	 * accessibility callbacks and the status handler all read it.
	 */
	private OfflineMsgData msgData;
	/**
	 * Sender of msgData, set and cleared together with it; doReply does nothing when this is null,
	 * so reply stays inert with no selection.
	 */
	private Person selectedPerson;
	/**
	 * Senders this viewer registered as a listener on during the last refreshViewer, one entry per
	 * message; kept so they can be unregistered on the next refresh and on dispose.
	 */
	private List<Person> persons;
	/**
	 * Bold copy of the table font, handed to the label provider; this class owns it and disposes
	 * it in onDisposeShell.
	 */
	private final Font boldFont;
	
	/**
	 * Local user of the community; its status changes decide whether the reply button may be
	 * enabled.
	 */
	private final Person selfPerson;
	/**
	 * Selection source for the "BizCard" live-name context menu on the table; handleMsgSelected
	 * points it at the sender or sets it empty.
	 */
	private final ISelectionProvider liveNameSelectionProvider;
	
	private static final Logger logger = Logger.getLogger(OfflineMsgViewer.class.getPackage().getName());
	private final OfflineMsgGearMenu offlineMsgGearMenu;
	private final static Color clrBackground = ColorCache.getColor("HISTORY_LEFT_PANEL_BKGRD"); //$NON-NLS-1$
	/**
	 * This color and the next are created here, so this instance owns them and the table's Dispose
	 * listener releases them; the static ColorCache colors are never disposed here.
	 */
	private final Color lineColor = new Color(null, 210,210,210);
	private final Color selected_not_fucos_fg = new Color(null, 0,0,0);
	/**
	 * topComp hosts the gear menu on a gradient; the two bars are 3- and 1-pixel strips stacked
	 * beneath it by resize.
	 */
	private final Composite topComp, blueBar, secondBlueBar;
	private final static Color clrGradTo = ColorCache.getColor("QUICKFIND_GRADIENT_TO_ONEUI"); //$NON-NLS-1$
	private final static Color clrGradFrom = ColorCache.getColor("QUICKFIND_GRADIENT_FROM_ONEUI"); //$NON-NLS-1$
	/**
	 * Constructor 
	 * @param communityId Community Id of the selected community whose offline messages are to be displayed
	 */
	public OfflineMsgViewer(String communityId){
		this.communityId = communityId;
		selfPerson = PeopleUtil.getLocalPerson(communityId);
		// Registered before any widget exists and removed in onDisposeShell, so status changes of
		// the local user reach propertyChange for the whole life of the window.
		selfPerson.addPropertyChangeListener(this);		

		shell = new Shell(Display.getDefault(), SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.MIN | SWT.RESIZE | Window.getDefaultOrientation());
		shell.setLayout(new FormLayout());
		shell.setText(Messages.offlineMsgViewerTitle + CommunityUtil.getCommunity(communityId).getHost());
		// Both icons are new Image objects that the shell holds; onDisposeShell releases them
		// through shell.getImages().
		shell.setImages(new Image [] {ImChatPlugin.getDefault().getImageDescriptor("icon/oneui/Chat_Sametime_16x16.png").createImage(), ImChatPlugin.getDefault().getImageDescriptor("icon/oneui/Chat_Sametime_32x32.png").createImage()}); //$NON-NLS-1$ //$NON-NLS-2$

		// Runs however the shell goes away, whether through close(), the window manager or
		// disposal of the display, so it is the one place cleanup is guaranteed; the display-wide
		// filter is removed first so keydownFilter can't outlive the shell.
		shell.addListener(SWT.Dispose, new Listener() {

			public void handleEvent(Event event) {
				shell.getDisplay().removeFilter(SWT.KeyDown, keydownFilter);
				onDisposeShell();
			}
		});

		// keydownFilter is a Display filter and sees key presses in every shell, so it is attached
		// only while this shell is active and removed on deactivate, close and dispose.
		ShellListener shellListener =  new ShellAdapter() {
			// Closing from the title bar is routed through close() so the window position is saved
			// before the shell is disposed.
			public void shellClosed(ShellEvent event){
				shell.getDisplay().removeFilter(SWT.KeyDown, keydownFilter);
				close();
			}
			
			public void shellActivated(ShellEvent event) {
				shell.getDisplay().addFilter(SWT.KeyDown, keydownFilter);
			}
			
			public void shellDeactivated(ShellEvent e) {
				shell.getDisplay().removeFilter(SWT.KeyDown, keydownFilter); 
			}
 
		};
		shell.addShellListener(shellListener);
		
		shell.addListener(SWT.KeyDown, keyListener);
		shell.addListener(SWT.Traverse, traverseListener);
		
		// Default size first; a saved position from earlier sessions is applied next, but the size
		// is never persisted.
		shell.setSize(550, 520);
	
		if (ImChatPlugin.getDefault().getPrefAsBoolean("persistPosition")) //$NON-NLS-1$
		{
			int x = ImChatPlugin.getDefault().getPrefAsInt("offlineView_xpos"); //$NON-NLS-1$
			int y = ImChatPlugin.getDefault().getPrefAsInt("offlineView_ypos"); //$NON-NLS-1$
			
			// A saved x or y of zero or less is ignored and the shell keeps the system-chosen
			// location.
			if (x > 0 && y > 0)
				shell.setLocation(x, y);
		}

		topComp = new Composite(shell, SWT.NONE);
		fullComp = new Composite(shell, SWT.NONE);

		// The gear menu is built inside topComp before the table and browser exist; it receives
		// the table, viewer and browser through setters further down, once they are created.
		offlineMsgGearMenu = new OfflineMsgGearMenu(shell, communityId, topComp);
		
		offlineMsgGearMenu.addListener(SWT.Traverse, traverseListener);
		// The gradient is painted only outside high-contrast mode, so system colors stay visible
		// to users who need them.
		if (!Display.getDefault().getHighContrast()){
			topComp.addListener(SWT.Paint, new Listener() {
				public void handleEvent(final Event event) {
					event.gc.setBackground(clrGradTo);
					event.gc.setForeground(clrGradFrom);
					event.gc.fillGradientRectangle(event.x, event.y, event.width,
							event.height, true);		
				}
			});
		}
		blueBar = new Composite(shell, SWT.NONE);
		blueBar.setBackground(ColorCache.getColor("QUICKFIND_BLUE_LINE")); //$NON-NLS-1$
		secondBlueBar = new Composite(shell, SWT.NONE);
		secondBlueBar.setBackground(ColorCache.getColor("SECOND_QUICKFIND_BLUE_LINE")); //$NON-NLS-1$
		fullComp.addListener(SWT.Traverse, traverseListener);

		// SWT.SINGLE allows at most one selected row, which is what handleMsgSelected's size()==1
		// branch relies on.
		DynamicTable dtable = new DynamicTable();
		dtable.createControl(fullComp, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

		msgTable = dtable.getTable();
		
		tableViewer = new TableViewer(msgTable);
		
		// Owner-draw hook: draws a 2-pixel separator under each row and, outside high contrast,
		// paints selected rows itself with a small arrow at the right edge, then clears SELECTED
		// so the native highlight is not drawn over it.
		msgTable.addListener(SWT.EraseItem, new Listener() {

					public void handleEvent(Event event) {
						// The client-area width is used so the separator and the selection fill
						// span the whole row across all columns, not only the cell being erased.
						int w = tableViewer.getTable().getClientArea().width;
		
						event.detail &= ~SWT.FOREGROUND;
						GC gc = event.gc;
						Color col = gc.getBackground();
						Color oldFore = gc.getForeground();
						
						//This bug is just for linux
						if (OSUtils.isSUSELinux()){
							// On SUSE the row is prefilled with the panel background before
							// anything else is drawn, and the original background is put back
							// right after.
							gc.setBackground(clrBackground);
							gc.fillRectangle(0, event.y, w, event.height);
							gc.setBackground(col);
						}
						
						// draw grid
						if (!Display.getDefault().getHighContrast()) {
							gc.setForeground(lineColor);
						}
						// The separator sits on the bottom edge of the row (y + height); the saved
						// colors are restored afterwards so the selection paint starts from the
						// original GC state.
						gc.setLineWidth(2);
						gc.drawLine(0, event.y + event.height, w, event.y
								+ event.height);
						gc.setBackground(col);
						gc.setForeground(oldFore);
						
						// draw special selection
						if (((event.detail & SWT.SELECTED) != 0)
								&& !Display.getDefault().getHighContrast()) {
							// paint background
							if (tableViewer.getTable().isFocusControl()) {
								gc.setBackground(ColorCache.getColor("SELECTED_AND_FOCUS_BACKGROUND")); //$NON-NLS-1$
								gc.setForeground(ColorCache
										.getColor("SELECTED_AND_FOCUS_FOREGROUND")); //$NON-NLS-1$
								// The fill is inset by one pixel at top and bottom so the
								// separator lines above and below stay visible.
								gc.fillRectangle(0, event.y + 1, w,
										event.height - 2);
								gc.setForeground(ColorCache
										.getColor("SELECTED_AND_FOCUS_FONT")); //$NON-NLS-1$
							} else {
								gc.setBackground(ColorCache.getColor("SELECTED_NOT_FOCUS_BACKGROUND")); //$NON-NLS-1$
								gc.fillRectangle(0, event.y + 1, w,
										event.height - 2);
								gc.setForeground(selected_not_fucos_fg);
							}
							
							
							
							// draw arrow
							int[] pa = new int[] { w - 5, event.y + event.height / 2, w, event.y + 4, w, event.y + event.height - 4 };
							// The triangle in pa has its tip 5 pixels in from the right edge at
							// mid-height and its base on the edge, 4 pixels in from the top and
							// bottom; for a row at y=20, height 24 and w=400 the points are
							// (395,32), (400,24) and (400,40).
							gc.setBackground(ColorCache.getColor("QUICKFIND_TEXT_BACKGROUND")); //$NON-NLS-1$
							gc.fillPolygon(pa);
							
							gc.setBackground(col);
							// Clearing SELECTED tells SWT not to draw its own selection highlight
							// over the custom one.
							event.detail &= ~SWT.SELECTED;
						} 
					}
				});
		// The two field-owned colors are released with the table, which is disposed along with the
		// shell.
		msgTable.addListener(SWT.Dispose, new Listener() {
	
			public void handleEvent(Event event) {
				lineColor.dispose();
				selected_not_fucos_fg.dispose();
			}
		});
		msgTable.setHeaderVisible(true);
		offlineMsgGearMenu.setMsgTable(msgTable);

		// The first column has no title and holds the status icon; its width is the local user's
		// status image width plus 10, so it fits one icon.
		String[] titles = { "", Messages.sender, Messages.sent, Messages.expires };   //$NON-NLS-1$
		int[] widths = { selfPerson.getStatusImage().getBounds().width + 10, 270, 120, 100 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(msgTable, SWT.LEFT);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
			// Only the sender column (index 1) gets a sorter and a click listener; the single
			// viewer sorter starts at SORT_BY_DATE, descending.
			if (i == 1) {
				final OfflineMsgSorter sorter = new OfflineMsgSorter();
				sorter.setSortByColumn(OfflineMsgSorter.SORT_BY_DATE);
				sorter.setSortDirection(SWT.DOWN);
				msgTable.setSortColumn(column);
				tableViewer.setSorter(sorter);

				// A click flips the direction and keeps the table's sort indicator and the sorter
				// in step; since no initial table direction is set, the table starts at SWT.NONE,
				// so the first click goes to UP.
				column.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event e) {
						Table table = tableViewer.getTable();
						OfflineMsgSorter sorter = (OfflineMsgSorter) tableViewer.getSorter();
						if (table.getSortDirection() == SWT.UP) {
							table.setSortDirection(SWT.DOWN);
							sorter.setSortDirection(SWT.DOWN);
						}
						else {
							table.setSortDirection(SWT.UP);
							sorter.setSortDirection(SWT.UP);
						}
						tableViewer.refresh();
					}
				});
			}
		}
		
		// Screen readers get the three titled column headers, joined by commas, as the table's
		// name.
		msgTable.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				String name = Messages.sender+","+Messages.sent+","+Messages.expires;   //$NON-NLS-1$
				e.result = name;
			}		
		});
		
		// getElements casts its input to ArrayList, so only an ArrayList works as viewer input;
		// any other type fails the cast.
		tableViewer.setContentProvider(new ArrayContentProvider() {

			public void dispose() {
			}

			public Object[] getElements(Object arg0) {
				return ((ArrayList<?>)arg0).toArray();
			}

			public void inputChanged(Viewer viewer, Object input, Object arg2) {
			}
		});
		// Copies the table's font data and sets only the first entry to bold; the new Font must be
		// disposed by this class.
		FontData fontData[] = tableViewer.getControl().getFont()
		.getFontData();
		fontData[0].setStyle(SWT.BOLD);
		boldFont = new Font(null, fontData);		
		tableViewer.setLabelProvider(new OfflineMsgTableLabelProvider(boldFont));
		// Clicks, keyboard moves and the programmatic first-row selection in refreshViewer all end
		// up in handleMsgSelected.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				handleMsgSelected(event);
			}
		});
		
		// Handles double-clicks for replying
		msgTable.addListener(SWT.MouseDoubleClick, new Listener() {
			public void handleEvent(Event event) {
				// Replies to the sender of the current selection; with nothing selected
				// selectedPerson is null and doReply ignores it.
				doReply(selectedPerson);
			}
		});
		
		//shortcut key support
		msgTable.addListener(SWT.KeyDown, keyListener);
		msgTable.addListener(SWT.Traverse, traverseListener);
		final LiveNameContextMenu liveNameContextMenu = LiveNameServiceUtil
				.getLiveNameService().createLiveNameContextMenu();
		liveNameSelectionProvider = LiveNameUtil.getSelectionProvider();
		// The "BizCard" menu context is shared with bizCard, and liveNameSelectionProvider decides
		// which person the menu acts on.
		liveNameContextMenu.registerContextMenu("BizCard", msgTable, liveNameSelectionProvider); //$NON-NLS-1$
		msgTable.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				liveNameContextMenu.dispose();
			}
		});
		
		
		// CollapseableArea sits under the table and holds the business card, the reply button and
		// the browser; the user resizes it with its grabby bar.
		browserCAComp = new CollapseableArea(fullComp, SWT.DOWN);
		
		
		// Keeps room for at least one table row: if the area leaves less than a one-row table plus
		// the grabby bar, it is shrunk to getBrowserCAHeight(false). For example, with client
		// height 500 and a minimum of 40, an area 470 high leaves 30, so it is reset.
		browserCAComp.addListener(SWT.Resize, new Listener() { 
			public void handleEvent(Event event) {
				Rectangle sashRect = fullComp.getShell().getClientArea();
				Rectangle taRect = browserCAComp.getBounds();
				int minTboHeight = getTableCompHeight(false) + GrabbyBar.SIZE;
				
				if (taRect.height > 0 && (sashRect.height - taRect.height) < minTboHeight)
				{
					FormData divData = (FormData)browserCAComp.getLayoutData();
					divData.height = getBrowserCAHeight(false);
					browserCAComp.setLayoutData(divData);
					browserCAComp.getParent().layout();
				}
			}}); 
		browserCAComp.getGrabbyBar().addListener(SWT.Traverse, traverseListener);
		// In a bidi UI the browser panel is mirrored right-to-left.
		browserComp = new Composite(browserCAComp, SwtUtils.isRunningBidiUI() ? SWT.RIGHT_TO_LEFT : SWT.NONE);
		boolean highContrast = Display.getDefault().getHighContrast();
		if(!highContrast){
			browserComp.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		}
		
		_comp_BizCard = new Composite(browserComp, SWT.NONE);
		if(!highContrast){
			Color backgroundColor = ColorCache.getColor("DARK_SEPARATOR_BACKGROUND");    //$NON-NLS-1$
			// ColorCache may return no color for this key, in which case the composite keeps its
			// default background.
			if(null != backgroundColor){
				_comp_BizCard.setBackground(backgroundColor);
			}
		}
		else{
			_comp_BizCard.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		}

		_comp_BizCard.setLayout(new FormLayout());
		
		bizCard = new MyBusinessCard(_comp_BizCard, SWT.NONE,this);
		
		bizCard.setLiveNameMenuPartContext("BizCard"); //$NON-NLS-1$
		// The card and the reply button stay disabled until handleMsgSelected finds a message with
		// a real sender.
		bizCard.setEnabled(false);
		replyBtn = new SendButton(browserComp, SWT.NONE, Messages.reply, new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doReply(selectedPerson);
			}
		});
		replyBtn.setEnabled(false);
		replyBtn.addListener(SWT.KeyDown, keyListener);
		replyBtn.addListener(SWT.Traverse, traverseListener);
		browser = new Browser(browserComp,Window.getDefaultOrientation());
		// This viewer handles link navigation in the message through changing(), so clicked links
		// open outside the viewer instead of replacing the message.
		browser.addLocationListener(this);
		//shortcut key support
		browser.getRealBrowser().addListener(SWT.KeyDown, keyListener);

		/* When the browser gains focus, send a notification */
		browser.getRealBrowser().addListener(SWT.FocusIn, new Listener() {
			public void handleEvent(Event event) {
				// Posts a custom accessibility notification on fullComp when the browser gains
				// focus, using fixed identifiers.
				CustomAccessibleEvent.notifyEvent(fullComp, -839909668, -34812433);
			}
		});

		// The context-menu copy action copies the browser selection to the clipboard through two
		// XSLT files from the logging plugin; any Throwable is swallowed, so a failed copy just
		// does nothing.
		BrowserListener contextMenuListener = new BrowserListener(){
			@SuppressWarnings("synthetic-access")
			public void handleEvent(org.w3c.dom.events.Event arg0){
				try{
					browser.setCreatorClassLoader(ImChatPlugin.class.getClassLoader());
					if (browser.suportsSelection()){
						SwtUtils.copySelectedToClipboard(browser, OSUtils.getFilePath(ChatLoggingPlugin.getDefault(), "xslt/DivToTableTransform.xsl"), OSUtils.getFilePath(ChatLoggingPlugin.getDefault(), "xslt/ChatXhtmlToTextTransform.xsl")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				catch (Throwable t){
					//ignore if we can't do it, can't do it
				}
			}
		};
		contextMenuListener.setExpression(new Expression(){

			@SuppressWarnings("synthetic-access")
			public EvaluationResult evaluate(IEvaluationContext lcontext)
					throws CoreException {
				// The copy item is enabled only while SwtUtils.canCopy reports something copyable
				// in the browser.
				return SwtUtils.canCopy(browser) ? EvaluationResult.TRUE : EvaluationResult.FALSE;
			}
			
		});
		
		browser.addBrowserListener("contextmenu", Messages.ImChatWindowHandler_37, null, contextMenuListener);  //$NON-NLS-1$

		fullComp.getAccessible().addAccessibleControlListener(new AccessibleControlAdapter() {
			public void getValue(AccessibleControlEvent e){
				// The accessible value of fullComp is the plain text of the selected message, or
				// empty when none is selected.
				if(msgData != null)
					e.result = OfflineMsgUtil.getPlainTextFromHtml(OfflineMsgUtil.getHtmlFromMsgData(msgData));
				else
					e.result = ""; //$NON-NLS-1$	
			}		
		});

		browser.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				// The browser's accessible name reads sender and sent time from msgData, so it
				// follows the table selection.
				if(msgData != null)
					e.result = Messages.sender+":"+msgData.getSender().getDisplayName()+","+Messages.sent+":"+msgData.getReceivedTime(); //$NON-NLS-1$ //$NON-NLS-2$ 
				else
					e.result = ""; //$NON-NLS-1$
			}
			public void getHelp(AccessibleEvent e) {
				e.result = ""; //$NON-NLS-1$
			}
		});
		
		// The gear menu gets the browser and the viewer only now, because both are created after
		// it.
		offlineMsgGearMenu.setBrowser(browser);
		offlineMsgGearMenu.setTableViewer(tableViewer);
		
		// resize runs last because it attaches layout data to every widget built above.
		shell.forceFocus();

		resize();
	}

	/**
	 * Builds every layout and FormData from scratch, top to bottom: a 50-pixel gear strip, two
	 * bars, then fullComp filling the rest with the table above the collapsible browser area.
	 */
	public void resize()
	{
		topComp.setLayout(new FormLayout());
		FormData fdTopComp = new FormData();
		fdTopComp.top = new FormAttachment(0,0);
		fdTopComp.left = new FormAttachment(0,0);
		fdTopComp.right = new FormAttachment(100,0);
		fdTopComp.height = 50;
		topComp.setLayoutData(fdTopComp);
		
		FormData fdGearMenu= new FormData();
		fdGearMenu.top = new FormAttachment(0,0);
		fdGearMenu.right = new FormAttachment(100, 0);		
		fdGearMenu.bottom = new FormAttachment(100, 0);	
		offlineMsgGearMenu.setLayoutData(fdGearMenu);
		
		FormData fdBlueBar= new FormData();
		fdBlueBar.height = 3;
		fdBlueBar.left = new FormAttachment(0, 0);
		fdBlueBar.top = new FormAttachment(topComp, 0);		
		fdBlueBar.right = new FormAttachment(100, 0);
		blueBar.setLayoutData(fdBlueBar);
		
		FormData fdSecondBlueBar= new FormData();
		fdSecondBlueBar.height = 1;
		fdSecondBlueBar.left = new FormAttachment(0, 0);
		fdSecondBlueBar.top = new FormAttachment(blueBar, 0);		
		fdSecondBlueBar.right = new FormAttachment(100, 0);
		secondBlueBar.setLayoutData(fdSecondBlueBar);
		
		fullComp.setLayout(new FormLayout());
		FormData fdfullComp = new FormData();
		fdfullComp.top = new FormAttachment(secondBlueBar, 0);
		fdfullComp.left = new FormAttachment(0,0);
		fdfullComp.right = new FormAttachment(100,0);
		fdfullComp.bottom = new FormAttachment(100,0);
		fullComp.setLayoutData(fdfullComp);

		FormData dataTbl = new FormData();
		dataTbl.top = new FormAttachment(0,0);
		dataTbl.left = new FormAttachment(0,0);
		dataTbl.right = new FormAttachment(100,0);
		// The table's bottom is tied to the top of the browser area, which is anchored to the
		// bottom with a fixed height, so the table gets whatever space is left.
		dataTbl.bottom = new FormAttachment(browserCAComp,0);
		tableViewer.getTable().setLayoutData(dataTbl);
		
		FormData dataBCAComp = new FormData();
		dataBCAComp.left = new FormAttachment(0,0);
		dataBCAComp.right = new FormAttachment(100,0);
		dataBCAComp.bottom = new FormAttachment(100,0);
		// Called with true, so the area is sized to leave about seven table rows, measured against
		// the shell's current client area.
		dataBCAComp.height = getBrowserCAHeight(true);
		browserCAComp.setLayoutData(dataBCAComp);

		browserComp.setLayout(new FormLayout());
		FormData fdComp_BizCard = new FormData();
		fdComp_BizCard.top = new FormAttachment(0,0);
		fdComp_BizCard.left = new FormAttachment(0,0);
		fdComp_BizCard.right = new FormAttachment(100,0);
		_comp_BizCard.setLayoutData(fdComp_BizCard);

		FormData fdReplay = new FormData();
		// The reply button sits right-aligned under the business-card strip, and the browser below
		// it fills the rest of the panel.
		fdReplay.top = new FormAttachment(_comp_BizCard, 0);
		fdReplay.right = new FormAttachment(100, 0);
		replyBtn.setLayoutData(fdReplay);

		FormData fdBiz = new FormData();
		fdBiz.left = new FormAttachment(0, 0);
		fdBiz.right = new FormAttachment(100, 0);
		// The -1 offset keeps a one-pixel line of _comp_BizCard's background visible under the
		// card.
		fdBiz.bottom = new FormAttachment(100, -1);
		bizCard.setLayoutData(fdBiz);

		FormData fdBrowser = new FormData();
		fdBrowser.top = new FormAttachment(replyBtn);
		fdBrowser.left = new FormAttachment(0, 0);
		fdBrowser.right = new FormAttachment(100, 0);
		fdBrowser.bottom = new FormAttachment(100, 0);
		browser.setLayoutData(fdBrowser);
	}
	
	
	/**
	 * Measures one row as the height of the text "I" in the table font, times 7 when
	 * assumeIsDefault is true, plus the header height; for example a text height of 15 and a
	 * header of 22 give 37, or 127 with true.
	 */
	private int getTableCompHeight(boolean assumeIsDefault)
	{
		TableViewer tvw = tableViewer;
		
		GC gc = new GC(tvw.getTable());
		gc.setFont(tvw.getTable().getFont());
		String sz = "I"; //$NON-NLS-1$
		int rowHeight = gc.textExtent(sz).y;
		// The GC is released right after measuring; it must be disposed because each call creates
		// a new one.
		gc.dispose();
		
		if (assumeIsDefault)
			rowHeight *= 7;
		
		return rowHeight + tvw.getTable().getHeaderHeight();
	}
	
	/**
	 * Gives the browser area the client height minus the table and the grabby bar, but never less
	 * than half the client. For example, with a client height of 480 and table plus bar at 132 it
	 * returns 348; with table plus bar at 300 the raw 180 is below 240, so it returns 240.
	 */
	private int getBrowserCAHeight(boolean assumeIsDefault)
	{
		int tableCompHeight = getTableCompHeight(assumeIsDefault);
		
		Rectangle sashRect = fullComp.getShell().getClientArea();
		int browserCAHeight = sashRect.height - (tableCompHeight + (GrabbyBar.SIZE));
		
		if (browserCAHeight < sashRect.height/2)
			browserCAHeight = sashRect.height/2;
		
		return browserCAHeight;
	}
	
	/**
	 * Turns a table selection into viewer state. One selected message fills msgData,
	 * selectedPerson, the card, the browser, the reply button and the live-name selection; an
	 * empty selection resets all of them.
	 */
	private void handleMsgSelected(SelectionChangedEvent event) {
		ISelection selection = event.getSelection();
		if (selection instanceof StructuredSelection) {
			StructuredSelection sselection = (StructuredSelection) selection;
			if (sselection.size() == 1) {
				msgData = (OfflineMsgData) sselection.getFirstElement();
				// The message is marked read before the refresh, so the redrawn row already shows
				// its read state.
				msgData.setRead();
				offlineMsgGearMenu.setMsgData(msgData);				
				tableViewer.refresh();

				selectedPerson = msgData.getSender();
				bizCard.setPerson(selectedPerson);
				// The card stays disabled for messages from the offline message service, which has
				// no real person behind it.
				bizCard.setEnabled(!msgData.isSenderOfflineMsgSvc());
				browser.setText(OfflineMsgUtil.getHtmlFromMsgData(msgData));
				// Reply needs a selected row, a sender other than the service, and a community
				// that still exists and is logged in.
				replyBtn.setEnabled(msgTable.getSelectionIndex() >= 0 && msgData!=null && !msgData.isSenderOfflineMsgSvc() && CommunityUtil.getCommunity(communityId) != null && CommunityUtil.getCommunity(communityId).isLoggedIn());
				if (this.selectedPerson!=null && msgData!=null && !msgData.isSenderOfflineMsgSvc())
				{		
					IStructuredSelection sSelection = LiveNameUtil.getStructuredSelection(new Person[] {selectedPerson},"BizCard"); //$NON-NLS-1$
					liveNameSelectionProvider.setSelection(sSelection);
				}
				else
				{
					liveNameSelectionProvider.setSelection(StructuredSelection.EMPTY);
				}
				
			}
			else if (sselection.isEmpty())
			{
				// An empty selection clears the state that doReply and the accessibility callbacks
				// read; the card gets a blank PersonImpl rather than null.
				msgData = null;
				selectedPerson = null;
				PersonInternal p = new PersonImpl("", false, null, null); //$NON-NLS-1$
				p.setDisplayName(""); //$NON-NLS-1$
				bizCard.setPerson(p);
				bizCard.setEnabled(false);
				browser.setText(""); //$NON-NLS-1$
				replyBtn.setEnabled(false);
				liveNameSelectionProvider.setSelection(StructuredSelection.EMPTY);
			}
		}
	}

	/**
	 * Reloads this community's messages, moves the sender listeners to the new senders, sets the
	 * table input and selects the first row.
	 */
	protected void refreshViewer() {
		if (logger.isLoggable(Level.FINER))
			logger.finer(NLS.bind(LogMessages.refresh_offline_message_viewer,CommunityUtil.getCommunity(communityId)));
		
		List<OfflineMsgData> messages = OfflineMsgUtil.getMessagesByCommunity(communityId);
		
		// the last refresh's senders are let go first: close() lets go of the current ones only
		if (persons != null)
			for(Person p : persons)
				p.removePropertyChangeListener(this);
		// A sender with several messages is added once per message.
		persons = new ArrayList<Person>();
		
		for(OfflineMsgData omData : messages)
			persons.add(omData.getSender());
		
		for(Person p : persons)
			p.addPropertyChangeListener(this);

		// The list must be an ArrayList because of the content provider's cast.
		tableViewer.setInput(messages);
		
		if (messages.size() > 0){
			// Row 0 is taken in sorted order, so with the default descending date sort the newest
			// message is selected; this fires handleMsgSelected and fills the lower panel.
			tableViewer.setSelection(new StructuredSelection(tableViewer.getElementAt(0)), true);  
					
		}		
		// Re-lays the panel so the card and button reflect the new sender.
		browserComp.layout (true);		
	}

	protected Shell getShell() {
		return shell;
	}

	/**
	 * Opening an already open shell brings it to the front, and a minimized window is restored, so
	 * calling this again on a shown viewer just raises it.
	 */
	public void doOpen() {
		
		if (logger.isLoggable(Level.FINE))
			logger.fine(NLS.bind(LogMessages.open_offline_message_viewer,CommunityUtil.getCommunity(communityId)));
		shell.layout();
		shell.open();
		
		if (shell.getMinimized())
		shell.setMinimized(false);
	}

	public void close() {
		// Persist location data 
		if (shell != null)
		{
			if (ImChatPlugin.getDefault() != null && ImChatPlugin.getDefault().getPreferenceStore() != null)
			{
			
				// The position is saved only when the shell is not maximized, so the next open
				// restores a normal-size position.
				if (shell.getLocation() != null && !shell.getMaximized())
				{
					ImChatPlugin.getDefault().getPreferenceStore().setValue("offlineView_xpos", shell.getLocation().x); //$NON-NLS-1$
					ImChatPlugin.getDefault().getPreferenceStore().setValue("offlineView_ypos", shell.getLocation().y); //$NON-NLS-1$
				}
				
				ImChatPlugin.getDefault().savePluginPreferences();
			}
		
			// Disposing triggers the Dispose listener, which does the actual cleanup in
			// onDisposeShell.
			shell.dispose();
		}
	}
	
	/**
	 * Does cleanup inside onDispose
	 */
	private void onDisposeShell() {
		if (shell != null)
		{
			if (boldFont != null && !boldFont.isDisposed())
				boldFont.dispose();
			
			Image[] imgs = shell.getImages();
			for (int i = 0; i < imgs.length; i++) 
			{
				if (imgs[i] != null && !imgs[i].isDisposed())
					imgs[i].dispose();
			}
		}
		
		if (selfPerson != null)
			selfPerson.removePropertyChangeListener(this);
		
		if (persons != null)
		{
			for (Person p : persons)
			{
				p.removePropertyChangeListener(this);
			}
		}
		
		OfflineMsgUtil.clearMessagesByCommunity(communityId);
		// After this, OfflineMsgUtil's viewer map no longer holds this community.
		OfflineMsgUtil.getViewers().remove(communityId);
		if (logger.isLoggable(Level.FINE))
			logger.fine(NLS.bind(LogMessages.close_offline_message_viewer,(CommunityUtil.getCommunity(communityId) == null) ? (Object) communityId : (Object) CommunityUtil.getCommunity(communityId)));

	}
	
	
	/**
	 * Property changes may arrive off the UI thread, so all widget work is posted with asyncExec
	 * and runs later on the display thread.
	 */
	public void propertyChange(final PropertyChangeEvent event) {
		Display.getDefault().asyncExec(new Runnable() {
			
			public void run() {
				Object source = event.getSource();
				if (source instanceof Person) {
					Person person = (Person) source;
					String changeName = event.getPropertyName();
					
					// A display-name change of any person, including the local user, refreshes the
					// table.
					if (changeName.compareTo("displayName")  == 0) //$NON-NLS-1$
						tableViewer.refresh();
					
					if (!PeopleUtil.isMe(person))
					{
						// For other people, changes to status, alerts or status image refresh the
						// table so the status column and labels stay current.
						if ( (changeName.compareTo("status") == 0) ||  //$NON-NLS-1$
								(changeName.compareTo("alerts") == 0) || //$NON-NLS-1$
								(changeName.compareTo("statusImgKey") == 0) ) { //$NON-NLS-1$
							if (tableViewer != null)
								tableViewer.refresh();
						}
					}
					else
					{
						// For the local user only status matters: it switches reply on or off,
						// using the same selection and service checks as handleMsgSelected.
						if (changeName.compareTo("status") == 0) { //$NON-NLS-1$
							int status = selfPerson.getStatus();							
							
							// 0 is offline, -2 is connecting
							if((replyBtn == null) || (replyBtn.isDisposed()))
								return;
							if((status != 0) && (status != -2)){
								replyBtn.setEnabled(msgTable.getSelectionIndex() >= 0 && msgData!=null && !msgData.isSenderOfflineMsgSvc());
							}
							else {
								replyBtn.setEnabled(false);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Opens a reply conversation with the text prefilled, choosing one of three outcomes: a live
	 * chat if p can accept chat now, an offline chat if offline chat with p is allowed, otherwise
	 * an open-failed event carrying the reason. All three are posted to MessageProcessor with the
	 * same connection and partner keys.
	 */
	private void createReplyConversation(Person p, String html)
	{
		if(PeopleUtil.canAcceptChat(p))
		{
			
			if (PerformanceMgr.trackPerformanceEvents()) {
				PerformanceMgr.trackPerformanceEvent("create.conversation", System.currentTimeMillis()); //$NON-NLS-1$
			}
			if (logger.isLoggable(Level.FINER))
				logger.finer(NLS.bind(LogMessages.reply_offline_msg_online_chat,p));
			MessageEvent event = new MessageEvent(MessageEventConstants.ImTextConnectionOpen);
			event.setSourceID(this.getClass().getName());
			event.setProperty("connectionUID", p.getCommunityId()); //$NON-NLS-1$
			event.setProperty("partnerUID", p.getId()); //$NON-NLS-1$
			event.setProperty("partnerID", p.getContactId()); //$NON-NLS-1$
			// Only the live-chat path asks for focus; the offline path marks the conversation with
			// offlineChat instead.
			event.setProperty("forceFocus", Boolean.TRUE); //$NON-NLS-1$
			event.setProperty("text", html);    //$NON-NLS-1$
			event.setProperty("switchItalicStyle", Boolean.TRUE); //$NON-NLS-1$
			MessageProcessor.getInstance().postMessageEvent(event);
		}
		else if (PeoplePlugin.getDefault().canOfflineChatWith(p))
		{
			if (logger.isLoggable(Level.FINER))
				logger.finer(NLS.bind(LogMessages.reply_offline_msg_offline_chat, p));
				
			MessageEvent event = new MessageEvent(MessageEventConstants.ImTextConnectionOpen);
			event.setSourceID(this.getClass().getName());
			event.setProperty("connectionUID", p.getCommunityId()); //$NON-NLS-1$
			event.setProperty("partnerUID", p.getId()); //$NON-NLS-1$
			event.setProperty("partnerID", p.getContactId()); //$NON-NLS-1$
			event.setProperty("offlineChat", Boolean.TRUE); //$NON-NLS-1$
			event.setProperty("text", html);  //$NON-NLS-1$
			event.setProperty("switchItalicStyle", Boolean.TRUE); //$NON-NLS-1$
			MessageProcessor.getInstance().postMessageEvent(event);
		}
		else
		{
			// With no way to chat, a failure event is still posted so the reason text reaches the
			// user.
			MessageEvent event = new MessageEvent(MessageEventConstants.ImTextConnectionOpenFailed);
			event.setSourceID(this.getClass().getName());
			event.setProperty("connectionUID", p.getCommunityId()); //$NON-NLS-1$
			event.setProperty("partnerUID", p.getId()); //$NON-NLS-1$
			event.setProperty("partnerID", p.getContactId()); //$NON-NLS-1$
			event.setProperty("message", PeopleUtil.getCannotAcceptChatMsg(p)); //$NON-NLS-1$
			MessageProcessor.getInstance().postMessageEvent(event);
		}

	}
	
	
	/**
	 * Replies to p unless p is null or the offline message service contact. The
	 * replyWithOfflineMessageContent preference decides between a plain new conversation and one
	 * prefilled with the selected message's plain text.
	 */
	protected void doReply(Person p) {
		if (p != null){
			if(!Messages.st_offline_msg_service.equals(p.getContactId())){
				boolean include = ImChatPlugin.getDefault().getPreferenceStore().getBoolean("replyWithOfflineMessageContent"); //$NON-NLS-1$
				if (logger.isLoggable(Level.FINER))
					logger.finer(NLS.bind(LogMessages.reply_offline_msg_with_content,Boolean.valueOf(include)));
				
				if (!include)
				{
					PeopleUtil.getPeopleService().createConversation(p);
				}
				else
				{
					// The prefill comes from msgData, the current selection, so the text always
					// belongs to the row that was selected when reply was triggered.
					String html = OfflineMsgUtil.getPlainTextFromHtml(OfflineMsgUtil.getHtmlFromMsgData(msgData));
					createReplyConversation((Person)p,html);
				}
			}				
		}			
	}

	/**
	 * Display-wide key filter, attached only while this shell is active, that opens the gear menu
	 * when the keyboard identifier and the input language both pass the check.
	 */
	private final Listener keydownFilter = new Listener() {
		@SuppressWarnings("synthetic-access")
		public void handleEvent(Event event) {
			String lang = OSUtils.getInputLanguage();
		    // Alt+S opens the gear menu, except on Polish keyboards/input
		    if((!ImChatPlugin.getKeyboardPrimaryIdentifier().equals("415")) && (!lang.equalsIgnoreCase("pl_PL")) && ((event.stateMask & SWT.ALT) != 0) && event.keyCode == 115) { //$NON-NLS-1$ //$NON-NLS-2$
		    	offlineMsgGearMenu.showMenu();
			}
		}
	};
	
	/**
	 * Shared by the shell, the table, the reply button and the browser. Escape closes the window;
	 * inside the browser doit is cleared first so the browser does not also handle the key.
	 */
	private final Listener keyListener = new Listener () {
		public void handleEvent (Event e) {
      if (e.keyCode == SWT.ESC) {
				if (e.widget == browser.getRealBrowser()){
					e.doit = false;
				}
				OfflineMsgViewer.this.close();
			}

	    // On macOS, Command plus keyCode 119 closes the window the same way.
	    if (OSUtils.isMac()) {
		    if ((e.stateMask == SWT.COMMAND) && (e.keyCode == 119)) {		//OS X mode
					if (e.widget == browser.getRealBrowser()){
						e.doit = false;
					}
					OfflineMsgViewer.this.close();
				}
	    }

			// Enter in the table replies to the selected sender, matching double-click.
			if (e.widget == msgTable){
				if (e.keyCode == SWT.CR){
					doReply(selectedPerson);
				}
			}			
		}
	};

  /**
   * Nothing to do once a navigation has happened; all handling is done in changing.
   */
  public void changed(LocationEvent event) {
  }//end changed()...

  /**
   * Filters every navigation in the message browser. Executable files get a confirmation dialog,
   * empty and internal locations load normally, and every other link opens outside the viewer
   * while the message stays in view.
   */
  public void changing(LocationEvent event) {
	  //Only display message dialog if executable file exist on windows platform
	  if((OSUtils.isWin32()) && (ImChatWindowUtil.isFileExcutableOnWin32(event.location))){
          event.doit = false;
          ExecutableFileDialog dialog = new ExecutableFileDialog(Display.getCurrent().getActiveShell(), event.location.trim());
          int result = dialog.open();
          // Dialog result 10 launches the file externally and 0 lets the browser navigate; any
          // other result leaves the navigation cancelled.
          if(10==result){
							ExplorerWindow.launchBrowser(event.location, event.location);
          }else if(result==0){
        	  event.doit = true;
          }
          dialog.close();
          return;
	  } 
	  
	  if((OSUtils.isMac() || OSUtils.isLinux()) && (ImChatWindowUtil.isFileExcutableOnMacAndLinux(event.location))){
          event.doit = false;
          ExecutableFileDialog dialog = new ExecutableFileDialog(Display.getCurrent().getActiveShell(), event.location.trim());
          int result = dialog.open();
          // On macOS and Linux, result 10 launches the file externally, while 0 offers to save a
          // copy instead of navigating.
          if(10==result){
	      		ExplorerWindow.launchBrowser(event.location, event.location);
          }else if(result==0){                     
          String location = event.location;
          // The save dialog gets its own new Shell; a null result means the user cancelled and
          // nothing is written.
          FileDialog dialog2 = new FileDialog(new Shell(Display.getCurrent()), SWT.SAVE); 
          dialog2.setText(com.ibm.collaboration.realtime.ui.strings.Messages.executable_file_save);
          		String fsMacLinux=location.trim();
		  		dialog2.setFileName(fsMacLinux);
          	String result2 = dialog2.open();
          if(result2 != null){
          	try{
        			  fsMacLinux=result2;
        			  FileOutputStream fos = new FileOutputStream(fsMacLinux);              		  		
        		  		fsMacLinux = location.trim().substring(7);
        		  		FileInputStream fis = new FileInputStream(fsMacLinux);
              		  		// Copies in 1000-byte chunks until read returns -1 at end of file.
              		  		byte[] buffer = new byte[1000];
        		  		int len;
        		  		while((len=fis.read(buffer)) > -1)
        		  		fos.write(buffer, 0, len);
              		  		fis.close();
        		  		fos.close();
              		  	}catch (FileNotFoundException ex) {
              		  	  ex.printStackTrace();
                		  } catch (IOException ex){
                		    ex.printStackTrace();                		   
            }
        }

            dialog.close();
        }
          return;
          }
		/* Ignore empty and internal locations */
		if (event.location == null || event.location.trim().length() <= 0 || event.location.equals("file:///") ||  //$NON-NLS-1$
				event.location.equals("about:blank") || event.location.startsWith("javascript:") || //$NON-NLS-1$ //$NON-NLS-2$
				event.location.indexOf( "applewebdata://")==0) //$NON-NLS-1$
			return;
		if (event.location.equals("file:///#")) { //$NON-NLS-1$
			event.doit = false;
			return;
		}
				
		String location = event.location;
		/* On Windows, the file trav path is coming in with file:// so we need to replace it with file:/// */
		if (OSUtils.isWin32() && event.location.startsWith("file://")) { //$NON-NLS-1$
			location = "file:///" + event.location.substring("file://".length()); //$NON-NLS-1$ //$NON-NLS-2$
			try {
				location = URLDecoder.decode(location, "UTF-8"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
			}
		}
		/* launch file*/
		ExplorerWindow.launchBrowser(location, location);
		// Navigation is always cancelled after an external launch, so the browser keeps showing
		// the message.
		event.doit = false;
  }//end changing()...

  /**
   * Custom tab order: shell, gear menu, table, grabby bar, card, reply, browser, then back to the
   * gear menu, skipping disabled widgets. Each handled case moves focus itself and sets
   * TRAVERSE_NONE with doit true, so SWT consumes the key without moving focus again; unhandled
   * cases, such as Tab forward from the table, use SWT's default order.
   */
  private final Listener traverseListener = new Listener(){

	public void handleEvent(Event event) {
		if(event.widget == replyBtn){
			if(event.detail == SWT.TRAVERSE_TAB_NEXT){
				// Focus moves to the browser, and the screen reader's focus is reset to it as
				// well.
				browser.setFocus();
				
				// Reset the screen reader focus on the browser
				browser.getAccessible().setFocus(ACC.CHILDID_SELF);
				
				event.detail=SWT.TRAVERSE_NONE;
				event.doit=true;
			}
			else if(event.detail == SWT.TRAVERSE_TAB_PREVIOUS){
				// Going backward from reply skips the card when it is disabled, as it is for
				// service messages.
				if(bizCard.isEnabled()){
					bizCard.setShifTabFocus();
				}
				else
					browserCAComp.getGrabbyBar().setFocus();
				
				
				event.detail=SWT.TRAVERSE_NONE;
				event.doit=true;
			}

		}
		else if(event.widget == browser.getRealBrowser()){
			if(event.detail == SWT.TRAVERSE_TAB_NEXT){
				offlineMsgGearMenu.setFocus();
				event.detail=SWT.TRAVERSE_NONE;
				event.doit = true;
			}
			else if(event.detail == SWT.TRAVERSE_TAB_PREVIOUS){
				// Going backward from the browser falls through reply, then the card, then the
				// grabby bar, taking the first one that is enabled.
				if(replyBtn.isEnabled())
					replyBtn.setFocus();
				else if(bizCard.isEnabled())
					bizCard.setShifTabFocus();
				else
					browserCAComp.getGrabbyBar().setFocus();

				event.detail=SWT.TRAVERSE_NONE;
				event.doit=true;
			}
		}else if(event.widget == fullComp){
			if(event.detail == SWT.TRAVERSE_TAB_NEXT){
				msgTable.setFocus();
				event.detail=SWT.TRAVERSE_NONE;
				event.doit = true;
			}
			else if(event.detail == SWT.TRAVERSE_TAB_PREVIOUS){
				offlineMsgGearMenu.setFocus();
				event.detail=SWT.TRAVERSE_NONE;
				event.doit = true;
			}
		}else if(event.widget == shell){
			if(event.detail == SWT.TRAVERSE_TAB_NEXT){
				offlineMsgGearMenu.setFocus();
				event.detail=SWT.TRAVERSE_NONE;
				event.doit = true;
			}
			else if(event.detail == SWT.TRAVERSE_TAB_PREVIOUS){
				browser.setFocus();
				
				// Reset the screen reader focus on the browser
				browser.getAccessible().setFocus(ACC.CHILDID_SELF);
				
				event.detail=SWT.TRAVERSE_NONE;
				event.doit = true;
			}
		}else if(event.widget == offlineMsgGearMenu){
			if(event.detail == SWT.TRAVERSE_TAB_NEXT){
				msgTable.setFocus();
				event.detail=SWT.TRAVERSE_NONE;
				event.doit = true;
			}
			else if(event.detail == SWT.TRAVERSE_TAB_PREVIOUS){
				browser.setFocus();
				
				// Reset the screen reader focus on the browser
				browser.getAccessible().setFocus(ACC.CHILDID_SELF);
				
				event.detail=SWT.TRAVERSE_NONE;
				event.doit = true;
			}
		}else if(event.widget == msgTable){
			if(event.detail == SWT.TRAVERSE_TAB_PREVIOUS){
				offlineMsgGearMenu.setFocus();
				event.detail=SWT.TRAVERSE_NONE;
				event.doit = true;
			}
		}else if(event.widget == browserCAComp.getGrabbyBar()){
			if(event.detail == SWT.TRAVERSE_TAB_NEXT){
				// Going forward from the grabby bar takes the first enabled of the card and reply,
				// and falls back to the browser with the screen reader focus reset.
				if(bizCard.isEnabled())
					bizCard.setFocus();
				else if(replyBtn.isEnabled())
					replyBtn.setFocus();
				else{
					browser.setFocus();
					
					// Reset the screen reader focus on the browser
					browser.getAccessible().setFocus(ACC.CHILDID_SELF);
				}
				event.detail=SWT.TRAVERSE_NONE;
				event.doit = true;
			}
			
		}

	}
	  
  };
  
}
