/*
 * Reacts to incoming chat messages by reading alert preferences and driving desktop notifications
 * through SWT. It can show or raise a window found by its exact title, flash that window's taskbar
 * entry, blink a shared tray item with a per-partner tooltip, and play a pre-registered sound. One
 * lazily created instance holds all the state: the preference store, the tray item, the blinking
 * partner, and the audio manager. Loading the class creates that instance and schedules a
 * background job that resolves the sound file and registers it. Callers pass the unread count and
 * partner to getUserPreferences, which picks the P2P or N-way option keys and queues each visible
 * effect on the UI thread with asyncExec.
 */
package com.ibm.collaboration.realtime.chatwindow.conversation;

import com.ibm.collaboration.realtime.alertmanager.AlertManagerPlugin;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.ibm.collaboration.realtime.ui.util.tray.BlinkingTrayItem;
import com.ibm.collaboration.realtime.ui.util.window.WindowUtils;
import com.ibm.collaboration.realtime.ui.webchatrouting.LaunchAction;
import com.ibm.collaboration.realtime.ui.webchatrouting.WebChatInfoMessage;
import com.ibm.collaboration.realtime.ui.webchatrouting.WebChatLaunch;
import com.ibm.collaboration.realtime.util.AudioManager;
import com.ibm.collaboration.realtime.util.MultilineTextBuffer;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;

/**
 * Integrated Web Notification Utils for P2P and N-Way Chat only.
 * Handles visibility, taskbar flashing, tray icon, and sound notification.
 */
public class IntegratedWebNotificationUtils {

    /**
     * Shared instance, created on the first call to getNotificationUtilInstance. The static block
     * below makes that call while the class initializes, so the instance normally exists before
     * any outside caller asks for it.
     */
    private static IntegratedWebNotificationUtils notificationUtils = null;

    /**
     * Named after the package and kept package-visible, so the nested listener logs through the
     * same logger.
     */
    final static Logger logger = Logger.getLogger(IntegratedWebNotificationUtils.class.getPackage().getName());

    /**
     * Null until initializeSoundOnStartup or getUserPreferences assigns it. handlePlaySoundForP2P
     * and handlePlaySoundForNWay dereference it without assigning it themselves.
     */
    private IPreferenceStore notificationPrefStore = null;
    /**
     * Created once, on the UI thread, by the first showTrayIcon call. Every later show, hide or
     * tray click reuses this same item.
     */
    private BlinkingTrayItem item;

    /**
     * Gives callers the manager that holds the received-message clip under
     * audio_MessageReceivedKey.
     */
    public AudioManager getAudioManager() {
        return _audioManager;
    }

    // track who is currently blinking the tray
    private final Set<String> blinkingPartners = new HashSet<>();
    /**
     * Alias that the tray click handler acts on. showTrayIcon sets it when blinking starts. It is
     * cleared after a click, or by a hide call for the same alias. blinkingPartners is cleared
     * before each add, so it holds at most this one alias.
     */
    private String currentBlinkingPartner = null;

    /**
     * Holds the clip that the startup job registers; playReceiveSound plays it back by the same
     * key.
     */
    AudioManager _audioManager = new AudioManager();

    /**
     * Single key used both to register the clip and to play it.
     */
    protected final static String audio_MessageReceivedKey = "MessageReceived";

    /**
     * Raw preference value read by the sound job, kept as given before any path is resolved.
     */
    private String _local_alertSoundFile = null;
    /**
     * Static and set to true only after a readable file has been registered. If the job fails or
     * the file is missing, the flag stays false and a later initializeSoundOnStartup call
     * schedules the job again.
     */
    private static boolean soundInitialized = false;

    /**
     * Private so that the only way to get an instance is getNotificationUtilInstance.
     */
    private IntegratedWebNotificationUtils() {
    }

