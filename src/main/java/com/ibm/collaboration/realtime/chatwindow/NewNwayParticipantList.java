/*
 * Builds the participant panel of a multi-party chat: a FormLayout composite with a
 * ParticipantListViewer stacked above a bottom CLabel, plus a drop-down view menu on the handler's
 * form. Partners reach the viewer through setModel or resetParticipantList, which filter by join
 * state and the "showOfflineParticipants" preference, or one at a time through add and remove.
 * Dropping persons, groups or tab-separated ids on the list becomes one invitation call on the
 * handler. Dragging rows out produces the same two formats. Selecting a row pushes the business
 * card, the live-name selection and text highlighting to the handler. createNewForm adds workbench
 * view parts as SViewForms in the handler's stack, each with a ribbon action menu cached per view
 * id in g_viewMenuMgrs.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.addon.ChatWindowExtension;
import com.ibm.collaboration.realtime.chatwindow.strings.LogMessages;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.people.Group;
import com.ibm.collaboration.realtime.people.NestableGroup;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.people.internal.PersonGroupTransfer;
import com.ibm.collaboration.realtime.people.internal.livenames.LiveNameServiceUtil;
import com.ibm.collaboration.realtime.people.internal.livenames.LiveNameUtil;
import com.ibm.collaboration.realtime.ui.util.ColorCache;
import com.ibm.collaboration.realtime.ui.widgets.actions.RibbonViewActionDescriptor;
import com.ibm.collaboration.realtime.ui.widgets.actions.RibbonViewActionsManager;
import com.ibm.collaboration.realtime.util.PlatformUtil;
import com.ibm.rcp.realtime.livenames.LiveNameContextMenu;
import com.ibm.rcp.swt.swidgets.SViewForm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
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
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.IViewDescriptor;
import org.eclipse.ui.views.IViewRegistry;

/**
 * Container for the participant list of an n-way chat and for any framework
 * extensions which want to add features to the list. It also handles list
 * related actions at a higher level (business card, invitations, view menus).
 */
public class NewNwayParticipantList {

  /**
   * Pixel gap above the list and top margin of composites built in createNewForm; the
   * ACTION_BAR_BOTTOM_BORDER background shows through it as a thin line.
   */
  private static final int TOP_BORDER_HEIGHT = 2;

  /**
   * The single viewer; its input is an ArrayList of ImChatWindowPartner, and add, remove, contains
   * and select all act on its rows.
   */
  private ParticipantListViewer pListViewer;

  /**
   * Supplies partners, community id, invitations, the form whose menu is built in the constructor
   * and the stack that createNewForm fills.
   */
  private ImChatWindowHandler handler;

  /**
   * Null until the first addListExtension; hasExtension keeps the ids in it unique.
   */
  private ArrayList<ListExtension> enabledExts;

  /**
   * Root composite returned by getOutControl; setBottomLabel and addListExtension treat null as
   * not built yet.
   */
  private Composite control;
  /**
   * Kept at height 0, so invisible, until setBottomLabel gives it text or an image.
   */
  private CLabel bottomLabel;

  private static final Logger logger = Logger.getLogger(NewNwayParticipantList.class.getName());

  /**
   * Read once from "sortNWayParticipants"; when true the viewer sorts from the start and the sort
   * menu item is shown checked and disabled.
   */
  private boolean sortParticipants=false;

  // viewId => MenuManager
  private Map<String, MenuManager> g_viewMenuMgrs=new HashMap<String, MenuManager>();

