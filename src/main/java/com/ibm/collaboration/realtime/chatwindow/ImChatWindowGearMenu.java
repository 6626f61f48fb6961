/*
 * Builds the gear-icon button of a chat window and the pop-up settings menu that opens from it.
 * createGearMenu makes a GearMenuComposite holding a gear label and a drop-arrow label; when a
 * handler was supplied it takes the handler's menu manager, lays out fixed groups through
 * fillMenuBar, adds menus and actions declared in the chat window's registered action sets, and
 * creates the SWT menu on the composite. Mouse presses on either label, Enter or space while the
 * composite has focus, and showMenu all place that menu just below the gear and make it visible.
 * findUsingPath and appendToGroup later resolve slash-separated paths of up to three segments
 * against the same menu manager, so createGearMenu or createMenus must run before them.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.application.RTCMainPlugin;
import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegate;
import com.ibm.collaboration.realtime.chat.actions.ChatActionWindowDelegateInit;
import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.util.OSUtils;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.registry.IActionSetDescriptor;

/*
 * Gear icon menu
 */
public class ImChatWindowGearMenu {

	/**
	 * Read once, when the class loads, from the chat plugin's "showGearMenu" preference; it gates
	 * only showMenu(), not the mouse or keyboard paths that open the menu.
	 */
	private static final boolean showMenu = ImChatPlugin.getDefault().getPrefAsBoolean("showGearMenu"); //$NON-NLS-1$
	
	/**
	 * Composite holding both labels; createGearMenu rebuilds it only when it is null or disposed.
	 */
	private GearMenuComposite gear;
	/**
	 * Menu manager taken from the handler; createMenus fills it and every path lookup in
	 * findUsingPath and appendToGroup runs against it.
	 */
	private MenuManager menuManager;
	
	private ImChatWindowHandler handler = null;
	/**
	 * SWT menu created from menuManager over the gear composite, or supplied through setMenu; all
	 * opening paths use it.
	 */
	private Menu menu;
	
	/**
	 * With a handler, createGearMenu also builds and fills the menu.
	 */
	ImChatWindowGearMenu(ImChatWindowHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Without a handler, createGearMenu builds only the widget, so the menu has to be given
	 * through setMenu.
	 */
	ImChatWindowGearMenu() {
		
	}
	
	public void setMenu(Menu menu) {
		this.menu = menu;
	}
	
	public Menu getMenu() {
		return menu;
	}
	
	public Composite getGear() {
		return gear;
	}
	
	/**
	 * Action set descriptors for the chat window, looked up on the first createMenus call and
	 * reused afterwards.
	 */
	private IActionSetDescriptor[] actionSetDescs = null;
	
	
	/**
	 * Gear image; its height also sets the vertical band in which a mouse press opens the menu.
	 */
	Image img = ImageCache.getImage(
            "com.ibm.collaboration.realtime.imhub", //$NON-NLS-1$
			ImageCache.getPathOfImage(ImageCache.GEAR_BUTTON_IMG));
	
	/**
	 * Drop-down arrow image shown to the right of the gear.
	 */
	Image img1 = ImageCache.getImage(
            "com.ibm.collaboration.realtime.imhub", //$NON-NLS-1$
			"images/ST_dropdown_top.png"); //$NON-NLS-1$
	
	/**
	 * Returns the existing composite unchanged while it is alive, so repeated calls do not add
	 * more listeners or menus; accessible decides whether keyboard and screen-reader support is
	 * wired in.
	 */
	public Composite createGearMenu(Composite parent, boolean accessible) {		
		if((gear == null) || gear.isDisposed()) {
			gear = new GearMenuComposite(parent, SWT.NONE, accessible);
			if(handler != null) {
				menuManager = handler.getMenuManager();
				menu = createMenus(handler);
			}
			
			
			gear.getLabel().addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					// Only presses inside a band around the image count: with a label 30 px high
					// and a 16 px image, offset = (30-16)/2-2 = 5 and top = 5+16+4 = 25, so 5 < y
					// < 25 opens the menu.
					int offset = (gear.getLabel().getBounds().height - img.getBounds().height)/2-2;
					
					int top = offset+img.getBounds().height + 4;
					// Left button only, and not while the menu is already showing.
					if (e.button == 1 && !menu.isVisible() && e.y > offset && e.y < top) {
						Point pt = gear.getParent().toDisplay(gear.getLocation());
						// The menu is placed 33 px left of the gear's screen position and 8 px
						// above the bottom of the gear label.
						menu.setLocation(pt.x - 33, pt.y + gear.getLabel().getBounds().height - 8);
						menu.setVisible(true);
					}
				}	
				@Override
				public void mouseUp(MouseEvent e) {
				}
				});
			