    static {
        // Static block to trigger sound initialization when the class is loaded
        try {
            // Runs once when the class is loaded: it creates the shared instance and schedules the
            // sound job. Any exception is logged and swallowed so that class initialization still
            // completes.
            logger.log(Level.FINE, "Initializing IntegratedWebNotificationUtils static block");
            getNotificationUtilInstance().initializeSoundOnStartup();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in static sound initialization block", e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static IntegratedWebNotificationUtils getNotificationUtilInstance() {
        if (notificationUtils == null) {
            logger.log(Level.INFO, "Creating new IntegratedWebNotificationUtils Singleton instance");
            notificationUtils = new IntegratedWebNotificationUtils();
        }
        return notificationUtils;
    }

    /**
     * Initialize the notification sound in a background job, unless it is already initialized.
     */
    public void initializeSoundOnStartup() {
        logger.log(Level.INFO, "initializeSoundOnStartup called - soundInitialized: {0}", soundInitialized);
        // Returns early once a clip is registered. Calls made while a job is still running are not
        // blocked by this flag, because it turns true only at the end of a successful job.
        if (soundInitialized) {
            return; // Already initialized
        }
        
        // Fetched on the calling thread before the job is scheduled. The job reads this field
        // rather than fetching the store again.
        notificationPrefStore = AlertManagerPlugin.getDefault().getPreferenceStore();
        
        // Resolves the file off the UI thread. The order is: the preference value, first under the
        // install directory and then through OSUtils.getFilePath; if nothing is found, the bundled
        // default. The clip is registered only if the final path is readable.
        Job job = new Job("Initialize Chat Notification Sound") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                logger.log(Level.INFO, "Starting sound initialization job");
                try {
                    _local_alertSoundFile = notificationPrefStore.getString("pref_event_0_soundfile");
                    logger.log(Level.INFO, "Sound file from preferences: {0}", _local_alertSoundFile);
                    String localfilePath = null;

                    if (_local_alertSoundFile != null && !_local_alertSoundFile.trim().isEmpty()) {
                        // Values starting with "audio" are taken as relative to the install
                        // directory. For example, "audio/ding.wav" becomes installPath + separator
                        // + "audio/ding.wav". If that file is missing or unreadable,
                        // OSUtils.getFilePath is asked to resolve the raw value against the alert
                        // plugin.
                        if (_local_alertSoundFile.startsWith("audio")) {
                            localfilePath = OSUtils.getInstallPath() + File.separator + _local_alertSoundFile;
                            logger.log(Level.FINE, "Checking install path: {0}", localfilePath);

                            File soundFile = new File(localfilePath);
                            if (!soundFile.exists() || !soundFile.canRead()) {
                                logger.log(Level.WARNING, "Sound file not found at install path: {0}", localfilePath);
                                localfilePath = null;
                            }

                            if (localfilePath == null) {
                                localfilePath = OSUtils.getFilePath(AlertManagerPlugin.getDefault(), _local_alertSoundFile);
                                logger.log(Level.FINE, "Trying alternate path: {0}", localfilePath);
                            }
                        } else {
                            // A relative value gets a user-home candidate path. The separator is
                            // added only when the value does not already begin with one, so
                            // "snd.wav" and "\snd.wav" both yield home + "\snd.wav" on a backslash
                            // platform.
                            if (!new File(_local_alertSoundFile).isAbsolute()) {
                                if (_local_alertSoundFile.startsWith(File.separator)) {
                                    localfilePath = System.getProperty("user.home") + _local_alertSoundFile;
                                } else {
                                    localfilePath = System.getProperty("user.home") + File.separator + _local_alertSoundFile;
                                }
                                logger.log(Level.FINE, "Using user home path: {0}", localfilePath);
                            }
                            // The path carried forward from this branch is whatever
                            // OSUtils.getFilePath returns for the raw preference value.
                            localfilePath = OSUtils.getFilePath(AlertManagerPlugin.getDefault(), _local_alertSoundFile);
                        }
                    }

                    // Reached when the preference is empty or blank, or when no lookup produced a
                    // path. The default "audio/alert.wav" is tried under the install directory
                    // first. If it is missing, the plugin file path is joined directly to it, with
                    // no separator added between them.
                    if (localfilePath == null) {
                        logger.log(Level.INFO, "Using default sound file");
                        String filePath = "audio" + File.separator + "alert.wav";
                        localfilePath = OSUtils.getInstallPath() + File.separator + filePath;

                        if (!new File(localfilePath).exists()) {
                            localfilePath = AlertManagerPlugin.getDefault().getPluginFilePath() + filePath;
                            logger.log(Level.FINE, "Default sound path: {0}", localfilePath);
                        }
                    }

                    // localfilePath is non-null here, because every null outcome above falls into
                    // the default branch. Only a readable file is registered; otherwise the
                    // failure is logged and soundInitialized stays false.
                    File finalSoundFile = new File(localfilePath);
                    if (!finalSoundFile.exists() || !finalSoundFile.canRead()) {
                        logger.log(Level.SEVERE, "Sound file not found or not readable from path: {0}", localfilePath);
                    } else {
                        // Removing before adding lets a repeated successful run replace the
                        // earlier clip under the same key.
                        _audioManager.removeAudioClip(audio_MessageReceivedKey);
                        _audioManager.addAudioClip(audio_MessageReceivedKey, localfilePath);
                        soundInitialized = true; // Mark as initialized after successful setup
                        logger.log(Level.INFO, "Notification sound initialized successfully: {0}", localfilePath);
                    }
                } catch (Exception e) {
                    // Any failure is only logged. The job still returns OK_STATUS, so the job
                    // framework reports no error.
                    logger.log(Level.SEVERE, "Failed to initialize sound: " + e.getMessage(), e);
                }
                return Status.OK_STATUS;
            }
        };
        // A system job is hidden from the platform's progress views, so startup shows no progress
        // entry for it.
        job.setSystem(true);
        job.schedule();
        logger.log(Level.FINE, "Sound initialization job scheduled");
    }

    /**
     * Does nothing visible unless chatUnread is above zero. Each of the three options is read and
     * applied on its own. For example, an N-way call with unread 3, option_4 off, option_5 on and
     * option_6 on makes the window visible without raising it, flashes the taskbar, and blinks the
     * tray for the partner. Sound is not played here; the handlePlaySound methods do that.
     */
    public void getUserPreferences(long chatUnread, String partner, boolean isNway) {
        logger.log(Level.INFO,
            "UserPreferences - unreadCount: {0}, partner: {1}, isNwayChat: {2}", new Object[] { chatUnread, partner, isNway });

        // The store is fetched again on every call. This also guarantees the field is set for the
        // handlePlaySound methods that follow.
        notificationPrefStore = AlertManagerPlugin.getDefault().getPreferenceStore();
        // Maps the flag to the preference key family: 1 selects the "pref_event_1_" keys, 0
        // selects the "pref_event_0_" keys.
        final int connectType = isNway ? 1 : 0;

        if (connectType == 1) {
            // NWAY
            logger.log(Level.FINE, "Processing N-way chat preferences");
            // IS Bring to Front Enabled
            boolean isBringToFront = notificationPrefStore.getBoolean("pref_event_1_option_4");
            logger.log(Level.FINE, "Is N-way bring to front enabled: {0}", isBringToFront);
            // With unread messages the window always receives one of the two treatments: it is
            // raised when option_4 is set, and otherwise only made visible.
            if (chatUnread > 0) {
                if (isBringToFront) {
                    logger.log(Level.INFO, "Is Bringing window to front for N-way chat");
                    bringToFront();
                } else {
                    setShellVisible();
                }
            }

            // IS Flashing Enabled
            boolean isFlashingEnabled = notificationPrefStore.getBoolean("pref_event_1_option_5");
            logger.log(Level.FINE, "N-way flash enabled: {0}", isFlashingEnabled);
            if (isFlashingEnabled && chatUnread > 0) {
                logger.log(Level.INFO, "Flashing taskbar icon for N-way chat");
                flashTaskbarIcon();
            }

            // IS Tray Icon Enabled
            boolean isIconEnabled = notificationPrefStore.getBoolean("pref_event_1_option_6");
            logger.log(Level.FINE, "N-way tray enabled: {0}", isIconEnabled);
            // The map carries the unread count and the partner alias into the tooltip entry that
            // showTrayIcon appends for this partner.
            if (isIconEnabled && chatUnread > 0) {
                HashMap<String, Object> context = new HashMap<>();
                context.put("UNREAD_COUNT", chatUnread);
                context.put("PARTNER_ALIAS", partner);
                logger.log(Level.INFO, "Showing tray icon for N-way chat - partner: {0}", partner);
                showTrayIcon(true, partner, context);
            }

        } else {
            // P2P
            logger.log(Level.FINE, "Processing P2P chat preferences");
            // IS Bring to Front Enabled
            boolean isBringToFront = notificationPrefStore.getBoolean("pref_event_0_option_4");
            // Same three steps as the N-way branch, reading the event_0 keys instead.
            logger.log(Level.INFO, "Is P2P bring to front enabled: {0}", isBringToFront);
            if (chatUnread > 0) {
                if (isBringToFront) {
                    logger.log(Level.FINE, "Bringing window to front for P2P chat");
                    bringToFront();
                } else {
                    setShellVisible();
                }
            }

            // IS Flashing Enabled
            boolean isFlashingEnabled = notificationPrefStore.getBoolean("pref_event_0_option_5");
            logger.log(Level.INFO, "Is P2P flash enabled: {0}", isFlashingEnabled);
            if (isFlashingEnabled && chatUnread > 0) {
                logger.log(Level.FINE, "Flashing taskbar icon for P2P chat");
                flashTaskbarIcon();
            }

            // IS Tray Icon Enabled
            boolean isIconEnabled = notificationPrefStore.getBoolean("pref_event_0_option_6");
            logger.log(Level.INFO, "Is P2P tray enabled: {0}", isIconEnabled);
            if (isIconEnabled && chatUnread > 0) {
                HashMap<String, Object> context = new HashMap<>();
                context.put("UNREAD_COUNT", chatUnread);
                context.put("PARTNER_ALIAS", partner);
               logger.log(Level.INFO, "Showing tray icon for P2P chat - partner: {0}", partner);
                showTrayIcon(true, partner, context);
            }
        }
    }

    /**
     * Plays the clip only when "pref_event_0_playsound_response" is true. It relies on
     * notificationPrefStore having been assigned earlier by the startup path or by
     * getUserPreferences.
     */
    public void handlePlaySoundForP2P() {
        logger.log(Level.INFO, "handlePlaySoundForP2P called");
        boolean isSoundEnabled = notificationPrefStore.getBoolean("pref_event_0_playsound_response");
        logger.log(Level.INFO, "IS P2P play sound enabled: {0}", isSoundEnabled);
        if (isSoundEnabled) {
            logger.log(Level.FINE, "Playing sound for P2P chat");
            playReceiveSound();
        }
    }

    /**
     * N-way counterpart of handlePlaySoundForP2P, gated by the event_1 play-sound key.
     */
    public void handlePlaySoundForNWay() {
        logger.log(Level.INFO, "handlePlaySoundForNWay called");
        boolean isSoundEnabled = notificationPrefStore.getBoolean("pref_event_1_playsound_response");
        logger.log(Level.INFO, "N-way play sound enabled: {0}", isSoundEnabled);
        if (isSoundEnabled) {
            logger.log(Level.FINE, "Playing sound for N-way chat");
            playReceiveSound();
        }
    }

    /**
     * Scans every shell of the default display and returns the first non-disposed one whose text
     * exactly equals the fixed title. It returns null when the display is gone or no shell
     * matches. Shell.getText must run on the UI thread, and every caller here invokes it inside
     * asyncExec.
     */
    private Shell getChatWindowShell() {
        Display display = Display.getDefault();
        if (display == null || display.isDisposed()) {
            logger.log(Level.WARNING, "Display not available - display null?: {0}, disposed?: {1}",
                new Object[]{display == null, display != null && display.isDisposed()});
            return null;
        }

        // Matching is exact and case-sensitive, so a window whose title has any prefix or suffix
        // is not found.
        final String ChatWindowTitle = "HCL Sametime Connect";

        for (Shell shell : display.getShells()) {
            if (shell != null && !shell.isDisposed()) {
                String title = shell.getText();
                if (ChatWindowTitle.equals(title)) {
                    logger.log(Level.FINE, "Found chat window shell");
                    return shell;
                }
            }
        }

        logger.log(Level.WARNING, "No visible shell found with title: {0}", ChatWindowTitle);
        return null;
    }

    /**
     * Only makes the matched window visible; it neither raises nor activates it.
     */
    private void setShellVisible() {
        Display display = Display.getDefault();
        if (display == null || display.isDisposed()) {
            logger.log(Level.WARNING, "Display not available for setShellVisible");
            return;
        }
        // Queued with asyncExec, so the caller returns at once and the shell lookup runs later on
        // the UI thread.
        display.asyncExec(() -> {
            try {
                Shell shell = getChatWindowShell();
                if (shell == null) {
                    logger.log(Level.WARNING, "No shell found to set visible");
                    return;
                }
                if (!shell.isVisible()) {
                    shell.setVisible(true);
                    logger.log(Level.INFO, "Shell visibility set to true");
                } else {
                    logger.log(Level.FINE, "Shell already visible");
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error setting shell visible", e);
                e.printStackTrace();
            }
        });
    }

    /**
     * Raises the matched window while trying not to take focus away from whatever the user is
     * working in.
     */
    private void bringToFront() {
        logger.log(Level.INFO, "bringToFront called");
        Display display = Display.getDefault();
        if (display == null || display.isDisposed()) {
            logger.log(Level.WARNING, "Display not available for bringToFront");
            return;
        }

        display.asyncExec(() -> {
            try {
                Shell shell = getChatWindowShell();
                if (shell == null) {
                    logger.log(Level.WARNING, "No shell found to bring to front");
                    return;
                }

                // For a minimized window, the active shell is captured first because restoring can
                // activate the chat window. Focus is then forced back to that earlier shell, and
                // the chat window is placed at the top of the z-order.
                if (shell.getMinimized()) {
                    Shell previousActiveShell = display.getActiveShell();

                    shell.setMinimized(false);
                    logger.log(Level.INFO, "Shell restored from minimized state");

                    if (previousActiveShell != null && !previousActiveShell.isDisposed()) {
                        previousActiveShell.forceActive();
                        logger.log(Level.INFO, "Focus returned to previous shell");
                    }
                    shell.moveAbove(null);
                } else {
                    // A window that is not minimized is moved to the top of the z-order, then made
                    // visible by the platform-specific helper.
                    shell.moveAbove(null);
                    showShellWithoutFocus(display, shell);
                    logger.log(Level.FINE, "Shell brought to front without focus grab");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error bringing shell to front", e);
                e.printStackTrace();
            }
        });
    }

    /**
     * On Windows, sets the on-top flag without activating, makes the shell visible, and clears the
     * flag 200 ms later, so the window surfaces without stealing focus. On other platforms it
     * calls setVisible and forceActive, so the window does take focus there, and any activation
     * error is ignored.
     */
    private void showShellWithoutFocus(Display display, Shell shell) {
        logger.log(Level.FINE, "showShellWithoutFocus called - OS: {0}", OSUtils.isWin32() ? "Windows" : "Other");

        if (OSUtils.isWin32()) {
            try {
                WindowUtils windowUtils = new WindowUtils(shell);
                windowUtils.setOnTopWOActivating(true);

                if (!shell.isVisible()) {
                    shell.setVisible(true);
                    logger.log(Level.FINE, "Shell set visible without focus");
                }

                // Display.timerExec runs the reset on the UI thread after 200 milliseconds, using
                // the WindowUtils captured above.
                display.timerExec(200, () -> {
                    try {
                        windowUtils.setOnTopWOActivating(false);
                        logger.log(Level.FINE, "Shell on-top flag removed after delay");
                    } catch (Exception e) {
                        logger.log(Level.WARNING, "Error removing on-top flag", e);
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                // Covers failures from WindowUtils or setVisible; the shell is then left as it
                // was.
                logger.log(Level.WARNING, "WindowUtils not available: " + e.getMessage(), e);
            }
        } else {
            logger.log(Level.FINE, "Using standard visibility for non-Windows platform");
            shell.setVisible(true);
            try {
                shell.forceActive();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Starts taskbar flashing for the matched window, if WindowUtils.createInstance returns an
     * instance. It then adds a listener that calls stopNotifyUser when the window is activated or
     * minimized. A new listener is added on each call.
     */
    private void flashTaskbarIcon() {
        logger.log(Level.INFO, "flashTaskbarIcon called");
        Display display = Display.getDefault();
        if (display == null || display.isDisposed()) {
            logger.log(Level.WARNING, "Display not available for flashing taskbar");
            return;
        }

        display.asyncExec(() -> {
            Shell shell = getChatWindowShell();
            if (shell == null || shell.isDisposed()) {
                logger.log(Level.WARNING, "Shell is null or disposed - cannot flash taskbar");
                return;
            }

            WindowUtils windowUtils = WindowUtils.createInstance(shell);
            if (windowUtils != null) {
                windowUtils.notifyUser(true);
                logger.log(Level.INFO, "Taskbar flashing started");

                shell.addShellListener(new ShellAdapter() {
                    @Override
                    public void shellActivated(ShellEvent shellEvent) {
                        logger.log(Level.FINE, "Shell activated - stopping flash");
                        windowUtils.stopNotifyUser();
                    }

                    @Override
                    public void shellIconified(ShellEvent shellEvent) {
                        logger.log(Level.FINE, "Shell iconified - stopping flash");
                        windowUtils.stopNotifyUser();
                    }
                });
            } else {
                logger.log(Level.WARNING, "WindowUtils instance is null - cannot flash taskbar");
            }
        });
    }

    //Tray icon display for preferred chat events
    public void showTrayIcon(final boolean display, final String partnerAlias, final HashMap<String, Object> context) {

        // Shows or hides tray blinking for a partner. All work runs later on the UI thread, so the
        // effects may not be visible yet when this method returns. The first run also builds the
        // tray item and its click handler.
        logger.log(Level.INFO, "showTrayIcon called - show: {0}, partner: {1}",
                new Object[]{display, partnerAlias});

        final Display uiDisplay = Display.getDefault();
        if (uiDisplay == null || uiDisplay.isDisposed()) {
            logger.log(Level.WARNING, "Display not available for tray icon");
            return;
        }

        // Every tray change is queued on the UI thread. As a result, item, blinkingPartners and
        // currentBlinkingPartner are only touched from that thread within this method.
        uiDisplay.asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    // initialize tray icon once
                    if (item == null) {
                        // Runs only once. The item is visible only while it blinks and alternates
                        // between the normal and inverted images. Its tooltip buffer starts with
                        // just the header, footer and "more" text.
                        logger.log(Level.INFO, "Initializing tray icon for the first time");

                        Tray systemTray = uiDisplay.getSystemTray();
                        item = new BlinkingTrayItem(systemTray, SWT.NONE);
                        item.setVisibleOnlyWhenBlinking(true);
                        item.setImage(ImChatPlugin.getDefault().getImage("images/ST_Awns_Logo.png"));
                        item.setInvertedImage(ImChatPlugin.getDefault().getImage("images/oneui/ST_Awns_Task_Bar_Flashing_Alert.png"));

                       MultilineTextBuffer textBufferInit = new MultilineTextBuffer(Messages.systray_message_header, 10, Messages.systray_message_more);
        textBufferInit.setFooterText(Messages.systray_message_end);
        item.setTooltipTextBuffer(textBufferInit);

                        // Click handler. It reads currentBlinkingPartner at click time, not the
                        // alias from when the item was created. Web routing is attempted only when
                        // either web-chat mode is enabled; with both disabled, nothing is
                        // launched, but blinking is still stopped.
                        item.setRunnable(new Runnable() {
                            @Override
                            public void run() {
                                logger.log(Level.INFO, "Tray icon clicked for: {0}", currentBlinkingPartner);

                                if (WebChatLaunch.isWebChatDefaultWindowEnabled() ||
                                        WebChatLaunch.isIntegratedWebChatEnabled()) {

                                    // For example, an alias that equals some person's display name
                                    // resolves to that person. Their contact id becomes the P2P
                                    // target, and routing goes through their community id.
                                    PersonInternal person = resolvePerson(currentBlinkingPartner);
                                    if (person != null) {
                                        logger.log(Level.INFO, "Person resolved - launching webchat for: {0}",
                                                currentBlinkingPartner);

                                        WebChatInfoMessage chatInfo = new WebChatInfoMessage();
                                        chatInfo.setTargetUserId(person.getContactId());
                                        chatInfo.setAction(LaunchAction.P2P.getAction());

                                        WebChatLaunch.handleWebClientRouting(
                                                person.getCommunityId(),
                                                chatInfo);
                                    } else {
                                        logger.log(Level.WARNING, "Person not found for alias: {0}, showing fallback shell",
                                                currentBlinkingPartner);

                                        // Used when no person matches the alias: it raises the
                                        // native chat window instead.
                                        showFallbackShell();
                                    }
                                }

                                // These steps read currentBlinkingPartner, so they must run before
                                // it is set to null. Reversing the order would remove a null entry
                                // and leave the partner's tooltip line in place.
                                item.removeTooltipText(currentBlinkingPartner);
                                item.blinkIcon(false);
                                blinkingPartners.remove(currentBlinkingPartner);

                                logger.log(Level.INFO, "Tray blinking stopped for: {0}", currentBlinkingPartner);
                                currentBlinkingPartner = null;

                                // A fresh buffer resets the tooltip to only its header and footer,
                                // dropping every partner line.
                                MultilineTextBuffer textBuffer = new MultilineTextBuffer(Messages.systray_message_header, 10, Messages.systray_message_more);
                                textBuffer.setFooterText(Messages.systray_message_end);
                                item.setTooltipTextBuffer(textBuffer);
                            }

                            // Finds the first shell with the fixed title, restores it if
                            // minimized, raises it and activates it, then stops searching. Unlike
                            // bringToFront, this intentionally takes focus.
                            private void showFallbackShell() {
                                logger.log(Level.INFO, "showFallbackShell called from tray icon click");
                                Display display = Display.getDefault();
                                if (display == null || display.isDisposed()) {
                                    logger.log(Level.WARNING, "Display not available for fallback shell");
                                    return;
                                }

                                for (Shell sh : display.getShells()) {
                                    String text = sh.getText();
                                    if ("HCL Sametime Connect".equals(text)) {
                                        // 1. Restore if minimized
                                        if (sh.getMinimized()) {
                                            sh.setMinimized(false);
                                            logger.log(Level.FINE, "Shell restored from minimized");
                                        }
                                        // 2. Move above all other windows
                                        sh.moveAbove(null);
                                        // 3. Ensure it's the active shell
                                        try {
                                            sh.forceActive();
                                            logger.log(Level.FINE, "Shell activated successfully");
                                        } catch (Exception e) {
                                            logger.log(Level.WARNING, "Error activating shell", e);
                                            e.printStackTrace();
                                        }
                                        return;
                                    }
                                }
                                logger.log(Level.WARNING, "No HCL Sametime Connect shell found for fallback");
                            }

                            // Linear scan of PeopleUtil.getPersons. For each person it compares
                            // the alias with the contact id, then the id, then the display name,
                            // and returns the first person matching any of them. A null alias or a
                            // null array yields null. The match is cast to PersonInternal.
                            public PersonInternal resolvePerson(String alias) {
                                logger.log(Level.FINE, "Resolving person for alias: {0}", alias);

                                Person[] persons = PeopleUtil.getPersons();
                                if (persons != null) {
                                    logger.log(Level.FINE, "Searching through {0} persons", persons.length);
                                    for (Person p : persons) {
                                        if (alias != null &&
                                                (alias.equals(p.getContactId()) ||
                                                        alias.equals(p.getId()) ||
                                                        alias.equals(p.getDisplayName()))) {
                                            logger.log(Level.INFO, "Person resolved successfully: {0}", alias);
                                            return (PersonInternal) p;
                                        }
                                    }
                                } else {
                                    logger.log(Level.WARNING, "No persons available to resolve");
                                }

                                logger.log(Level.WARNING, "Could not resolve person for alias: {0}", alias);
                                return null;
                            }
                        });

                        logger.log(Level.INFO, "Tray icon initialized.");
                    }

                    // CASE: SHOW TRAY ICON
                    if (item != null) {
                        if (display) {

                            // The set holds at most one alias, so a new partner replaces the old
                            // one. For example, while A blinks, a call for B empties the set,
                            // stores B, and rebuilds the tooltip with only B's line. A repeat call
                            // for A while A still blinks is skipped, so A's tooltip context is not
                            // refreshed.
                            if (!blinkingPartners.contains(partnerAlias)) {

                                blinkingPartners.clear();
                                blinkingPartners.add(partnerAlias);
                                currentBlinkingPartner = partnerAlias;

                                logger.log(Level.INFO, "Starting tray blinking for: {0}, total blinking partners: {1}",
                                        new Object[]{partnerAlias, blinkingPartners.size()});

                                // A fresh buffer is installed before appending, so the previous
                                // partner's tooltip line disappears.
                                MultilineTextBuffer textBuffer = new MultilineTextBuffer(Messages.systray_message_header, 10, Messages.systray_message_more);
                                        textBuffer.setFooterText(Messages.systray_message_end);
                                        
                                        item.setTooltipTextBuffer(textBuffer);
                                item.appendTooltipText(partnerAlias, context);
                                item.blinkIcon(true);

                                logger.log(Level.INFO, "Tray icon blinking started for: {0}", partnerAlias);
                            } else {
                                logger.log(Level.INFO, "Already blinking for: {0}, skipping duplicate", partnerAlias);
                            }

                        } else {
                            // CASE: HIDE ICON
                            logger.log(Level.INFO, "Stopping tray blinking for: {0}", partnerAlias);

                            // Stops the blinking even if partnerAlias is not the partner currently
                            // blinking. currentBlinkingPartner is cleared only when it matches, so
                            // a tray click afterwards still targets the current partner.
                            item.removeTooltipText(partnerAlias);
                            item.blinkIcon(false);
                            blinkingPartners.remove(partnerAlias);

                            if (partnerAlias.equals(currentBlinkingPartner)) {
                                currentBlinkingPartner = null;
                            }

                            MultilineTextBuffer textBuffer = new MultilineTextBuffer(Messages.systray_message_header, 10, Messages.systray_message_more);
                                        textBuffer.setFooterText(Messages.systray_message_end);
                                        
                                        item.setTooltipTextBuffer(textBuffer);

                            logger.log(Level.INFO, "Tray icon stopped blinking for: {0}", partnerAlias);
                        }
                    }

                } catch (Exception e) {
                    // Errors are logged here because the runnable runs asynchronously, and nothing
                    // is returned to the caller.
                    logger.log(Level.SEVERE, "Error managing tray icon", e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Plays whatever clip is registered under the shared key. An IOException from the audio
     * manager is logged, not rethrown.
     */
    public void playReceiveSound() {
        logger.log(Level.INFO, "playReceiveSound called");
        try {
            _audioManager.playSound(audio_MessageReceivedKey);
            logger.log(Level.INFO, "Sound played successfully");
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Error playing notification sound", e);
            e.printStackTrace();
        }
    }

    /**
     * Listener to handle shell activation and closure.
     * When the window becomes active or is closed, this stops the taskbar icon from flashing.
     * This uses a field to hold a reference to the shell so that the listener can
     * remove itself when the shell is activated.
     */
    static class FlashStopShellListener extends ShellAdapter {   // Class: extends ShellAdapter (from SWT framework)
        // Reference to the outer IntegratedWebNotificationUtils instance for accessing utilities.
        final IntegratedWebNotificationUtils outer;
        private final WindowUtils windowUtils; // For stopping taskbar flash.
        private final Shell localShell; // Reference to the shell to which this listener is attached.

        /**
         * Constructor for the shell listener.
         * @param outer The outer IntegratedWebNotificationUtils instance.
         * @param windowUtils Utility for stopping taskbar flash.
         * @param localShell The shell to attach the listener to and remove it from.
         */
        FlashStopShellListener(IntegratedWebNotificationUtils outer, WindowUtils windowUtils, Shell localShell) {
            super();

            this.outer = outer;
            this.windowUtils = windowUtils;
            this.localShell = localShell;
        }

        /**
         * Called when the shell is activated.
         * This is used to stop the taskbar flash and remove this listener.
         * @param e The ShellEvent.
         */
        public void shellActivated(ShellEvent e) {
            // Stops the flash through notifyUser(false) and then deregisters itself, so only the
            // first activation after attachment has any effect. localShell must be the shell this
            // listener was added to.
            IntegratedWebNotificationUtils.logger.log(Level.INFO, "Shell activated - stopping taskbar flash");
            if (windowUtils != null) {
                windowUtils.notifyUser(false);
            }
            localShell.removeShellListener(this);
        }

        /**
         * Called when the shell is closed.
         * This stops the taskbar icon from flashing.
         * @param e The ShellEvent.
         */
        public void shellClosed(ShellEvent e) {
            // Stops the flash but stays registered, unlike shellActivated, which removes itself.
            IntegratedWebNotificationUtils.logger.log(Level.INFO, "Shell closed - stopping taskbar flash");
            if (windowUtils != null) {
                windowUtils.notifyUser(false);
            }
        }
    }
}
