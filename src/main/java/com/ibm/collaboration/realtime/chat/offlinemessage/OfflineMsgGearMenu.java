/*
 * A gear-shaped button composite that opens a popup menu of actions for the offline message view.
 * The actions are email, save, refresh, print, Edit and View submenus, help, about, preferences
 * and close. The constructor builds a gear label and a drop-arrow label, paints gradients and
 * focus rectangles, and routes key, focus and traverse events to the private handlers. The menu
 * opens on a left click within a vertical band of either label, on Return traversal or the space
 * key while focused, or through showMenu. The actions and the about-to-show listeners use
 * msgTable, msgData, browser and tableViewer, which only the setters assign, so the setters must
 * be called before the menu is first shown or an action runs.
 */
package com.ibm.collaboration.realtime.chat.offlinemessage;

import com.ibm.collaboration.realtime.application.RTCMainPlugin;
import com.ibm.collaboration.realtime.browser.Browser;
import com.ibm.collaboration.realtime.chat.logging.IChatTranscript;
import com.ibm.collaboration.realtime.chat.logging.internal.ChatLoggingPlugin;
import com.ibm.collaboration.realtime.chat.logging.internal.ChatLoggingUtil;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.ui.UiPlugin;
import com.ibm.collaboration.realtime.ui.WorkbenchAdapter;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;
import com.ibm.collaboration.realtime.util.OSUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;

public class OfflineMsgGearMenu extends Composite
{
  private Menu menu;
  private final Shell shell;
  private Table msgTable = null;
  private Browser browser = null;
  private OfflineMsgData msgData = null;
  private final String communityId;
  private TableViewer tableViewer;
  /**
   * Set by focus events and cleared by Escape. The two label paint listeners draw focus rectangles
   * only while it is true, and onTraverse opens the menu only while it is true.
   */
  private boolean isFocused = false;
  private final CLabel label;
  private final CLabel label_drop;
  /**
   * Fetched once when the class loads and shared as the gradient endpoints of both labels.
   */
  private static final Color clrGradTo = ColorCache.getColor("QUICKFIND_GRADIENT_TO_ONEUI");
  private static final Color clrGradFrom = ColorCache.getColor("QUICKFIND_GRADIENT_FROM_ONEUI");