			gear.getDropLabel().addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent e) {
					// The band is measured from the gear label and gear image, not from this
					// label, so both labels respond to the same vertical range.
					int offset = (gear.getLabel().getBounds().height - img.getBounds().height)/2-2;
					int top = offset+img.getBounds().height + 4;
					if (e.button == 1 && !menu.isVisible() && e.y > offset && e.y < top) {
						Point pt = gear.getParent().toDisplay(gear.getLocation());
						menu.setLocation(pt.x - 33, pt.y + gear.getLabel().getBounds().height - 8);
						menu.setVisible(true);
					}
				}	
				@Override
				public void mouseUp(MouseEvent e) {
				}
				});
		}		
		return gear;
	}
	
	
	
	/**
	 * Groups are added in display order; the submenus and actions added later are placed by these
	 * names, so each marker has to exist before anything targets it.
	 */
	public void fillMenuBar(IMenuManager menuBar) {
		menuBar.add(new GroupMarker("chw_availability")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_history")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_chatroominfo")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_contact")); //$NON-NLS-1$
		
		// A Separator is also a named group, but it draws a divider line before its items.
		menuBar.add(new Separator("chw_addfile")); //$NON-NLS-1$
		menuBar.add(new Separator("transcript")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_transcript_save")); //$NON-NLS-1$
			
		// The transcript "send" group exists only on Windows, so contributions aimed at it
		// elsewhere find no group.
		if(OSUtils.isWin32()) {
			menuBar.add(new GroupMarker("chw_transcript_send")); //$NON-NLS-1$
		}
		
		menuBar.add(new GroupMarker("chw_transcript_prevent")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_transcript")); //$NON-NLS-1$
		
		menuBar.add(new Separator("print")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_print")); //$NON-NLS-1$
		
		menuBar.add(new Separator("spelling")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_spelling_auto")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_spelling")); //$NON-NLS-1$
		
		menuBar.add(new GroupMarker("chw_edit")); //$NON-NLS-1$
		menuBar.add(new Separator("edit_view")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_view")); //$NON-NLS-1$
		
		menuBar.add(new GroupMarker("chw_tools")); //$NON-NLS-1$
		menuBar.add(new Separator("view_help")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_help")); //$NON-NLS-1$
		menuBar.add(new Separator("preferences")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_preferences")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_addtitions")); //$NON-NLS-1$
		menuBar.add(new Separator("close")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_close")); //$NON-NLS-1$
		menuBar.add(new GroupMarker("chw_close_all")); //$NON-NLS-1$
		
		// Edit submenu with its own named groups, such as "additions", which action-set paths like
		// "edit/additions" can reach through its id "edit".
		MenuManager editMenu = new MenuManager(Messages.menu_edit, "edit"); //$NON-NLS-1$
		editMenu.add(new GroupMarker("editStart")); //$NON-NLS-1$
		editMenu.add(new GroupMarker("select")); //$NON-NLS-1$
		editMenu.add(new Separator("copy")); //$NON-NLS-1$
		editMenu.add(new Separator("additions")); //$NON-NLS-1$
		editMenu.add(new Separator("editEnd")); //$NON-NLS-1$
		

		MenuManager viewMenu = new MenuManager(Messages.menu_view, "view"); //$NON-NLS-1$
		viewMenu.add(new GroupMarker("viewStart")); //$NON-NLS-1$
		viewMenu.add(new Separator("additions")); //$NON-NLS-1$
		
		viewMenu.add(new Separator("viewEnd")); //$NON-NLS-1$
		// Submenus are appended into their markers, so they appear where those markers sit in the
		// order above.
		menuBar.appendToGroup("chw_edit", editMenu); //$NON-NLS-1$
		menuBar.appendToGroup("chw_view", viewMenu); //$NON-NLS-1$
		
		MenuManager toolsMenu = new MenuManager(Messages.menu_tools, "tools"); //$NON-NLS-1$
		toolsMenu.add(new GroupMarker("additions")); //$NON-NLS-1$
		menuBar.appendToGroup("chw_tools", toolsMenu); //$NON-NLS-1$

		MenuManager helpMenu = new MenuManager(Messages.menu_help, "help"); //$NON-NLS-1$
		helpMenu.add(new GroupMarker("helpStart")); //$NON-NLS-1$
		helpMenu.add(new GroupMarker("additions")); //$NON-NLS-1$
		helpMenu.add(new GroupMarker("helpEnd")); //$NON-NLS-1$
		
		// Help Topics opens the workbench help system and reports itself as always enabled.
		helpMenu.appendToGroup("additions", //$NON-NLS-1$
				new Action(Messages.menu_help_topics) {
					public void run() {
						PlatformUI.getWorkbench().getHelpSystem().displayHelp();
					}
					@Override
					public boolean isEnabled() {
						return true;
					}
				});
		
		menuBar.appendToGroup("chw_help", helpMenu); //$NON-NLS-1$
		
		// About goes into the same chw_help group after the help submenu and calls the main
		// plugin's about display.
		menuBar.appendToGroup("chw_help", new Action(Messages.menu_help_about) { //$NON-NLS-1$
			public void run() {
				RTCMainPlugin.getDefault().displayAbout();
			}
			@Override
			public boolean isEnabled() {
				return true;
			}
		});
	}
	
	/**
	 * Fills the fixed groups, then walks each action set: "menu" elements become submenus with
	 * their groupMarker and separator children, placed by a "menu/group" path; "action" elements
	 * become actions placed by a menubarPath of one, two or three segments. Each contribution that
	 * fails is skipped silently, and the SWT menu is built over the gear at the end.
	 */
	public Menu createMenus(final ImChatWindowHandler handler) {
		if (menuManager == null)
			menuManager = handler.getMenuManager(); 
		fillMenuBar(menuManager);
		// Registry lookup happens once per instance, keyed by the chat window's action-set target
		// id.
		if(this.actionSetDescs == null)
			actionSetDescs = WorkbenchAdapter.getInstance().getActionSetRegistry().getActionSetsFor("com.ibm.collaboration.realtime.chatwindow"); 
		for (IActionSetDescriptor as : actionSetDescs) {
			IConfigurationElement[] items = as.getConfigurationElement().getChildren();
			// Descriptors with no id contribute nothing.
			if (as.getId() != null) {
				for (IConfigurationElement item : items) {
					if("menu".equals(item.getName())) { //$NON-NLS-1$
						String text = item.getAttribute("label"); //$NON-NLS-1$
						String id = item.getAttribute("id"); //$NON-NLS-1$
						
						// The element's id becomes the submenu id, so later paths can find it with
						// findMenuUsingPath.
						MenuManager menu = new MenuManager(text,id);
						String path = item.getAttribute("path");  //$NON-NLS-1$
						
						IConfigurationElement[] children = item.getChildren();
						if(children != null) {
							
							for(int k=0; k < children.length; k++) {
								if("groupMarker".equals(children[k].getName())) { //$NON-NLS-1$
									menu.add(new GroupMarker(children[k].getAttribute("name"))); //$NON-NLS-1$
								}else if("separator".equals(children[k].getName())) { //$NON-NLS-1$
									menu.add(new Separator(children[k].getAttribute("name"))); //$NON-NLS-1$
								}
							}
							
							// Only paths with a slash are placed: for "tools/additions" the
							// submenu is prepended into group "additions" of the menu with id
							// "tools"; a null or slash-free path leaves the submenu unattached.
							if(path != null) {
								int idx = path.indexOf('/');
								if(idx > -1) {
									String first = path.substring(0, idx);
									String second = path.substring(idx+1);
									IMenuManager subMenu = menuManager.findMenuUsingPath(first);
									if(subMenu != null) {
										try {
											// prependToGroup throws when the named group does not
											// exist; the exception is dropped so one bad path does
											// not stop the loop.
											subMenu.prependToGroup(second, menu);
										}catch(Exception e) {}
									}
								}
							}
							
							
						}
					}else if("action".equals(item.getName())) { //$NON-NLS-1$
						// Three path forms are handled: "chw_tools" names a group in the top
						// manager, "edit/additions" a group in submenu "edit", and "a/b/g" group g
						// inside submenu b of submenu a.
						String path = item.getAttribute("menubarPath");  //$NON-NLS-1$
						final String aid = item.getAttribute("id"); //$NON-NLS-1$
						
						if (path != null) {
							int idx = path.indexOf('/');
							if (idx > -1) {
								String first = path.substring(0, idx);
								String second = path.substring(idx + 1);
								IMenuManager subMenu = menuManager.findMenuUsingPath(first);
								if (subMenu != null) {
									// Checks for a third segment, as in "tools/sub/grp", where
									// "sub" is a nested menu and "grp" the group.
									idx = second.indexOf('/');
									if (idx != -1) {
										String menu = second.substring(0, idx);
										String action = second.substring(idx + 1);
										subMenu = subMenu.findMenuUsingPath(menu);
										if (subMenu != null) {
											try {
												Object attr = item.getAttribute("class");
												// Items without a class attribute are skipped and
												// the loop moves on to the next element.
												if(attr == null) continue;
												
												// Creating the delegate instance can fail; that and
												// any cast failure below land in the catch and the
												// item is dropped.
												final Object classAction = item.createExecutableExtension("class");
												String astyle = item.getAttribute("style");
												int actionStyle = getStyle(astyle);
												if(actionStyle == Action.AS_DROP_DOWN_MENU) {
													// The pulldown style requires the delegate to
													// implement IWorkbenchWindowPulldownDelegate2; the
													// id from the element is exposed through getId.
													ImChatWindowMenuManager.DropDownAction dmAction = new ImChatWindowMenuManager.DropDownAction(item.getAttribute("label"),(IWorkbenchWindowPulldownDelegate2)classAction) { //$NON-NLS-1$
														@Override
														public String getId() {
															return aid;
														}
													};
													
													boolean checked = false;
													// A delegate implementing
													// ChatActionWindowDelegateInit reports the initial
													// checked state; any other delegate takes it from
													// state="true" in the element.
													if (classAction instanceof ChatActionWindowDelegateInit)
														checked = ((ChatActionWindowDelegateInit) classAction).init(dmAction, handler);
													else
														checked = "true".equals(item.getAttribute("state"));
													
													if (classAction instanceof IWorkbenchWindowPulldownDelegate2)
														((IWorkbenchWindowPulldownDelegate2)classAction).init(null);
													if (actionStyle == Action.AS_CHECK_BOX) {
														dmAction.setChecked(checked);
													}
													
													
													// Prepending puts each item right after the group
													// marker, so later elements of one group show above
													// earlier ones.
													subMenu.prependToGroup(action,dmAction);
													
												}else {														
													// run() passes the action and this window's handler
													// to a ChatActionWindowDelegate, or just the action
													// to an IWorkbenchWindowActionDelegate; other
													// delegate types do nothing.
													ChatWindowAction act = new ChatWindowAction(item.getAttribute("label"),actionStyle) { //$NON-NLS-1$
														@Override
														public void run() {
															if(classAction instanceof ChatActionWindowDelegate) {													
																((ChatActionWindowDelegate)classAction).run(this,getChatWindowHandler());
															}else if( classAction instanceof IWorkbenchWindowActionDelegate) {
																IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate)classAction;
																delegate.run(this);
															}
														
														}
														
														@Override
														public String getId() {
															return aid;
														}
													};
													
													// Ties the action to this window's handler so
													// getChatWindowHandler in run() returns it.
													act.setChatWindowHandler(handler);
                                                    

													boolean checked = false;
													if (classAction instanceof ChatActionWindowDelegateInit)
														checked = ((ChatActionWindowDelegateInit) classAction).init(act, handler);
													else
														checked = "true".equals(item.getAttribute("state"));
													// Only the toggle style maps to AS_CHECK_BOX, so
													// only toggles carry a checked state.
													if (actionStyle == Action.AS_CHECK_BOX) {
														act.setChecked(checked);
													}	
													
													subMenu.prependToGroup(action, act);
												} 
													
											}catch(Exception e) { }
										}
									} else {
										// Two-segment path: the item goes into group "second" of
										// submenu "first", using the same construction as the
										// three-segment case.
										try {
											Object attr = item.getAttribute("class");
											if(attr == null) continue;
											
											final Object classAction = item.createExecutableExtension("class");
											String styleString = item.getAttribute("style");
											
											int actionStyle = getStyle(styleString);
											if(actionStyle == Action.AS_DROP_DOWN_MENU) {
												ImChatWindowMenuManager.DropDownAction dmAction = new ImChatWindowMenuManager.DropDownAction(item.getAttribute("label"),(IWorkbenchWindowPulldownDelegate2)classAction) { //$NON-NLS-1$
													@Override
													public String getId() {
														return aid;
													}
												};
												
												boolean checked = false;
												if (classAction instanceof ChatActionWindowDelegateInit)
													checked = ((ChatActionWindowDelegateInit) classAction).init(dmAction, handler);
												else
													checked = "true".equals(item.getAttribute("state"));
												
												if (classAction instanceof IWorkbenchWindowPulldownDelegate2)
													((IWorkbenchWindowPulldownDelegate2)classAction).init(null);
												if (actionStyle == Action.AS_CHECK_BOX) {
													dmAction.setChecked(checked);
												}
												
												subMenu.prependToGroup(second,dmAction);
												
											}else {														
												ChatWindowAction act = new ChatWindowAction(item.getAttribute("label"),actionStyle) { //$NON-NLS-1$
													@Override
													public void run() {
														if(classAction instanceof ChatActionWindowDelegate) {													
															((ChatActionWindowDelegate)classAction).run(this,getChatWindowHandler());
														}else if( classAction instanceof IWorkbenchWindowActionDelegate) {
															IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate)classAction;
															delegate.run(this);
														}
													}
													
													@Override
													public String getId() {
														return aid;
													}
												};
												
												act.setChatWindowHandler(handler);
                                                
                                                

                                                boolean checked = false;
												if (classAction instanceof ChatActionWindowDelegateInit)
													checked = ((ChatActionWindowDelegateInit) classAction).init(act, handler);
												else
													checked = "true".equals(item.getAttribute("state"));
												if (actionStyle == Action.AS_CHECK_BOX) {
													act.setChecked(checked);
												}	

												
												subMenu.prependToGroup(second, act);
											}
										}catch (Exception e) { }
									}
								}
							} else {
								// not a sub menu item
								try {
									// The whole menubarPath is used as a group name in the top
									// manager, for example "chw_tools".
									Object attr = item.getAttribute("class");
									if(attr == null) continue;
									
									final Object classAction = item.createExecutableExtension("class");
									String styleString = item.getAttribute("style");
									
									int actionStyle = getStyle(styleString);
									if(actionStyle == Action.AS_DROP_DOWN_MENU) {
										ImChatWindowMenuManager.DropDownAction dmAction = new ImChatWindowMenuManager.DropDownAction(item.getAttribute("label"),(IWorkbenchWindowPulldownDelegate2)classAction) { //$NON-NLS-1$
											@Override
											public String getId() {
												return aid;
											}
										};
										
										boolean checked = false;
										if (classAction instanceof ChatActionWindowDelegateInit)
											checked = ((ChatActionWindowDelegateInit) classAction).init(dmAction, handler);
										else
											checked = "true".equals(item.getAttribute("state"));
										
										if (classAction instanceof IWorkbenchWindowPulldownDelegate2)
											((IWorkbenchWindowPulldownDelegate2)classAction).init(null);
										if (actionStyle == Action.AS_CHECK_BOX) {
											dmAction.setChecked(checked);
										}
										
										// Placed directly into the top-level group named by path.
										menuManager.prependToGroup(path,dmAction);
										
									}else {														
										ChatWindowAction act = new ChatWindowAction(item.getAttribute("label"),actionStyle) { //$NON-NLS-1$
											@Override
											public void run() {
												if(classAction instanceof ChatActionWindowDelegate) {													
													((ChatActionWindowDelegate)classAction).run(this,getChatWindowHandler());
												}else if( classAction instanceof IWorkbenchWindowActionDelegate) {
													IWorkbenchWindowActionDelegate delegate = (IWorkbenchWindowActionDelegate)classAction;
													delegate.run(this);
												}
											}
											
											@Override
											public String getId() {
												return aid;
											}
										};
										
										act.setChatWindowHandler(handler);
										
										boolean checked = false;
										if (classAction instanceof ChatActionWindowDelegateInit)
											checked = ((ChatActionWindowDelegateInit) classAction).init(act, handler);
										else
											checked = "true".equals(item.getAttribute("state"));
										if (actionStyle == Action.AS_CHECK_BOX) {
											act.setChecked(checked);
										}	
										
										menuManager.prependToGroup(path, act);
									}
								}catch (Exception e) { }								
							}
						}
					}
				}
			}
		}
		
		// The SWT menu is parented on the gear composite, which createGearMenu assigns before
		// calling here.
		return menuManager.createContextMenu(gear);
	}
	
	/**
	 * Maps the action-set style attribute to a JFace style: "toggle" gives AS_CHECK_BOX, "radio"
	 * AS_RADIO_BUTTON, "pulldown" AS_DROP_DOWN_MENU, and null, empty, "push" or any unknown value
	 * gives AS_PUSH_BUTTON.
	 */
	private static int getStyle(String tag) {
		if(tag == null || "".equals(tag)) { //$NON-NLS-1$
			return Action.AS_PUSH_BUTTON;
		}else if("push".equals(tag)) { //$NON-NLS-1$
			return Action.AS_PUSH_BUTTON;
		}else if("radio".equals(tag)) { //$NON-NLS-1$
			return Action.AS_RADIO_BUTTON;
		}else if("toggle".equals(tag)) { //$NON-NLS-1$
			return Action.AS_CHECK_BOX;
		}else if("pulldown".equals(tag)) { //$NON-NLS-1$
			return Action.AS_DROP_DOWN_MENU;
		}
		
		return Action.AS_PUSH_BUTTON;
		
	}
	public IMenuManager getMenuManager() {
		return menuManager;
	}
	
	/**
	 * Valid only after createGearMenu has created the composite.
	 */
	public CLabel getLabel() {
		return gear.getLabel();
	}
	
	/*
	 * Custom Composite to display the Gear Menu Icon
	 */
	class GearMenuComposite extends Composite {
		/**
		 * Drives the focus rectangles drawn by the label paint listeners; focus events set it and
		 * Esc clears it.
		 */
		boolean isFocused = false;
		/**
		 * Gradient colours shared with the labels and the composite background.
		 */
		private Color clrGradTo = null;
		private Color clrGradFrom = null;

		private CLabel label = null;
		
		private CLabel label_drop = null;
		
		GearMenuComposite(Composite parent, int style, boolean accessible) {
			super(parent, style);
			
			setLayout(new FormLayout());
			boolean highContrast = Display.getDefault().getHighContrast();			
			
			// Gear label on the left and drop-arrow label on the right, both created with
			// SWT.TRANSPARENT and SWT.NO_BACKGROUND.
			label = new CLabel(this, SWT.TRANSPARENT | SWT.NO_BACKGROUND);
			label_drop  = new CLabel(this, SWT.TRANSPARENT | SWT.NO_BACKGROUND);	
			
			// initialize colours
			if(clrGradTo == null)
				clrGradTo = ColorCache.getColor("QUICKFIND_GRADIENT_TO_ONEUI"); //$NON-NLS-1$
			
			if(clrGradFrom == null)
				clrGradFrom = ColorCache.getColor("QUICKFIND_GRADIENT_FROM_ONEUI"); //$NON-NLS-1$

			label.setImage(img);
			if(!highContrast) {
				// Vertical gradient from clrGradFrom to clrGradTo over the full height; skipped in
				// high-contrast mode so system colours apply.
				label.setBackground(new Color[] { clrGradFrom, clrGradTo }, new int[] { 100 }, true);
			}
			label.setToolTipText(Messages.settingsAndOptions);
			FormData fd = new FormData();
			fd.top = new FormAttachment(0, 0);
			// The gear's right edge sits 4 px past the arrow label's left edge, keeping the two
			// images tight together.
			fd.right = new FormAttachment(label_drop, 4);
			fd.bottom = new FormAttachment(100, 0);
			label.setLayoutData(fd);
			
			// Screen readers get "settings and options" as both name and value and see the
			// composite as a push button.
			if(accessible) {
					getAccessible().addAccessibleListener(
							new AccessibleAdapter() {
							    public void getName(AccessibleEvent e) {
							        e.result = Messages.settingsAndOptions;
							    }
							});

					getAccessible().addAccessibleControlListener(new AccessibleControlAdapter()
							{							
								@Override
								public void getValue(AccessibleControlEvent e) {
									e.result = Messages.settingsAndOptions;
								}

								@Override
								public void getRole(AccessibleControlEvent e) {
								    e.detail = ACC.ROLE_PUSHBUTTON;
								}
							});
					
					// Paints focus for the gear icon when in accessability mode
					label.addPaintListener( new PaintListener() {
						public void paintControl(PaintEvent event) {
							if(isFocused) {
								// Vertical start of the focus box: with an event height of 30 it
								// is y + (30-16)/2 - 4 = y + 3; the box is 36 by 27 px.
								int left = event.y + (event.height - 16)/2 - 4;
								event.gc.drawFocus(event.x, left, 36, 27);
							}	
						}
					});
			}
			
			label_drop.setImage(img1);
			if(!highContrast) {
				label_drop.setBackground(new Color[] { clrGradFrom, clrGradTo }, new int[] { 100 }, true);
			}
			label_drop.setToolTipText(Messages.settingsAndOptions);
			
			FormData fd1 = new FormData();
			fd1.top = new FormAttachment(0, 0);
			fd1.right = new FormAttachment(100, -4);
			fd1.bottom = new FormAttachment(100, 0);
			label_drop.setLayoutData(fd1);
			
			if(accessible) {
				label_drop.addPaintListener( new PaintListener() {
					public void paintControl(PaintEvent event) {
						if(isFocused) {
							int left = event.y + (event.height - 16)/2 - 4;
							// The arrow's focus box starts 10 px left of the paint origin and is
							// 19 px wide.
							event.gc.drawFocus(event.x - 10, left, 19, 27);
							
						}	
					}
				});
			}
			
			if(!highContrast) {
				// The composite paints its own area with the same gradient and redraws the gear
				// label on each paint, so the space around the labels matches.
				addPaintListener(new PaintListener() {
					public void paintControl(PaintEvent e) {
						// repaint the label and fill this composite with the gradient
						label.redraw();
						e.gc.setBackground(ColorCache.getColor("QUICKFIND_GRADIENT_TO_ONEUI")); //$NON-NLS-1$
						e.gc.setForeground(ColorCache.getColor("QUICKFIND_GRADIENT_FROM_ONEUI")); //$NON-NLS-1$
						
						e.gc.fillGradientRectangle(e.x, e.y, e.width, e.height, true);
						
					}
				});
			}
			
			// One listener handles all four event types; FocusOut only updates the focus flag.
			final Listener keyListener = new Listener() {
				public void handleEvent(Event e) {
					switch (e.type) { 						
						case SWT.Traverse: {	
							onTraverse(e);
							break;
						}
						case SWT.KeyDown: {	
							onKeyDown(e);
							break;
						}
						case SWT.FocusIn: {
							onFocus(e, true);
							break;
						}
						case SWT.FocusOut: {
							onFocus(e, false);
							}
						default:
							break;
					}
				}
			};
			final int[] eventTypes = new int[] {SWT.Traverse, SWT.FocusIn, SWT.FocusOut, SWT.KeyDown};
			// The listeners are added only in accessible mode, so keyboard opening and focus
			// painting exist only then.
			if(accessible) {
				for (int i = 0; i < eventTypes.length; i++) {
					this.addListener(eventTypes[i], keyListener);
				}
			}
		}
		
		public CLabel getLabel() {
			return label;
		}
		
		public CLabel getDropLabel() {
			return label_drop;
		}

		public boolean isFocused() {
			return isFocused;
		}
		
		/**
		 * Changes the flag without redrawing; onFocus is the path that also repaints.
		 */
		public void setFocusd(boolean focus) {
			this.isFocused = focus;
		}
				
		/*
		 * Sets focus for the gear icon when in accessability mode
		 */
		private void onFocus(Event e, boolean focusin) {
			// Redrawing both labels makes their paint listeners add or remove the focus boxes.
			isFocused = focusin;
			label.redraw();
			label_drop.redraw();
			// Only gaining focus is reported to the accessibility layer.
			if(focusin)
			getAccessible().setFocus(ACC.CHILDID_SELF);			
		}

		/*
		 * triggered when the gear icon is selected 
		 */
		private void onTraverse(Event e) {

			// when user presses enter
			if(e.detail == SWT.TRAVERSE_RETURN) {
				// Enter opens the menu only while the composite holds focus, at the same position
				// the mouse path uses.
				if(!menu.isVisible() && !menu.isDisposed() && isFocused) {
					Point pt = getParent().toDisplay(getLocation());
					menu.setLocation(pt.x - 33, pt.y + gear.getLabel().getBounds().height - 8);
					menu.setVisible(true);					
				}		

			}
			// set this flag on if any arrow key is pressed
			else if(e.detail == SWT.TRAVERSE_ARROW_NEXT) {
				// Arrow traversals are allowed to proceed so focus can move on to neighbouring
				// controls.
				e.doit = true;				
			}
			
			else if(e.detail == SWT.TRAVERSE_ARROW_PREVIOUS) {
				e.doit = true;						
			}
		}

		/*
		 * Esc releases focus from the gear icon, space opens the menu
		 */
		private void onKeyDown(Event e) {
			// Esc only clears the focus flag and repaints; it does not close an open menu.
			if(e.keyCode == SWT.ESC) {
				isFocused = false;
				label.redraw();																
				label_drop.redraw();
			}else if(e.keyCode == ' ') {
				// Space reuses the Enter handling by sending a return traversal through
				// onTraverse.
				gear.traverse(SWT.TRAVERSE_RETURN, e);
			}
		}
	}

	/**
	 * Opens the menu programmatically when the preference allows it, a menu exists, and it is
	 * neither showing nor disposed.
	 */
	public void showMenu() {
		if (showMenu) {
			if (menu != null && !menu.isVisible() && !menu.isDisposed()) {
				Point pt = gear.getParent().toDisplay(gear.getLocation());
				// Uses -5 rather than -8, so the menu sits 3 px lower than when opened by mouse or
				// keyboard.
				menu.setLocation(pt.x - 33, pt.y
						+ gear.getLabel().getBounds().height - 5);
	
				menu.setVisible(true);
	
			}
		}
	}
	
	/**
	 * Returns the item with the given id only if the group or item named by the last path segment
	 * also exists in the resolved manager; for "tools/additions" both are looked up in menu
	 * "tools". A null path, a missing submenu or a missing group returns null.
	 */
	public ChatActionContributionItem findUsingPath(String path, String id ) {
		if(path==null) return null;
		
		int idx = path.indexOf('/');
		if(idx>-1) {
			String first = path.substring(0, idx);
			String second = path.substring(idx+1);
			
			IMenuManager subMenu = menuManager.findMenuUsingPath(first);
			if(subMenu != null) {				
				idx = second.indexOf('/');
				if(idx != -1) {
					String menu = second.substring(0,idx); 
					path = second.substring(idx+1); 						
					subMenu = subMenu.findMenuUsingPath(menu);

					if(subMenu != null)
						if(subMenu.find(id) != null && subMenu.find(path) != null) {
							// The item found is cast to ChatActionContributionItem, so the id must
							// name such an item.
							return (ChatActionContributionItem) subMenu.find(id);
						}
				} else {
					if(subMenu.find(id) != null && subMenu.find(second) != null) {
						return (ChatActionContributionItem) subMenu.find(id);
					}	
				}
			}			
		}else {
			if(menuManager.find(id) != null && menuManager.find(path) != null) {
				return (ChatActionContributionItem) menuManager.find(id);
			}
		}
		
		return null;
	}
	
	/**
	 * Adds the action only when no item with its id is already present and the target group
	 * exists, returning true on success; "tools/additions" adds to menu "tools", while a
	 * slash-free path such as "chw_tools" adds to the top manager.
	 */
	public boolean appendToGroup(String path, IAction action) {
		if(path==null) return false;
		
		int idx = path.indexOf('/');
		if(idx>-1) {
			String first = path.substring(0, idx);
			String second = path.substring(idx+1);
			
			IMenuManager subMenu = menuManager.findMenuUsingPath(first);
			if(subMenu != null) {				
				idx = second.indexOf('/');
				if(idx != -1) {
					String menu = second.substring(0,idx); 
					path = second.substring(idx+1); 						
					subMenu = subMenu.findMenuUsingPath(menu);

					if(subMenu != null)
						if(subMenu.find(action.getId()) == null && subMenu.find(path) != null) {
							// Inside submenus the action is wrapped in a
							// ChatActionContributionItem, which findUsingPath can later return.
							subMenu.appendToGroup(path,
									new ChatActionContributionItem(action));

							return true;
						}
				} else {
					if(subMenu.find(action.getId()) == null && subMenu.find(second) != null) {
						subMenu.appendToGroup(second,
								new ChatActionContributionItem(action));

						return true;
					}	
				}
			}			
		}else {
			if(menuManager.find(action.getId()) == null && menuManager.find(path) != null) {
				// In the top manager the action is added directly rather than wrapped.
				menuManager.appendToGroup(path,
						action);
				
				return true;
			}
		}
		
		return false;
	}	

}
