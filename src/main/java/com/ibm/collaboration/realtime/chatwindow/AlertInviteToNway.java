/*
 * Keeps the notification settings stored under the "pref_event_1_" keys of AlertManagerPlugin and
 * shows them as check boxes next to the inherited bring-to-front, flash and sound file controls.
 * The constructor loads the stored values into boolean fields. createNotificationControls builds
 * the widgets. initializeValues copies the fields into the widgets. saveValues reads the widgets
 * back into the fields and writes every key to the preference store. resetDefaults reloads the
 * store defaults and then calls initializeValues. The fields and the widgets are two copies of the
 * same state, so each method guards against widgets that do not exist yet.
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

public class AlertInviteToNway extends NotifyWindowPreference {

  /**
   * These boxes stay null until createNotificationControls runs, which is why every method that
   * touches them checks for null first. Until then, the boolean fields below are the only record
   * of their values.
   */
  private Button              bringWindowFrontResp;
  private Button              flashWindowResp;
  private Button              sysTrayIconResp;
  private Button              playSoundNew;
  private Button              playSoundResp;
  // Defaults
  private boolean             bringWindowFrontRespValue = true;
  private boolean             flashWindowRespValue      = true;
  private boolean             sysTrayIconRespValue      = false;
  private boolean             playSoundNewValue         = true;
  private boolean             playSoundRespValue        = true;

  /**
   * Both sound check boxes share this listener. Ticking or clearing either box asks
   * enableSoundControls to match the OR of the two boxes at that moment.
   */
  private SelectionAdapter    playSoundSel              = new SelectionAdapter() {
    public void widgetSelected(SelectionEvent e) {
      enableSoundControls(playSoundNew.getSelection() || playSoundResp.getSelection());
    };
  };

  /**
   * The stored preferences overwrite the field initializers, so those defaults only last until
   * this body runs. bringWindowFrontValue, flashWindowValue and soundFileValue are inherited
   * fields.
   */
  public AlertInviteToNway() {
    AlertManagerPlugin plugin = AlertManagerPlugin.getDefault();

    bringWindowFrontValue = plugin.getPrefAsBoolean("pref_event_1_option_1");

    bringWindowFrontRespValue = plugin.getPrefAsBoolean("pref_event_1_option_4");

    flashWindowValue = plugin.getPrefAsBoolean("pref_event_1_option_2");

    flashWindowRespValue = plugin.getPrefAsBoolean("pref_event_1_option_5");

    sysTrayIconRespValue = plugin.getPrefAsBoolean("pref_event_1_option_6");

    playSoundNewValue = plugin.getPrefAsBoolean("pref_event_1_playsound");
    playSoundRespValue = plugin.getPrefAsBoolean("pref_event_1_playsound_response");

    soundFileValue = plugin.getPref("pref_event_1_soundfile");

    // The raw stored path is passed through getValidSoundFileValue before it is kept.
    soundFileValue = getValidSoundFileValue(soundFileValue);
  }

  /**
   * Sets the response alerts and both sound options to fixed values: window to front and flash on,
   * tray icon off, both sounds on. Each field is updated, and so is its box when the box exists
   * and is not disposed. bringWindowFrontValue and flashWindowValue are left unchanged. Nothing
   * reaches the store until saveValues.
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

  /**
   * The order of creation sets the order in the composite: each inherited control is followed by
   * its response box, then come the tray box and the two sound boxes, and createSound adds the
   * sound file controls last.
   */
  protected void createNotificationControls(Composite composite) {
    createBringWindowFront(composite);
    bringWindowFrontResp = new Button(composite, SWT.CHECK);
    bringWindowFrontResp.setText(Messages.notification_preferences_tab2_label7a);

    createFlashWindow(composite);
    flashWindowResp = new Button(composite, SWT.CHECK);
    flashWindowResp.setText(Messages.notification_preferences_tab2_label8a);

    sysTrayIconResp = new Button(composite, SWT.CHECK);
    sysTrayIconResp.setText(Messages.notification_preferences_tab2_label6b);

    playSoundNew = new Button(composite, SWT.CHECK);
    playSoundNew.setText(Messages.notification_preferences_tab2_label14);
    playSoundNew.addSelectionListener(playSoundSel);
    playSoundResp = new Button(composite, SWT.CHECK);
    playSoundResp.setText(Messages.notification_preferences_tab2_label14a);
    playSoundResp.addSelectionListener(playSoundSel);

    createSound(composite, false);
  }

  public String getLabel() {
    return Messages.notification_preferences_tab2_table_item2;
  }

  public boolean isVisible() {
    return true;
  }

  /**
   * Relies on super having assigned bringWindowFront before its label is replaced with this
   * event's text.
   */
  @Override
  protected void createBringWindowFront(Composite composite) {
    super.createBringWindowFront(composite);
    bringWindowFront.setText(Messages.notification_preferences_tab2_label7);
  }

  @Override
  protected void createFlashWindow(Composite composite) {
    super.createFlashWindow(composite);
    flashWindow.setText(Messages.notification_preferences_tab2_label8);
  }

  /**
   * Widget state is copied into the fields only for boxes that exist. If the controls were never
   * built, the constructor or reset values are what get stored. All eight keys are then written,
   * including the inherited bring-to-front, flash and sound file values.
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
    store.setValue("pref_event_1_option_1", bringWindowFrontValue);
    store.setValue("pref_event_1_option_4", bringWindowFrontRespValue);
    store.setValue("pref_event_1_option_2", flashWindowValue);
    store.setValue("pref_event_1_option_5", flashWindowRespValue);
    store.setValue("pref_event_1_option_6", sysTrayIconRespValue);
    store.setValue("pref_event_1_playsound", playSoundNewValue);
    store.setValue("pref_event_1_playsound_response", playSoundRespValue);
    store.setValue("pref_event_1_soundfile", soundFileValue);
  }

  /**
   * Loads each key's default from the store into the fields, calls initializeValues so any
   * existing boxes show them, and returns whatever super.resetDefaults returns. The default sound
   * file is used as stored, without the getValidSoundFileValue step the constructor applies.
   */
  @Override
  public boolean resetDefaults() {
    // Values we manage
    bringWindowFrontValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_1_option_1");
    bringWindowFrontRespValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_1_option_4");
    flashWindowValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_1_option_2");
    flashWindowRespValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_1_option_5");
    sysTrayIconRespValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_1_option_6");
    playSoundNewValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_1_playsound");
    playSoundRespValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean("pref_event_1_playsound_response");
    soundFileValue = AlertManagerPlugin.getDefault().getPreferenceStore()
        .getDefaultString("pref_event_1_soundfile");

    initializeValues();
    return super.resetDefaults();
  }

  /**
   * Super updates its own controls first, then each response and sound box that exists takes its
   * field value.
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
    if (sysTrayIconResp != null) {
      sysTrayIconResp.setSelection(sysTrayIconRespValue);
    }
    if (playSoundNew != null) {
      playSoundNew.setSelection(playSoundNewValue);
    }
    if (playSoundResp != null) {
      playSoundResp.setSelection(playSoundRespValue);
    }

    // asyncExec runs this later on the UI thread and reads the boxes as they stand at that time.
    // It needs both sound boxes, so before createNotificationControls it does nothing.
    Display.getDefault().asyncExec(new Runnable() {
      public void run() {
        if (playSoundNew != null && playSoundResp != null) {
          enableSoundControls(playSoundNew.getSelection() || playSoundResp.getSelection());
        }
      }
    });
  }

  public void setErrorMessage() {
    // Do nothing
  }

  /**
   * No page is returned, and setPrefPage below discards its argument, so this panel holds no page
   * reference.
   */
  public PreferencePage getPrefPage() {
    return null;
  }

  public void setPrefPage(PreferencePage prefPage) {
    // Does nothing
  }

  /**
   * The plugin decides per key whether the sound file can be edited; here the key is the event 1
   * sound file.
   */
  protected boolean isSoundFileEditable() {
    return AlertManagerPlugin.getDefault().isEditable("pref_event_1_soundfile");
  }

  /**
   * Pairs each widget with its preference key. The sound file field and the browse button share
   * one key. A widget that is still null when this runs is added to the list as null.
   */
  protected List<UIPreferencePair> createWidgetPrefList() {
    List<UIPreferencePair> list = new ArrayList<UIPreferencePair>();

    list.add(new UIPreferencePair(bringWindowFront, "pref_event_1_option_1"));
    list.add(new UIPreferencePair(bringWindowFrontResp, "pref_event_1_option_4"));
    list.add(new UIPreferencePair(flashWindow, "pref_event_1_option_2"));
    list.add(new UIPreferencePair(flashWindowResp, "pref_event_1_option_5"));
    list.add(new UIPreferencePair(sysTrayIconResp, "pref_event_1_option_6"));
    list.add(new UIPreferencePair(playSoundNew, "pref_event_1_playsound"));
    list.add(new UIPreferencePair(playSoundResp, "pref_event_1_playsound_response"));
    list.add(new UIPreferencePair(soundFile, "pref_event_1_soundfile"));
    list.add(new UIPreferencePair(browseSound, "pref_event_1_soundfile"));

    return list;
  }

  /**
   * A request to enable goes through only when a sound box is ticked, while a request to disable
   * always does. Trace: enabled true with both boxes clear gives playSound false and doEnable
   * false, so nothing changes. enabled false gives doEnable true, so the controls are forced off.
   * With playSoundNew null, the request passes straight on. Reading playSoundResp relies on it
   * being created together with playSoundNew.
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