  OfflineMsgGearMenu(Shell shell, String communityId, Composite parent)
  {
    super(parent, SWT.NONE);
    this.shell = shell;
    this.communityId = communityId;

    FormLayout formLayout = new FormLayout();
    setLayout(formLayout);

    // In high contrast mode the labels get no gradient background and the composite registers no
    // gradient paint listener, so system colours show instead.
    boolean isHighContrast = Display.getDefault().getHighContrast();

    label = new CLabel(this, SWT.TRANSPARENT | SWT.NO_BACKGROUND);
    label_drop = new CLabel(this, SWT.TRANSPARENT | SWT.NO_BACKGROUND);

    label.setImage(ImageCache.getImage("com.ibm.collaboration.realtime.imhub", ImageCache.getPathOfImage(ImageCache.GEAR_BUTTON_IMG)));
    // Two colours with one percent value of 100 give a vertical blend from clrGradFrom at the top
    // to clrGradTo at the bottom.
    if (!isHighContrast) label.setBackground(new Color[]{ clrGradFrom, clrGradTo }, new int[]{ 100 }, true);
    label.setToolTipText(Messages.settingsAndOptions);

    FormData formData = new FormData();
    formData.top = new FormAttachment(0, 2);
    // With the default alignment, the gear's right edge is attached to label_drop's left edge plus
    // 4, so the two labels overlap by 4 pixels and read as one button.
    formData.right = new FormAttachment(label_drop, 4);
    formData.bottom = new FormAttachment(100, -2);
    label.setLayoutData(formData);

    // The name and value both report the settings text and the role is push button, so assistive
    // tools present the whole composite as a single button.
    getAccessible().addAccessibleListener( new AccessibleAdapter()
    {
      public void getName(AccessibleEvent event)
      {
        event.result = Messages.settingsAndOptions;
      }
    });
    getAccessible().addAccessibleControlListener( new AccessibleControlAdapter()
    {
      public void getValue(AccessibleControlEvent event)
      {
        event.result =  Messages.settingsAndOptions;
      }

      public void getRole(AccessibleControlEvent event)
      {
        event.detail = ACC.ROLE_PUSHBUTTON;
      }
    });
    label.addListener(SWT.Paint, new Listener()
    {
      public void handleEvent(Event event)
      {
        // The rectangle is centred on a 16-pixel image and raised by 4 pixels. For example, a
        // height of 30 gives y + (30-16)/2 - 4 = y + 3, with a 36x27 box.
        if (isFocused) event.gc.drawFocus(event.x, event.y + ((event.height - 16) / 2) - 4, 36, 27);
      }
    });

    label_drop.setImage(ImageCache.getImage(UiPlugin.getDefault(), "images/ST_dropdown_top.png"));
    if (!isHighContrast) label_drop.setBackground(new Color[]{ clrGradFrom, clrGradTo }, new int[]{ 100 }, true);
    label_drop.setToolTipText(Messages.settingsAndOptions);

    FormData formData3 = new FormData();
    // The top edge is aligned with the gear label, which sits 2 pixels below the composite's top,
    // and the right edge stays 5 pixels inside the composite.
    formData3.top = new FormAttachment(label, 0, SWT.TOP);
    formData3.bottom = new FormAttachment(100, -2);
    formData3.right = new FormAttachment(100, -5);
    label_drop.setLayoutData(formData3);
    label_drop.addListener(SWT.Paint, new Listener()
    {
      public void handleEvent(Event event)
      {
        // Shifted 9 pixels left so the 18-pixel-wide rectangle reaches into the area the gear
        // label overlaps.
        if (isFocused) event.gc.drawFocus(event.x - 9, event.y + ((event.height - 16) / 2) - 4, 18, 27);
      }
    });

    if (!isHighContrast)
    {
      addListener(SWT.Paint, new Listener()
      {
        public void handleEvent(Event event)
        {
          // Each paint of the composite also requests a repaint of the gear label before the
          // composite's own background is filled.
          label.redraw();
          event.gc.setBackground(ColorCache.getColor("QUICKFIND_GRADIENT_TO_ONEUI"));
          event.gc.setForeground(ColorCache.getColor("QUICKFIND_GRADIENT_FROM_ONEUI"));
          event.gc.fillGradientRectangle(event.x, event.y, event.width, event.height, true);
        }
      });
    }

    // A single listener serves the four event types registered below and dispatches on event.type.
    Listener listener = new Listener()
    {
      public void handleEvent(Event event)
      {
        switch (event.type)
        {
          case SWT.KeyDown:
            onKeyDown(event);
            break;
          case SWT.FocusIn:
            onFocus(event, true);
            break;
          case SWT.FocusOut:
            onFocus(event, false);
            break;
          case SWT.Traverse:
            onTraverse(event);
            break;
        }
      }
    };

    int[] bits = { SWT.Traverse, SWT.FocusIn, SWT.FocusOut, SWT.KeyDown };
    for (int i = 0; i < bits.length; i++)
    {
      addListener(bits[i], listener);
    }

    // A new manager has no SWT menu yet, so the popup menu is created here with this composite as
    // its parent.
    MenuManager popMenu = new MenuManager("OfflineMsgGeaMenuManager", "test");
    menu = popMenu.getMenu();
    if ((menu == null) || (menu.isDisposed()))
      menu = popMenu.createContextMenu(this);

    // Items added to the manager are turned into menu items when the menu is updated for display.
    fillMenuBar(popMenu);

    Listener openMenuListener = new Listener()
    {
      public void handleEvent(Event event)
      {
        // Only the left button opens the menu.
        if (event.button != 1)
          return;

        // Clicks count only when y is strictly between 18 and 36 within the clicked label. The
        // menu is placed 33 pixels left of the composite and 5 pixels above the gear label's
        // bottom. For example, a composite at display (500,100) with a 30-pixel label gives
        // (467,125).
        if ((!menu.isVisible()) && (event.y > 18) && (event.y < 36))
        {
          Point p = getParent().toDisplay(getLocation());
          menu.setLocation(p.x - 33, p.y + label.getBounds().height - 5);
          menu.setVisible(true);
        }
      }
    };

    label.addListener(SWT.MouseDown, openMenuListener);
    label_drop.addListener(SWT.MouseDown, openMenuListener);
  }

  /**
   * None of the four references has a default; each stays null until its setter is called.
   */
  public void setMsgTable(Table msgTable)
  {
	  this.msgTable = msgTable;
  }

  public void setMsgData(OfflineMsgData msgData)
  {
    this.msgData = msgData;
  }