  /**
   * The list's FormData attaches to bottomLabel, so the label is created before layout data is
   * set; listeners, drag and drop and the live-name menu are wired to the viewer first.
   */
  public NewNwayParticipantList(ImChatWindowHandler handler, Composite composite) {
    this.handler = handler;
    sortParticipants = ImChatPlugin.getDefault().getPrefAsBoolean("sortNWayParticipants");
    control = new Composite(composite, SWT.NONE);
    // This colour shows through the TOP_BORDER_HEIGHT gap as a border above the list.
    control.setBackground(ColorCache.getColor("ACTION_BAR_BOTTOM_BORDER"));
    control.setLayout(new FormLayout());

    // Add the singular ParticipantListViewer
    pListViewer = new ParticipantListViewer(control, SWT.NONE);

    initViewerListeners();
    setupDragAndDrop();
    registerContextMenu();
    bottomLabel = new CLabel(control, SWT.NULL);
    // In high-contrast mode the gradient is skipped and the label keeps system colours; the single
    // stop at 100 spreads the two colours over the whole label.
    if (!Display.getCurrent().getHighContrast())
      bottomLabel.setBackground(
          new Color[] { ColorCache.getColor("GRADIENT_TOP"),
              ColorCache.getColor("GRADIENT_BOTTOM") }, new int[] { 100 });

    /* layout the ParticipantList */
    FormData listData = new FormData();
    listData.top = new FormAttachment(0, TOP_BORDER_HEIGHT);
    listData.left = new FormAttachment(0, 0);
    listData.right = new FormAttachment(100, 0);
    // Attaching the list's bottom to the label keeps them stacked; while the label has height 0
    // the list fills the composite.
    listData.bottom = new FormAttachment(bottomLabel, 0);
    pListViewer.getControl().setLayoutData(listData);

    // layout the bottom CLabel
    FormData labelData = new FormData();
    labelData.bottom = new FormAttachment(100, 0);
    labelData.left = new FormAttachment(0, 0);
    labelData.right = new FormAttachment(100, 0);
    // Zero height hides the label until setBottomLabel supplies content.
    labelData.height = 0;
    bottomLabel.setLayoutData(labelData);
    // Allow keyboard traversal out of the bottom label
    bottomLabel.addListener(SWT.Traverse, new Listener() {
      public void handleEvent(Event event) {
        switch (event.detail) {
          case SWT.TRAVERSE_ESCAPE:
          case SWT.TRAVERSE_RETURN:
          case SWT.TRAVERSE_TAB_PREVIOUS:
          case SWT.TRAVERSE_PAGE_PREVIOUS:
          case SWT.TRAVERSE_PAGE_NEXT:
          case SWT.TRAVERSE_TAB_NEXT:
            event.doit = true;
            break;
        }
      }

    });
    // Draws a black focus rectangle over the full client area by hand and disposes the GC at once;
    // the FocusOut redraw erases it.
    bottomLabel.addListener(SWT.FocusIn, new Listener() {
      public void handleEvent(Event event) {
        GC gc = new GC(bottomLabel);
        gc.setForeground(bottomLabel.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        gc.drawFocus(0, 0, bottomLabel.getClientArea().width,
            bottomLabel.getClientArea().height);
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

    // Only the list control is in the composite's tab order, so tabbing into the panel lands on
    // the list, never on the label.
    control.setTabList(new Control[] { pListViewer.getControl() });

    // Applies text or an image that setBottomLabel stored in bLabel and bImage while control was
    // still null.
    if (bLabel != null || bImage != null)
      setBottomLabel(bLabel, bImage);

    // View menu of the participant form
    MenuManager mgr=new MenuManager();
    // The named marker lets the following actions be appended into one group of the menu.
    mgr.add(new GroupMarker("view_group"));
    // Photo view and list view are radio actions in one group, so checking one clears the other;
    // the initial check mirrors the viewer's current mode.
    Action action=new Action(Messages.actionPhotoView,
        Action.AS_RADIO_BUTTON) {
      @Override
      public void run() {
        pListViewer.showPhotoView(true);
      }
    };
    mgr.appendToGroup("view_group", action);

    Action action1=new Action(Messages.actionListView,
        Action.AS_RADIO_BUTTON) {
      @Override
      public void run() {
        pListViewer.showPhotoView(false);
      }
    };
    mgr.appendToGroup("view_group", action1);

    if (this.pListViewer.isShowPhotoView()) {
      action.setChecked(true);
    } else {
      action1.setChecked(true);
    }

    // Sorting can only be switched on: running it checks and disables itself and installs a
    // ParticipantComparator, and nothing in this class removes it.
    Action action2=new Action(
        Messages.actionSortParticipants, Action.AS_CHECK_BOX) {
      public void run() {
        setChecked(true);
        setEnabled(false);
        pListViewer.setComparator(new ParticipantComparator());
      }
    };
    // Shown only when "sortNWayParticipantsUI" is true; its checked state still follows
    // sortParticipants either way.
    if (ImChatPlugin.getDefault().getPrefAsBoolean("sortNWayParticipantsUI"))
      mgr.appendToGroup("view_group", action2);
    if (sortParticipants) {
      action2.setChecked(true);
      action2.setEnabled(false);
    }

    // JFace flips a check-box action before run, so isChecked is the new state. It stores that
    // state in "showOfflineParticipants", then for each remote partner that is LEFT, DECLINED or
    // NOT_JOINED it either re-adds the row or asks the handler to hide it; joined partners are
    // untouched.
    Action action3=new Action(
        Messages.actionShowAllParticipants, Action.AS_CHECK_BOX) {
      public void run() {
        ImChatPlugin.getDefault().getPreferenceStore()
            .setValue("showOfflineParticipants", this.isChecked());
        boolean checked=isChecked();
        ArrayList<ImChatWindowPartner> _remotePartners=handler._remotePartners;
        if (_remotePartners != null && _remotePartners.size() > 0)
          for (ImChatWindowPartner partner : _remotePartners) {
            if (partner.getJoinState() == ImChatWindowPartner.LEFT || partner.getJoinState() == ImChatWindowPartner.DECLINED
                || partner.getJoinState() == ImChatWindowPartner.NOT_JOINED)
              if (checked)
                NewNwayParticipantList.this.add(partner);
              else
                handler.hidePartner(partner);
          }
      }
    };
    mgr.appendToGroup("view_group", action3);
    action3.setChecked(ImChatPlugin.getDefault().getPrefAsBoolean("showOfflineParticipants"));

    // A fresh Menu is built from mgr on every detect and placed just under the form's menu bounds.
    handler.form.addMenuDetectListener(new MenuDetectListener() {

      @Override
      public void menuDetected(MenuDetectEvent e) {
        Menu menu=mgr.createContextMenu(handler._localShell);
        Rectangle bounds=handler.form.getMenuBounds();
        menu.setLocation(bounds.x, bounds.y + bounds.height);
        menu.setVisible(true);
      }
    });
  }

  /**
   * Target and source both sit on the list content and use PersonGroupTransfer and TextTransfer;
   * the text form is tab-separated person ids, the same format dragSetData writes.
   */
  private void setupDragAndDrop() {
    final DropTarget target = new DropTarget(pListViewer.getParticipantList().getContent(),
        DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
    target.setTransfer(new Transfer[] { PersonGroupTransfer.getInstance(), TextTransfer.getInstance() });
    target.addDropListener(new DropTargetAdapter() {

      @Override
      public void drop(DropTargetEvent event) {
        // Text drop, e.g. "a\tb": each token is trimmed and looked up, invitable persons are
        // collected, and all of them go to handleInviteOthers in one call, or no call when none
        // qualify.
        if (event.data instanceof String) {
          StringTokenizer st = new StringTokenizer((String) event.data, "\t");
          ArrayList<Person> perList=new ArrayList<Person>();
          while (st.hasMoreTokens()) {
            PersonInternal per=PeopleUtil.getPersonById(st.nextToken().trim());
            if (isInvitable(per))
              perList.add(per);
          }
          if (perList.size() > 0)
            handler.handleInviteOthers(perList.toArray(new Person[perList.size()]));
        } else if (event.data instanceof Object[]) {
          // Persons are taken directly, a NestableGroup adds getAllPersons, other groups add
          // getPersons, and other element types are ignored. Nothing removes duplicates, so a
          // person dropped alone and inside a group is passed twice.
          Object[] dropped=(Object[])event.data;
          ArrayList<Person> perList=new ArrayList<Person>();
          if (dropped != null && dropped.length > 0) {
            for (Object obj : dropped) {
              if (obj instanceof Person) {
                Person person=(Person)obj;
                if (isInvitable(person))
                  perList.add(person);
              }
              else if (obj instanceof Group) {
                Group group=(Group)obj;
                Person[] persons=null;
                if (group instanceof NestableGroup)
                  persons=((NestableGroup)group).getAllPersons();
                else
                  persons=group.getPersons();
                if (persons != null && persons.length > 0)
                  for (Person per : persons) {
                    if (isInvitable(per))
                      perList.add(per);
                  }
              }
            }
          }
          if (perList.size() > 0)
            handler.handleInviteOthers(perList.toArray(new Person[perList.size()]));
        }
      }

      // Invitable means non-null, same community id as the chat, PeopleUtil.canAcceptChat true and
      // not external.
      private boolean isInvitable(Person per) {
        if (per != null && per.getCommunityId().equals(handler.getCommunityId()) && PeopleUtil.canAcceptChat(per)
            && !per.isExternal())
          return true;
        return false;
      }

      // In a chat room without the "inviteOthers" activity the drop is refused on enter by setting
      // DROP_NONE.
      public void dragEnter(DropTargetEvent event) {
        if (handler.hasActivity("chatroom") && !handler.hasActivity("inviteOthers"))
          event.detail = DND.DROP_NONE;
      }
    });

    // add the dragsource
    final DragSource source = new DragSource(pListViewer.getParticipantList().getContent(),
        DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
    // Offers both formats the drop target above consumes, so rows can be dragged between
    // participant lists.
    source.setTransfer(new Transfer[] { PersonGroupTransfer.getInstance(), TextTransfer.getInstance() });
    source.addDragListener(new DragSourceAdapter() {
      public void dragSetData(DragSourceEvent event) {
        // Supplies Person objects of the selected partners, skipping those without a person;
        // event.data stays unset when nothing qualifies.
        if (PersonGroupTransfer.getInstance().isSupportedType(event.dataType)) {
          // Every selected element is cast to ImChatWindowPartner, the element type the content
          // provider yields.
          StructuredSelection selection = (StructuredSelection) pListViewer.getSelection();
          ArrayList<Person> persons = new ArrayList<Person>();
          for (Object item : selection.toArray()) {
            ImChatWindowPartner partner = (ImChatWindowPartner) item;
            if (partner.getPerson() != null)
              persons.add(partner.getPerson());
          }
          if (persons.size() > 0)
            event.data = persons.toArray();
        } else if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
          StructuredSelection selection = (StructuredSelection) pListViewer.getSelection();
          // Joins ids with tabs, e.g. persons with ids x and y give "x\ty"; partners without a
          // person are skipped and leave no empty slot.
          StringBuffer dataBuf=new StringBuffer();
          for (Object item : selection.toArray()) {
            ImChatWindowPartner partner = (ImChatWindowPartner) item;
            if (partner.getPerson() != null) {
              if (dataBuf.length() > 0)
                dataBuf.append("\t");
              dataBuf.append(partner.getPerson().getId());
            }
          }
          if (dataBuf.length() > 0)
            event.data = dataBuf.toString();
        }
      }
    });
  }

  /**
   * Sets the content and label providers, the optional comparator, and selection, double-click and
   * hover listeners on the viewer.
   */
  private void initViewerListeners() {
    pListViewer.setContentProvider(new IStructuredContentProvider() {

      public void dispose() {
      }

      // The input must be an ArrayList of partners; any other input yields null elements. The
      // elements are copied into a new array.
      public Object[] getElements(Object inputElement) {
        if (inputElement instanceof ArrayList)
          return ((ArrayList) inputElement).toArray(new ImChatWindowPartner[0]);
        return null;
      }

      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      }

    });

    pListViewer.setLabelProvider(new ParticipantLabelProvider());
    // Installed only when the preference was on at construction; the sort menu action can add it
    // later.
    if (sortParticipants) {
      pListViewer.setComparator(new ParticipantComparator());
    }

    pListViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      public void selectionChanged(SelectionChangedEvent event) {
        // An empty selection returns early, so clearing it leaves the business card and
        // highlighting as they were.
        IStructuredSelection sel=(IStructuredSelection)event.getSelection();
        if (sel == null || sel.size() == 0)
          return;

        ImChatWindowPartner partner=(ImChatWindowPartner)sel.getFirstElement();

        // Only the first selected partner drives the business card and the highlight, while every
        // selected person feeds the live-name selection, built with the "Unspecified" argument.
        if (handler != null && partner != null && partner.getPerson() != null) {
          handler.setBusinessCardTo(partner.getPerson());
        }
        Person[] persons=getSelectedPersons(sel);
        if (liveNameSelProvider != null) {
          if (persons != null) {
            IStructuredSelection structuredSelection=LiveNameUtil.getStructuredSelection(persons,
                "Unspecified");
            liveNameSelProvider.setSelection(structuredSelection);
          }
        }
        if (handler != null && partner != null)
          handler.highlightPartnerText(partner);
      }
    });

    pListViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        if (event.getSelection() instanceof IStructuredSelection) {
          IStructuredSelection sel=(IStructuredSelection)event.getSelection();
          handleDoubleClick(sel);
        }
      }
    });

