/*
 * A chat window toolbar action that shows or hides the transcript area of a multi-party chat, and
 * flags a pending incoming message by blinking its icon and adding the sender to its tooltip.
 * Binding to a chat window through setChatWindowHandler adds a shell resize listener that
 * refreshes the image and tooltip, and registers a listener for window-closed message events. When
 * such an event names this action's conversation, chatWindowClosed removes the resize listener on
 * the UI thread and deregisters the event listener. Image and tooltip are computed on each request
 * from the handler's hideChatArea flag and the hasIncoming field.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chat.actions.ChatWindowAction;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventAdapter;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.ui.util.ImageCache;
import com.ibm.collaboration.realtime.ui.util.SwtUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;

/**
 * Action that triggers the toggling of the text transcript.
 */
public class ToggleTranscriptArea extends ChatWindowAction {
  public static final String ID = "com.ibm.collaboration.realtime.chatwindow.toggleTranscript"; //$NON-NLS-1$

  /**
   * Holds a pending incoming message, and is also flipped by the blink job to alternate between
   * the two icons shown while the area is hidden.
   */
  private boolean hasIncoming = false;
  /**
   * Counts blink job runs; the job stops rescheduling once this reaches BLINK_MAX.
   */
  private int blink = 0;
  private static final int BLINK_MAX = 6;
  private boolean clicked = false;
  private MyControlAdapter controlAdapter;
  private ImChatWindowHandler myChatwindow;
  private MessageEventMgr msgEventMgr;

  public ToggleTranscriptArea() {
  }

   /**
    * Method setIncoming
    *
    * @param hasIncoming
    *          whether an incoming message is pending; starts the icon blinking
    */
   public void setIncoming(boolean hasIncoming) {
     this.hasIncoming = hasIncoming;
     // Fires at once because the tooltip text depends on hasIncoming and the latest sender.
     firePropertyChange(IAction.TOOL_TIP_TEXT, null, null);
     if (this.hasIncoming) {
       // Resetting to zero gives each call a full run of BLINK_MAX toggles.
       blink = 0;
       UIJob job = new UIJob(ToggleTranscriptArea.ID) {

         /*
          * (non-Javadoc)
          *
          * @see
          * org.eclipse.ui.progress.UIJob#runInUIThread
          * (org.eclipse.core.runtime.IProgressMonitor)
          */
         public IStatus runInUIThread(IProgressMonitor monitor) {
           // Each run toggles hasIncoming and refreshes the image, 500 ms apart; runs 1 to 5
           // reschedule and run 6 stops, so the icon changes six times over about three seconds.
           blink++;
           ToggleTranscriptArea.this.hasIncoming = !ToggleTranscriptArea.this.hasIncoming;
           firePropertyChange(IAction.IMAGE, null, null);
           if (blink < BLINK_MAX) {
             schedule(500);
           } else {
             // Six toggles starting from true already end at true; this assignment and the extra
             // image event fix the final icon on the incoming state whatever other code set
             // meanwhile.
             ToggleTranscriptArea.this.hasIncoming = true;
             firePropertyChange(IAction.IMAGE, null, null);
           }
           return Status.OK_STATUS;
         }

       };
       // A system job is kept out of the Eclipse progress views.
       job.setSystem(true);
       job.schedule(500);
     }
   }

   /**
    * Method isVisible
    *
    * @return the visible status
    *
    */
   public boolean isVisible() {
     boolean rc = false;
     // The action is visible only in multi-chat windows.
     rc = getChatWindowHandlerInternal().isMultiChat();
     return rc;
   }

   public void run() {
     clicked = true;
     boolean hideChatArea = getChatWindowHandlerInternal().hideChatArea;
     // Passes the negation of the handler's current hideChatArea flag to setChatDisabled.
     getChatWindowHandlerInternal().setChatDisabled(!hideChatArea);
   }