  public void setBrowser(Browser browser)
  {
    this.browser = browser;
  }

  public void setTableViewer(TableViewer tableViewer)
  {
    this.tableViewer = tableViewer;
  }

  /**
   * Markers and separators fix the slot order. Each appendToGroup lands in its named slot, so the
   * display order follows the marker list and not the order of the appendToGroup calls. Separator
   * slots also draw a dividing line.
   */
  private void fillMenuBar(IMenuManager menu)
  {
    menu.add(new GroupMarker("email"));
    menu.add(new GroupMarker("save"));
    menu.add(new GroupMarker("refresh"));
    menu.add(new Separator("action"));
    menu.add(new GroupMarker("print"));
    menu.add(new Separator("print_edit"));
    menu.add(new GroupMarker("edit"));
    menu.add(new GroupMarker("view"));
    menu.add(new Separator("view_help"));
    menu.add(new GroupMarker("help"));
    menu.add(new GroupMarker("about"));
    menu.add(new Separator("help_pref"));
    menu.add(new GroupMarker("pref"));
    menu.add(new Separator("pref_close"));
    menu.add(new GroupMarker("close"));

    //File Menu
    final Action emailAction = new Action(Messages.sendMessageAs)
    {
      public void run()
      {
        // Returns early when no transcript exists for the current selection.
        IChatTranscript transcript = OfflineMsgUtil.getSelectedMsgTranscript(communityId, msgData );
        if (transcript == null) return;

        String emailAddress = null;
        // The recipient comes from the sender's directory entry under "MailAddress". When there is
        // no sender or no directory info, null is passed as the address.
        Person sender = msgData.getSender();
        if ((sender != null) && (sender.getDirectoryInfo() != null))
          emailAddress = (String)sender.getDirectoryInfo().get("MailAddress");

        transcript.sendAsEmail(emailAddress, null, null);
      }
    };
    // The text after the tab shows the shortcut, built from the platform's localized MOD1 modifier
    // name plus E.
    emailAction.setText(Messages.sendMessageAs + "\t" + Action.findModifierString(SWT.MOD1) + "+E");
    menu.appendToGroup("email", emailAction);

    final Action saveAction = new Action(Messages.saveMessageAs)
    {
      public void run()
      {
      	IChatTranscript transcript = OfflineMsgUtil.getSelectedMsgTranscript(communityId,msgData);

        // Passes the view's shell as the parent of the save dialog for the selected transcript.
        ChatLoggingUtil.launchSaveTranscriptDialogUnverfiyPolicy(shell, null, transcript, null);
      }
    };
    menu.appendToGroup("save", saveAction);

    Action refreshAction = new Action(Messages.refresh, IAction.AS_PUSH_BUTTON)
    {
      public void run()
      {
        // Asks for this community's offline messages again. The action's enablement is set only in
        // the View submenu's about-to-show listener.
        OfflineMessageEventHandler.queryOfflineMsg(communityId);
      }
    };
    menu.appendToGroup("refresh", refreshAction);

    Action printMsgAction = new Action(Messages.printMessage)
    {
      public void run()
      {
    	// Turns off overflow clipping on the body and the transcript div and makes the div
    	// full-width and relatively positioned. This lets the whole transcript print, not just the
    	// scrolled region, before window.print runs.
    	String printScript =  "var divT = document.getElementById(\"divTranscript\"); if (divT) { document.body.style.overflow = \"visible\"; divT.style.overflow = \"visible\";";
    	printScript += " divT.style.position = \"relative\"; divT.style.width = \"100%\"; } window.print();";

    	browser.execute(printScript);
      }
    };
    printMsgAction.setText(Messages.printMessage + "\t" + Action.findModifierString(SWT.MOD1) + "+P");
    menu.appendToGroup("print", printMsgAction);

    menu.addMenuListener(new IMenuListener()
    {
      public void menuAboutToShow(IMenuManager manager)
      {
        // getSelectionIndex returns -1 when no row is selected, which disables these three
        // actions. updateAll(true) forces the menu items to pick up the new states.
        saveAction.setEnabled(msgTable.getSelectionIndex() >= 0);
        emailAction.setEnabled(msgTable.getSelectionIndex() >= 0);
        printMsgAction.setEnabled(msgTable.getSelectionIndex() >= 0);

        manager.updateAll(true);
      }
    });

    // Edit Menu
    MenuManager subMenu11 = new MenuManager(Messages.menu_edit, "edit");
    subMenu11.add(new GroupMarker("select"));
    subMenu11.add(new Separator("copy"));

    final Action copyTranscriptAction = new Action(Messages.ImChatWindowHandler_37, IAction.AS_PUSH_BUTTON)
    {
      public void run()
      {
        try
        {
          // The class loader is set before the selection checks and the copy. Any Throwable from
          // these steps is caught and dropped, so a failed copy produces no error.
          browser.setCreatorClassLoader(ImChatPlugin.class.getClassLoader());

          if (browser.suportsSelection())
          {
            // Copies the browser selection through two XSLT files from the chat logging plugin,
            // one that turns divs into tables and one that produces plain text.
            SwtUtils.copySelectedToClipboard(browser,
            		OSUtils.getFilePath(ChatLoggingPlugin.getDefault(), "xslt/DivToTableTransform.xsl"),
					OSUtils.getFilePath(ChatLoggingPlugin.getDefault(), "xslt/ChatXhtmlToTextTransform.xsl"));
          }
        }
        catch (Throwable t) 
        {
        }
      }
    };
    copyTranscriptAction.setText(Messages.ImChatWindowHandler_37 + "\t" + Action.findModifierString(SWT.MOD1) + "+C");
    subMenu11.appendToGroup("copy", copyTranscriptAction);

    final Action selectAllTranscriptAction = new Action(Messages.ImChatWindowHandler_39, IAction.AS_PUSH_BUTTON)
    {
      public void run()
      {
        SwtUtils.selectAll(browser);
      }
    };
    selectAllTranscriptAction.setText(Messages.ImChatWindowHandler_39 + "\t" + Action.findModifierString(SWT.MOD1) + "+A");
    subMenu11.appendToGroup("select", selectAllTranscriptAction);

    subMenu11.addMenuListener(new IMenuListener()
    {
      public void menuAboutToShow(IMenuManager manager)
      {
        copyTranscriptAction.setEnabled(SwtUtils.canCopy(browser));
        // Select-all needs a selected message and the embedded browser to hold keyboard focus.
        selectAllTranscriptAction.setEnabled(msgTable.getSelectionIndex() >= 0 && browser.getRealBrowser().isFocusControl());

        manager.updateAll(true);
      }
    });

    // View Menu
    MenuManager subMenu12 = new MenuManager(Messages.menu_view, "view");
    subMenu12.add(new GroupMarker("date"));
    subMenu12.add(new GroupMarker("person"));

    final Action byDateAction = new Action(Messages.byDate, IAction.AS_RADIO_BUTTON)
    {
      public void run()
      {
        // Each run installs a new sorter: newest first by date (DOWN), or ascending by person
        // (UP). It mirrors the direction on the table header, and refresh re-sorts the rows.
        OfflineMsgSorter sorter = new OfflineMsgSorter();
        sorter.setSortByColumn(OfflineMsgSorter.SORT_BY_DATE);
        sorter.setSortDirection(SWT.DOWN);
        tableViewer.setSorter(sorter);
        msgTable.setSortDirection(SWT.DOWN);
        tableViewer.refresh();
      }
    };
    subMenu12.appendToGroup("date", byDateAction);
    // Starts checked to match OfflineMsgSorter's default of date, DOWN.
    byDateAction.setChecked(true);

    final Action byPersonAction = new Action(Messages.byPerson, IAction.AS_RADIO_BUTTON)
    {
      public void run()
      {
        OfflineMsgSorter sorter = new OfflineMsgSorter();
        sorter.setSortByColumn(OfflineMsgSorter.SORT_BY_PERSON);
        sorter.setSortDirection(SWT.UP);
        tableViewer.setSorter(sorter);
        msgTable.setSortDirection(SWT.UP);
        tableViewer.refresh();
      }
    };
    subMenu12.appendToGroup("person", byPersonAction);

    subMenu12.addMenuListener(new IMenuListener()
    {
      public void menuAboutToShow(IMenuManager manager)
      {
        // Sorting is offered only when the table has rows.
        byDateAction.setEnabled(msgTable.getItemCount() > 0);
        byPersonAction.setEnabled(msgTable.getItemCount() > 0);
        // Refresh is enabled only when the community exists and is logged in.
        refreshAction.setEnabled(CommunityUtil.getCommunity(communityId) != null && CommunityUtil.getCommunity(communityId).isLoggedIn());

        manager.updateAll(true);
      }
    });

    menu.appendToGroup("edit", subMenu11);
    menu.appendToGroup("view", subMenu12);

    MenuManager helpMenu = new MenuManager(Messages.menu_help, "help");
    helpMenu.add(new GroupMarker("helpStart"));
    helpMenu.add(new GroupMarker("additions"));
    helpMenu.appendToGroup("additions", new Action(Messages.menu_help_topics)
    {
      public void run()
      {
        PlatformUI.getWorkbench().getHelpSystem().displayHelp();
      }

      // Forced to true so the help topics item is always selectable.
      public boolean isEnabled()
      {
        return true;
      }
    });
    menu.appendToGroup("help", helpMenu);
    
    menu.appendToGroup("about", new Action(Messages.menu_help_about)
    {
      public void run()
      {
        RTCMainPlugin.getDefault().displayAbout();
      }

      public boolean isEnabled()
      {
        return true;
      }
    });
    
    menu.appendToGroup("pref", new Action(Messages.preferences)
    {
      public void run()
      {
    	// Opens the preferences dialog with the view's shell as its parent.
    	WorkbenchAdapter.showPreferences(null, shell);
      }
    });

    menu.appendToGroup("close", new Action(Messages.ImChatWindowHandler_34)
    {
      public void run()
      {
        if (shell != null)
        {
          if ((ImChatPlugin.getDefault() != null)
              && (ImChatPlugin.getDefault().getPreferenceStore() != null))
          {
            // Stores the window position only when the shell is not maximized, so the next open
            // reuses the normal position. The preferences are then saved and the shell disposed.
            if (shell.getLocation() != null && shell.getMaximized() == false)
            {
              ImChatPlugin.getDefault().getPreferenceStore()
                  .setValue("offlineView_xpos",
                      shell.getLocation().x);
              ImChatPlugin.getDefault().getPreferenceStore()
                  .setValue("offlineView_ypos",
                      shell.getLocation().y);
            }
            ImChatPlugin.getDefault().savePluginPreferences();
          }
          shell.dispose();
        }
      }
    });
  }

