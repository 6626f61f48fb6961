/*
 * Works like the "pref_event_1_" panel but on the "pref_event_0_" keys, and adds a tray icon box
 * for the initial alert under option_3 next to the response tray box. The constructor fills the
 * boolean fields from AlertManagerPlugin. createNotificationControls creates the check boxes and
 * sets the labels of the inherited boxes directly. initializeValues and saveValues copy state
 * between fields and widgets in opposite directions, and saveValues also writes all nine keys.
 * resetDefaults takes defaults from the store and refreshes the widgets through initializeValues.
 * The sound file controls are enabled only while either sound box is ticked.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.alertmanager.AlertManagerPlugin;
import com.ibm.collaboration.realtime.alertmanager.NotifyWindowPreference;
import com.ibm.collaboration.realtime.alertmanager.strings.Messages;
import com.ibm.collaboration.realtime.ui.managedprefs.UIPreferencePair;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class AlertOneToOneChat extends NotifyWindowPreference {
  /**
   * Each box is null until createNotificationControls runs. Its paired boolean field below holds
   * the value when no box exists.
   */
  private Button              bringWindowFrontResp;
  private Button              flashWindowResp;
  private Button              sysTrayIcon;
  private Button              sysTrayIconResp;
  private Button              playSoundNew;
  private Button              playSoundResp;
  // Default values
  private boolean             bringWindowFrontRespValue = true;
  private boolean             flashWindowRespValue      = true;
  private boolean             sysTrayIconValue          = false;
  private boolean             sysTrayIconRespValue      = false;
  private boolean             playSoundNewValue         = true;
  private boolean             playSoundRespValue        = true;

  /**
   * Both sound boxes share this listener, which passes the OR of their current states to
   * enableSoundControls.
   */
  private SelectionAdapter    playSoundSel              = new SelectionAdapter() {
    public void widgetSelected(SelectionEvent e) {
      enableSoundControls(playSoundNew.getSelection() || playSoundResp.getSelection());
    };
  };

  /**
   * Stored values replace the field initializers. The tray box uses its own key, option_3,
   * separate from the response key, option_6.
   */
  public AlertOneToOneChat() {
    AlertManagerPlugin plugin = AlertManagerPlugin.getDefault();

    bringWindowFrontValue = plugin.getPrefAsBoolean("pref_event_0_option_1");
    bringWindowFrontRespValue = plugin.getPrefAsBoolean("pref_event_0_option_4");

    flashWindowValue = plugin.getPrefAsBoolean("pref_event_0_option_2");
    flashWindowRespValue = plugin.getPrefAsBoolean("pref_event_0_option_5");

    sysTrayIconValue = plugin.getPrefAsBoolean("pref_event_0_option_3");
    sysTrayIconRespValue = plugin.getPrefAsBoolean("pref_event_0_option_6");

    playSoundNewValue = plugin.getPrefAsBoolean("pref_event_0_playsound");
    playSoundRespValue = plugin.getPrefAsBoolean("pref_event_0_playsound_response");

    soundFileValue = plugin.getPref("pref_event_0_soundfile");

    // The sound file read from the plugin is passed through getValidSoundFileValue before use.
    soundFileValue = getValidSoundFileValue(soundFileValue);
  }

  /**
   * Sets fixed values: response window-to-front and flash on, both tray icon options off, both
   * sounds on. Each field changes, and so does its box when it exists and is not disposed. The
   * inherited bring-to-front and flash values are not touched, and nothing is saved until
   * saveValues.
   */
  public void optimizeAlerts() {
    bringWindowFrontRespValue = true;
    if (bringWindowFrontResp != null && !bringWindowFrontResp.isDisposed()) {
      bringWindowFrontResp.setSelection(true);
    }
    flashWindowRespValue = true;
    if (flashWindowResp != null && !flashWindowResp.isDisposed()) {
      flashWindowResp.setSelection(true);
    }
    sysTrayIconValue = false;
    if (sysTrayIcon != null && !sysTrayIcon.isDisposed()) {
      sysTrayIcon.setSelection(false);
    }
    sysTrayIconRespValue = false;
    if (sysTrayIconResp != null && !sysTrayIconResp.isDisposed()) {
      sysTrayIconResp.setSelection(false);
    }
    playSoundNewValue = true;
    if (playSoundNew != null && !playSoundNew.isDisposed()) {
      playSoundNew.setSelection(true);
    }
    playSoundRespValue = true;
    if (playSoundResp != null && !playSoundResp.isDisposed()) {
      playSoundResp.setSelection(true);
    }
  }

  public String getLabel() {
    return Messages.notification_preferences_tab2_table_item1;
  }

  /**
   * Unlike the event 1 panel, the inherited boxes are relabelled here right after creation instead
   * of in overrides. Each must already be assigned by createBringWindowFront or createFlashWindow.
   * createSound comes last, so the sound file controls follow the check boxes.
   */
  protected void createNotificationControls(Composite composite) {
    createBringWindowFront(composite);
    bringWindowFront.setText(Messages.notification_preferences_tab2_label15);
    bringWindowFrontResp = new Button(composite, SWT.CHECK);
    bringWindowFrontResp.setText(Messages.notification_preferences_tab2_label15a);

    createFlashWindow(composite);
    flashWindow.setText(Messages.notification_preferences_tab2_label16);
    flashWindowResp = new Button(composite, SWT.CHECK);
    flashWindowResp.setText(Messages.notification_preferences_tab2_label16a);

    sysTrayIcon = new Button(composite, SWT.CHECK);
    sysTrayIcon.setText(Messages.notification_preferences_tab2_label6a);
    sysTrayIconResp = new Button(composite, SWT.CHECK);
    sysTrayIconResp.setText(Messages.notification_preferences_tab2_label6b);

    playSoundNew = new Button(composite, SWT.CHECK);
    playSoundNew.setText(Messages.notification_preferences_tab2_label17);
    playSoundNew.addSelectionListener(playSoundSel);
    playSoundResp = new Button(composite, SWT.CHECK);
    playSoundResp.setText(Messages.notification_preferences_tab2_label17a);
    playSoundResp.addSelectionListener(playSoundSel);

    createSound(composite, false);
  }

  public boolean isVisible() {
    return true;
  }

  /**
   * Boxes that were never created leave their fields as loaded or reset, and those values are
   * written. The nine keys include the inherited bring-to-front, flash and sound file values, and
   * option_3 for the extra tray box.
   */
  @Override
  public void saveValues() {
    super.saveValues();
    if (bringWindowFrontResp != null) {
      bringWindowFrontRespValue = bringWindowFrontResp.getSelection();
    }
    if (flashWindowResp != null) {
      flashWindowRespValue = flashWindowResp.getSelection();
    }
    if (sysTrayIcon != null) {
      sysTrayIconValue = sysTrayIcon.getSelection();
    }
    if (sysTrayIconResp != null) {
      sysTrayIconRespValue = sysTrayIconResp.getSelection();
    }
    if (playSoundNew != null) {
      playSoundNewValue = playSoundNew.getSelection();
    }
    if (playSoundResp != null) {
      playSoundRespValue = playSoundResp.getSelection();
    }

    IPreferenceStore store = AlertManagerPlugin.getDefault().getPreferenceStore();
    store.setValue("pref_event_0_option_1", bringWindowFrontValue);
    store.setValue("pref_event_0_option_4", bringWindowFrontRespValue);
    store.setValue("pref_event_0_option_2", flashWindowValue);
    store.setValue("pref_event_0_option_5", flashWindowRespValue);
    store.setValue("pref_event_0_option_3", sysTrayIconValue);
    store.setValue("pref_event_0_option_6", sysTrayIconRespValue);
    store.setValue("pref_event_0_playsound", playSoundNewValue);
    store.setValue("pref_event_0_playsound_response", playSoundRespValue);
    store.setValue("pref_event_0_soundfile", soundFileValue);
  }

  /**
   * Fields first take the store defaults, then initializeValues shows them in any existing boxes,
   * and the result of super.resetDefaults is returned. The default sound file string is kept as
   * read, without the getValidSoundFileValue step the constructor applies.
   */
  @Override
  public boolean resetDefaults() {
    // Values we manage
    bringWindowFrontValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_0_option_1");
    bringWindowFrontRespValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_0_option_4");
    flashWindowValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_0_option_2");
    flashWindowRespValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_0_option_5");
    sysTrayIconValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_0_option_3");
    sysTrayIconRespValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_0_option_6");
    playSoundNewValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_0_playsound");
    playSoundRespValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_0_playsound_response");
    soundFileValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultString("pref_event_0_soundfile");

    initializeValues();

    return super.resetDefaults();
  }

  /**
   * After super handles its controls, every existing box takes the matching field value, including
   * the separate tray box.
   */
  @Override
  public void initializeValues() {
    super.initializeValues();
    if (bringWindowFrontResp != null) {
      bringWindowFrontResp.setSelection(bringWindowFrontRespValue);
    }
    if (flashWindowResp != null) {
      flashWindowResp.setSelection(flashWindowRespValue);
    }
    if (sysTrayIcon != null) {
      sysTrayIcon.setSelection(sysTrayIconValue);
    }
    if (sysTrayIconResp != null) {
      sysTrayIconResp.setSelection(sysTrayIconRespValue);
    }
    if (playSoundNew != null) {
      playSoundNew.setSelection(playSoundNewValue);
    }
    if (playSoundResp != null) {
      playSoundResp.setSelection(playSoundRespValue);
    }

    // This runs later on the UI thread via asyncExec and uses the boxes' state at that time. It
    // does nothing unless both sound boxes exist.
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        if (playSoundNew != null && playSoundResp != null) {
          enableSoundControls(playSoundNew.getSelection() || playSoundResp.getSelection());
        }
      }
    });
  }

  /**
   * Returns no page, and setPrefPage ignores what it is given.
   */
  public PreferencePage getPrefPage() {
    return null;
  }

  public void setPrefPage(PreferencePage prefPage) {
    // Does nothing
  }

  /**
   * Whether the sound file is editable is decided by the plugin for the event 0 sound file key.
   */
  protected boolean isSoundFileEditable() {
    return AlertManagerPlugin.getDefault().isEditable("pref_event_0_soundfile");
  }

  /**
   * Maps every widget to its key. The sound file field and the browse button both map to the sound
   * file key. Widgets not yet created are added as null.
   */
  protected List<UIPreferencePair> createWidgetPrefList() {
    List<UIPreferencePair> list = new ArrayList<UIPreferencePair>();

    list.add(new UIPreferencePair(bringWindowFront, "pref_event_0_option_1"));
    list.add(new UIPreferencePair(bringWindowFrontResp, "pref_event_0_option_4"));
    list.add(new UIPreferencePair(flashWindow, "pref_event_0_option_2"));
    list.add(new UIPreferencePair(flashWindowResp, "pref_event_0_option_5"));
    list.add(new UIPreferencePair(sysTrayIcon, "pref_event_0_option_3"));
    list.add(new UIPreferencePair(sysTrayIconResp, "pref_event_0_option_6"));
    list.add(new UIPreferencePair(playSoundNew, "pref_event_0_playsound"));
    list.add(new UIPreferencePair(playSoundResp, "pref_event_0_playsound_response"));
    list.add(new UIPreferencePair(soundFile, "pref_event_0_soundfile"));
    list.add(new UIPreferencePair(browseSound, "pref_event_0_soundfile"));

    return list;
  }

  /**
   * Disabling is always passed on, but enabling only when at least one sound box is ticked. Trace:
   * enabled true with only playSoundResp ticked gives playSound true and doEnable true, so the
   * controls are enabled. enabled true with neither box ticked gives doEnable false, and the call
   * does nothing. When playSoundNew is null, doEnable stays true. Reading playSoundResp relies on
   * it being created with playSoundNew.
   */
  protected void enableSoundControls(boolean enabled) {
    boolean doEnable = true;
    if (playSoundNew != null) {
      boolean playSound = playSoundNew.getSelection() || playSoundResp.getSelection();
      doEnable = (playSound && enabled || !enabled);
    }

    if (doEnable) {
      enableSoundControlsForce(enabled);
    }
  }
}