   /*
    * (non-Javadoc)
    *
    * @see org.eclipse.jface.action.Action#getToolTipText()
    */
   public String getToolTipText() {
     String ret = null;

     if (getChatWindowHandlerInternal().hideChatArea) {
       if (hasIncoming) {
         // Builds a three-line tooltip: header, latest sender, then the show-transcript label.
         StringBuffer hoverText = new StringBuffer(100);
         hoverText.append(Messages.systray_message_header).append(
             "\n"); //$NON-NLS-1$
         hoverText.append(getChatWindowHandlerInternal()
             .getLatestSender()).append("\n"); //$NON-NLS-1$
         hoverText.append(Messages.showTranscriptArea);
         ret = hoverText.toString();
       } else {
         ret = Messages.showTranscriptArea;
       }
     } else {
       // Reading the tooltip while the area is shown clears the pending flag.
       hasIncoming = false;
       ret = Messages.hideTranscriptArea;
     }
     return ret;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * org.eclipse.jface.action.Action#getImageDescriptor()
    */
   public ImageDescriptor getImageDescriptor() {
     ImageDescriptor id;
     // Hidden with incoming uses the open-transcript icon; otherwise the open and close window
     // icons are swapped when a bidirectional UI is running.
     if (getChatWindowHandlerInternal().hideChatArea) {
       if (hasIncoming) {
         id = ImageCache
             .getImageDescriptor(
                       ImChatPlugin.getDefault(),
                       "images/Chat_Transcript_Win_Open.png"); //$NON-NLS-1$
       } else {
         if (SwtUtils.isRunningBidiUI()) {
           id = ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
               "images/Chat_Window_Close.png"); //$NON-NLS-1$
        } else {
          id = ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
              "images/Chat_Window_Open.png"); //$NON-NLS-1$
        }
      }
    } else {
      if (SwtUtils.isRunningBidiUI()) {
        id = ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
            "images/Chat_Window_Open.png"); //$NON-NLS-1$
      } else {
        id = ImageCache.getImageDescriptor(ImChatPlugin.getDefault(),
            "images/Chat_Window_Close.png"); //$NON-NLS-1$
      }
    }

    // Under high contrast the chosen descriptor is replaced by a scaled one.
    if (SwtUtils.usingHighContrast()) {
      id = SwtUtils.getScaledImageDescriptor(id);
    }
    
    return id;
  }
  
  public void setChatWindowHandler(ChatWindowHandler chatWindowHandler) {
    super.setChatWindowHandler(chatWindowHandler);
    // The cast requires an ImChatWindowHandler; any other handler type throws ClassCastException.
    myChatwindow = (ImChatWindowHandler) chatWindowHandler;
    // getControlAdapter hands out a single instance, so the same listener can be removed when the
    // window closes.
    myChatwindow.getShell().addControlListener(getControlAdapter());
    registerMessageEventListener();
  }

  /**
   * Returns the shell resize listener, creating it on first use.
   */
  private ControlAdapter getControlAdapter() {
    if (controlAdapter == null) {
      controlAdapter = new MyControlAdapter();
    }

    return controlAdapter;
  }

  /**
   * Registers a message manager for handling IM conversation messages.
   */
  protected void registerMessageEventListener() {
    // The null check keeps a repeated setChatWindowHandler call from registering a second
    // listener.
    if (msgEventMgr == null) {
      msgEventMgr = new MessageEventMgr();
      MessageProcessor.getInstance().registerEventListener(
          MessageEventConstants.ImWindowClosed, msgEventMgr);
    }
  }

  /**
   * Determines if operation was performed by a mouse click.
   */
  public boolean wasClicked() {
    return clicked;
  }

  /**
   * This method is invoked when the chat window this action belongs to is closed.
   */
  private void chatWindowClosed() {
    if (myChatwindow != null && controlAdapter != null) {
      final Shell shell = myChatwindow.getShell();
      if (shell != null && !shell.isDisposed() && shell.getDisplay() != null
          && !shell.getDisplay().isDisposed()) {
        // SWT widgets must be used on their display's thread, so removal is posted with asyncExec;
        // the adapter field is cleared only inside that runnable.
        shell.getDisplay().asyncExec(new Runnable() {
          /*
           * (non-Javadoc)
           *
           * @see java.lang.Runnable#run()
           */
          public void run() {
            if (!shell.isDisposed()) {
              shell.removeControlListener(controlAdapter);
              controlAdapter = null;
            }
          }
        });
      }
      // Cleared right away, while controlAdapter stays set until the posted runnable runs.
      myChatwindow = null;
    }

    if (msgEventMgr != null) {
      // Deregistering stops further window-closed events reaching this action.
      MessageProcessor.getInstance().deRegisterEventListener(
          MessageEventConstants.ImWindowClosed, msgEventMgr);
      msgEventMgr = null;
    }
  }

  private class MyControlAdapter extends ControlAdapter {
    /**
     * Any shell resize makes the image and tooltip be read again.
     */
    public void controlResized(ControlEvent event) {
      firePropertyChange(IAction.IMAGE, null, null);
      firePropertyChange(IAction.TOOL_TIP_TEXT, null, null);
    }
  };

  /**
   * Class responsible for handling any IM message.
   */
  private class MessageEventMgr extends MessageEventAdapter {
    public boolean handleMessageEvent(MessageEvent event) {
      boolean handled = false;
      // Events of other types return false.
      if (event.matches(MessageEventConstants.ImWindowClosed)) {
        handleImWindowClosed(event);
        handled = true;
      }
      return handled;
    }

    /**
     * Handles a chat window being closed message.
     *
     * @param event
     *          message event from broker
     */
    private void handleImWindowClosed(MessageEvent event) {
      String convId = (String) event
          .getProperty("conversationID"); //$NON-NLS-1$
      // A missing conversationID property, or one for another conversation, is ignored.
      if ((convId != null) && convId.equals(getConversationId())) {
        chatWindowClosed();
      }
    }
  }
}