  /**
   * Updates the flag and repaints both labels so their paint listeners draw or erase the focus
   * rectangles. On gaining focus, it reports focus on the composite itself to accessibility
   * clients.
   */
  private void onFocus(Event event, boolean focused)
  {
    this.isFocused = focused;
    this.label.redraw();
    this.label_drop.redraw();
    if (focused) getAccessible().setFocus(ACC.CHILDID_SELF);
  }

  private void onTraverse(Event event)
  {
    if (event.detail == SWT.TRAVERSE_RETURN)
    {
      // Opens the menu only while focused and not already showing, at the same spot a mouse click
      // uses.
      if ((!menu.isVisible()) && (!menu.isDisposed()) && isFocused)
      {
        Point p = getParent().toDisplay(getLocation());
        menu.setLocation(p.x - 33, p.y + label.getBounds().height - 5);
        menu.setVisible(true);
      }
    }
    else if (event.detail == SWT.TRAVERSE_TAB_NEXT)
    {
      // Allowing Tab traversal lets keyboard focus leave the button in either direction.
      event.doit = true;
    }
    else if (event.detail == SWT.TRAVERSE_TAB_PREVIOUS)
    {
      event.doit = true;
    }
  }

  private void onKeyDown(Event event)
  {
    if (event.keyCode == SWT.ESC)
    {
      // Escape hides the focus rectangles by clearing the flag. Keyboard focus is not moved, and
      // the flag becomes true again only on the next FocusIn.
      this.isFocused = false;
      this.label.redraw();
      this.label_drop.redraw();
    }
    else if (event.keyCode == ' ')
    {
      // Sends a Return traverse event to this control. The shared listener routes it to
      // onTraverse, which opens the menu if the button is focused.
      traverse(SWT.TRAVERSE_RETURN, event);
    }
  }

  /**
   * Opens the menu from code at the usual position. Unlike the other paths, it needs neither focus
   * nor a click within the band.
   */
  public void showMenu()
  {
    if ((menu != null) && (!menu.isVisible()) && (!menu.isDisposed()))
    {
      Point p = getParent().toDisplay(getLocation());
      menu.setLocation(p.x - 33, p.y + label.getBounds().height - 5);
      menu.setVisible(true);
    }
  }
}