    // Shows the tooltip for the partner under the pointer; over empty space the previous tooltip
    // text stays set.
    pListViewer.getParticipantList().getContent().addMouseTrackListener(new MouseTrackAdapter() {
      public void mouseHover(MouseEvent event) {
        Object item=pListViewer.getParticipantList().getItem(new Point(event.x, event.y));
        if (item != null) {
          pListViewer.getParticipantList().getContent()
              .setToolTipText(ImChatWindowUtil.getToolTipText(((ParticipantItem)item).getData()));
        }
      }
    });
  }

  /**
   * Runs createExtension on each enabled extension in insertion order; nothing happens when none
   * were added.
   */
  protected void createExtensions() {
    if (enabledExts == null || enabledExts.isEmpty())
      return;
    Iterator extItr=enabledExts.iterator();
    while (extItr.hasNext()) {
      ListExtension enabledExt=(ListExtension)extItr.next();
      createExtension(enabledExt);
    }
  }

  /**
   * With offline partners hidden, the viewer gets a filtered copy without LEFT, DECLINED or
   * NOT_JOINED partners; otherwise the given list itself becomes the input.
   */
  protected void setModel(ArrayList<ImChatWindowPartner> model) {
    if (!ImChatPlugin.getDefault().getPrefAsBoolean("showOfflineParticipants"))
      pListViewer.setInput(convertList(model));
    else
      pListViewer.setInput(model);
  }

  /**
   * Marks every partner except self as not joined and, unless offline partners are shown, drops
   * them, so only self and non-partner elements remain.
   */
  protected void resetParticipantList(ArrayList<ImChatWindowPartner> model, ImChatWindowPartner self) {
    pListViewer.setInput(resetList(model, self));
  }

  /**
   * Filters a shallow clone, so the caller's list keeps its elements; non-partner elements stay.
   * E.g. [A joined, B LEFT, C DECLINED] gives [A].
   */
  protected static <T> ArrayList<T> convertList(ArrayList<T> _list) {
    ArrayList<T> list=(ArrayList<T>)_list.clone();
    if (list != null && list.size() > 0) {
      for (ListIterator<T> itr=list.listIterator(); itr.hasNext();) {
        Object obj=itr.next();
        if (obj instanceof ImChatWindowPartner) {
          ImChatWindowPartner partner=(ImChatWindowPartner)obj;
          if (partner.getJoinState() == ImChatWindowPartner.LEFT || partner.getJoinState() == ImChatWindowPartner.DECLINED
              || partner.getJoinState() == ImChatWindowPartner.NOT_JOINED)
            itr.remove();
        }
      }
    }
    return list;
  }

  /**
   * The clone is shallow, so setJoined(false) changes the shared partner objects. Self, matched by
   * equals, is skipped and kept. E.g. [self, P, Q] with offline hidden gives [self], and P and Q
   * now read as not joined.
   */
  protected static <T> ArrayList<T> resetList(ArrayList<T> _list, ImChatWindowPartner self) {
    ArrayList<T> list=(ArrayList<T>)_list.clone();
    if (list != null && list.size() > 0) {
      for (ListIterator<T> itr=list.listIterator(); itr.hasNext();) {
        Object obj=itr.next();
        if (obj instanceof ImChatWindowPartner) {
          ImChatWindowPartner partner=(ImChatWindowPartner)obj;
          if (partner.equals(self))
            continue;
          partner.setJoined(false);
          if (!ImChatPlugin.getDefault().getPrefAsBoolean("showOfflineParticipants"))
            itr.remove();
        }
      }
    }
    return list;
  }

  /**
   * Null is ignored and an id already present is never added twice. While control is null the
   * extension is only queued; otherwise it is stored and createExtension runs at once.
   */
  public void addListExtension(ListExtension extension) {
    if (control == null && extension != null) {
      if (enabledExts == null)
        enabledExts=new ArrayList<ListExtension>();
      if (!hasExtension(extension.getId()))
        enabledExts.add(extension);
      return;
    }

    if (extension == null)
      return;

    if (enabledExts != null && hasExtension(extension.getId()))
      return;
    else if (enabledExts == null)
      enabledExts=new ArrayList<ListExtension>();
    enabledExts.add(extension);
    createExtension(extension);
  }

  /**
   * Returns null only for a null selection; otherwise an array, possibly empty, of persons of the
   * selected partners, skipping other elements and partners without a person.
   */
  private Person[] getSelectedPersons(IStructuredSelection sel) {
    if (sel == null)
      return null;
    ArrayList<Person> personList=new ArrayList<Person>();
    for (Object obj : sel.toArray()) {
      if (obj instanceof ImChatWindowPartner) {
        ImChatWindowPartner partner=(ImChatWindowPartner)obj;
        if (partner.getPerson() != null)
          personList.add(partner.getPerson());
      }
    }
    return personList.toArray(new Person[personList.size()]);
  }

  /**
   * Text and image held by setBottomLabel while control is null, for the constructor to apply.
   */
  private String bLabel;

  private Image bImage;

  /**
   * Null text or image leaves the label's previous value in place. With neither given, the label
   * collapses to height 0. With either, it takes its preferred height and the list's bottom
   * overlaps it by one pixel. layout applies the new FormData at once.
   */
  public void setBottomLabel(String text, Image image) {
    if (control == null) {
      this.bLabel=text;
      this.bImage=image;
      return;
    }
    boolean hasBottom=false;
    if (bottomLabel != null) {
      if (text != null) {
        bottomLabel.setText(text);
        hasBottom=true;
      }
      if (image != null) {
        bottomLabel.setImage(image);
        hasBottom=true;
      }
      FormData data=(FormData)bottomLabel.getLayoutData();
      FormData participantLayoutData=(FormData)pListViewer.getControl().getLayoutData();
      if (hasBottom) {
        data.height=SWT.DEFAULT;
        participantLayoutData.bottom=new FormAttachment(bottomLabel, -1);
      } else {
        data.height=0;
        participantLayoutData.bottom=new FormAttachment(bottomLabel, 0);
      }
      control.layout();
    }
  }

  /**
   * Root composite the caller places in its own layout.
   */
  public Control getOutControl() {
    return control;
  }

  private void createExtension(ListExtension enabledExt) {
  }

  /**
   * Uses "TOP", so the form is created with the two-argument createViewForm.
   */
  protected void createNewForm(String viewId) {
    createNewForm(viewId, "TOP");
  }

  /**
   * Unknown view ids do nothing. If a form in the stack already has VIEW_CLASS equal to viewId, no
   * second form is made. Otherwise the view part is created, wrapped in a new SViewForm and given
   * dispose hooks. Any Throwable is logged at INFO and the stack is laid out anyway.
   */
  protected void createNewForm(String viewId, String orientation) {
    IViewRegistry registry=PlatformUI.getWorkbench().getViewRegistry();
    IViewDescriptor desc=registry.find(viewId);
    if (desc != null) {
      try {
        // The view does exist so we create it
        boolean found=false;
        // found is reassigned on each SViewForm and the loop breaks on the first match.
        Control[] fs=handler.stack.getControls(true);
        if (fs != null && fs.length > 0) {
          for (Control f : fs) {
            if (f instanceof SViewForm) {
              String _viewClass=(String)((SViewForm)f).getData("VIEW_CLASS");
              found=_viewClass != null && _viewClass.equals(viewId);
            }
            if (found)
              break;
          }
        }

        if (!found) {
          final IViewPart vp=desc.createView();
          // Create the new form for it
          Image img=vp.getTitleImage();
          SViewForm vform=null;
          // "BOTTOM" passes the current count of stack controls to createViewForm; any other
          // orientation uses the two-argument call.
          if ("BOTTOM".equals(orientation)) {
            vform=handler.stack.createViewForm(vp.getTitle(), img, fs.length);
          } else {
            vform=handler.stack.createViewForm(vp.getTitle(), img);
          }
          vform.setData("class", "nwayTitle");
          vform.setMaximizeEnabled(false);
          if (PlatformUtil.isStandalone()) {
            vform.verticalSpacing=8;
          } else {
            vform.verticalSpacing=3;
          }
          // Called through reflection with 7, so a form class lacking setTrailingWidth only causes
          // a FINER log entry.
          try {
            Method m=vform.getClass().getMethod("setTrailingWidth", new Class[] { int.class });
            if (m != null)
              m.invoke(vform, 7);
          } catch (Exception ex) {
            logger.log(Level.FINER, ex.getMessage(), ex);
          }
          // This tag is what the duplicate check reads on later calls.
          vform.setData("VIEW_CLASS", viewId);
          if (vp instanceof ChatWindowExtension)
            ((ChatWindowExtension)vp).setChatWindowHandler(handler);
          /* a composite set as content of the view form, holding the view part controls */
          Composite composite=new Composite(handler.stack, SWT.NONE);
          // The background shows through the TOP_BORDER_HEIGHT margin as a border, as above the
          // list.
          composite.setBackground(ColorCache.getColor("ACTION_BAR_BOTTOM_BORDER"));
          GridLayout gl=new GridLayout();
          gl.marginTop=TOP_BORDER_HEIGHT;
          gl.marginHeight=0;
          gl.marginWidth=0;
          composite.setLayout(gl);
          vp.createPartControl(composite);
          Control[] childs=composite.getChildren();
          // A first child without layout data gets FILL_BOTH so it stretches; children that set
          // their own data are left alone.
          if (childs != null && childs.length > 0) {
            if (childs[0].getLayoutData() == null) {
              GridData data=new GridData(GridData.FILL_BOTH);
              childs[0].setLayoutData(data);
              composite.layout();
            }
          }
          vform.setContent(composite);
          composite.moveAbove(vform);
          vform.setCollapsed(false);
          vform.setData("viewpart", vp);
          // Disposes the view part stored under "viewpart" when its form goes away.
          vform.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent arg0) {
              IViewPart vp=(IViewPart)((Control)arg0.getSource()).getData("viewpart");
              if (vp != null)
                vp.dispose();
            }
          });
          contributeViewMenu(vform, desc);
          // Disposes the menu manager cached for this view id along with the form.
          vform.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent arg0) {
              MenuManager mgr=g_viewMenuMgrs.get(desc.getId());
              if (mgr != null)
                mgr.dispose();
            }
          });
        }

      } catch (Throwable e) {
        if (logger.isLoggable(Level.INFO))
          logger.log(Level.INFO,
              NLS.bind(LogMessages.info_NwayParticipantList_22,
                  new Object[] { viewId, }), e);
      }
      // Runs after failures and when the form already existed as well.
      handler.stack.layout(true);
    }
  }

  /**
   * Reuses one MenuManager per view id across forms. The drop-down is shown only when the manager
   * reports itself visible, which in JFace needs at least one visible item.
   */
  private void contributeViewMenu(SViewForm vform, IViewDescriptor desc) {
    MenuManager mgr=g_viewMenuMgrs.get(desc.getId());
    if (mgr == null) {
      mgr=new MenuManager();
      g_viewMenuMgrs.put(desc.getId(), mgr);
    }
    final MenuManager menuMgr=initMenuManager(mgr, desc);
    if (menuMgr.isVisible()) {
      vform.setDropDownVisible(true);
      vform.addMenuDetectListener(new MenuDetectListener() {

        @Override
        public void menuDetected(MenuDetectEvent e) {
          // The menu is created on demand and placed just under the form's menu bounds.
          Menu menu=menuMgr.createContextMenu(vform.getShell());
          Rectangle bounds=vform.getMenuBounds();
          menu.setLocation(bounds.x, bounds.y + bounds.height);
          menu.setVisible(true);
        }
      });
    } else {
      vform.setDropDownVisible(false);
    }
  }

  /**
   * A failure to read the view's ribbon actions is logged as WARNING and treated as no actions,
   * returning mgr unchanged. Each non-null action from getViewAction(true) is added, and a
   * ChatWindowExtension action is given the handler.
   */
  private MenuManager initMenuManager(MenuManager mgr, IViewDescriptor desc) {
    List<RibbonViewActionDescriptor> list=null;
    try {
      list=RibbonViewActionsManager.getInstance(null).getViewActions(desc.getId());
    } catch (Exception ex) {
      if (logger.isLoggable(Level.WARNING))
        logger.log(Level.WARNING, new StringBuilder("Failed to get view actions for view ").append(desc.getId())
            .toString(), ex);
    }
    if (list == null || list.size() <= 0)
      return mgr;
    for (RibbonViewActionDescriptor v : list) {
      Action viewAction=v.getViewAction(true);
      if (viewAction != null) {
        mgr.add(viewAction);
        if (viewAction instanceof ChatWindowExtension)
          ((ChatWindowExtension)viewAction).setChatWindowHandler(handler);
      }
    }
    return mgr;
  }

  public ParticipantListViewer getTableViewer() {
    return pListViewer;
  }

  public void clearParticipants() {
  }

  /**
   * Ignored when there is no viewer or a row with the same contact id, ignoring case, is already
   * shown.
   */
  public void add(ImChatWindowPartner newPartner) {
    if (pListViewer == null || contains(newPartner))
      return;
    pListViewer.add(newPartner);
  }

  public void remove(ImChatWindowPartner oldPartner) {
    if (pListViewer != null)
      pListViewer.remove(oldPartner);
  }

  /**
   * Matches by contact id ignoring case, not by object identity, e.g. "User@X" matches a row
   * holding "user@x". Rows with a null id never match, and a null newPartner gives false.
   */
  public boolean contains(ImChatWindowPartner newPartner) {
    boolean result=false;
    if (pListViewer == null || newPartner == null)
      return result;
    ParticipantList participantList=pListViewer.getParticipantList();
    for (int i=0; i < participantList.getItemCount(); i++) {
      ParticipantItem item=participantList.getItem(i);
      if (item == null)
        continue;
      Object data=item.getData();
      if (data instanceof ImChatWindowPartner) {
        String imAddress=((ImChatWindowPartner)data).getContactId();
        String newImAddress=newPartner.getContactId();
        if (newImAddress != null && imAddress != null) {
          result=newImAddress.equalsIgnoreCase(imAddress);
          if (result)
            break;
        }
      }
    }
    return result;
  }

  /**
   * The outer test avoids locking when the list is empty; the same test is repeated inside the
   * lock before the linear search by id.
   */
  public boolean hasExtension(String exId) {
    boolean result=false;
    if (enabledExts != null && enabledExts.size() > 0 && exId != null) {
      synchronized (enabledExts) {
        if (enabledExts != null && !enabledExts.isEmpty()) {
          Iterator itr=enabledExts.iterator();
          while (itr.hasNext()) {
            ListExtension ext=(ListExtension)itr.next();
            result=ext.getId().equals(exId);
            if (result)
              break;
          }
        }
      }
    }
    return result;
  }

  public void redraw() {
    pListViewer.getControl().redraw();
  }

  /**
   * Removes only the first extension with a matching id and skips entries whose id is null.
   */
  public void removeListExtension(String exId) {
    if (enabledExts == null || exId == null)
      return;
    for (int i=0; i < enabledExts.size(); i++) {
      ListExtension _ext=(ListExtension)enabledExts.get(i);
      if (_ext.getId() != null) {
        if (_ext.getId().equals(exId)) {
          enabledExts.remove(i);
          break;
        }
      }
    }
  }

  /**
   * get the list of loaded extensions
   * 
   * @return the enabled extensions, or null if none were added
   */
  public ListExtension[] getEnabledExtensions() {
    // Returns a new array each call, so changing it does not change enabledExts.
    if (enabledExts == null)
      return null;
    return (ListExtension[])enabledExts.toArray(new ListExtension[enabledExts.size()]);
  }

  /**
   * Created per list and disposed along with the viewer control.
   */
  LiveNameContextMenu liveNameCtxMenu;

  /**
   * Fed by the selection listener with the persons of the selected rows.
   */
  ISelectionProvider liveNameSelProvider;

  MenuManager liveNameMenuManager;

  /**
   * Registers the live-name context menu under this class's name on the list content and installs
   * its Menu on the participant list.
   */
  private void registerContextMenu() {
    liveNameCtxMenu=LiveNameServiceUtil.getLiveNameService().createLiveNameContextMenu();
    liveNameSelProvider=LiveNameUtil.getSelectionProvider();
    liveNameMenuManager=(MenuManager)liveNameCtxMenu.registerContextMenu(this.getClass().getName(),
        getTableViewer().getParticipantList().getContent(), liveNameSelProvider);
    getTableViewer().getParticipantList().setMenu(liveNameMenuManager.getMenu());
    pListViewer.getControl().addDisposeListener(new DisposeListener() {    // dispose the live name menu with the list
          @Override
          public void widgetDisposed(DisposeEvent arg0) {
              liveNameCtxMenu.dispose();
          }
    });
  }

  /**
   * The same manager whose Menu is set on the list; registerContextMenu fills it during
   * construction.
   */
  public IMenuManager getMenuManager() {
    return liveNameMenuManager;
  }

  /**
   * Only the first element counts; a partner with a person opens a separate conversation through
   * the people service.
   */
  private void handleDoubleClick(IStructuredSelection sel) {
    Object obj=sel.getFirstElement();
    if (obj instanceof ImChatWindowPartner) {
      ImChatWindowPartner partner=(ImChatWindowPartner)obj;
      if (partner.getPerson() != null) {
        PeopleUtil.getPeopleService().createConversation(partner.getPerson());
      }
    }
  }

  /**
   * Replaces the viewer's selection with this one partner; nothing happens when there is no
   * viewer.
   */
  protected void select(ImChatWindowPartner contact) {
    if (pListViewer != null) {
      IStructuredSelection selection=new StructuredSelection(contact);
      pListViewer.setSelection(selection);
    }
  }

}
