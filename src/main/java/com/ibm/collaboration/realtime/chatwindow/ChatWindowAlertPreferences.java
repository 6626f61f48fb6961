/*
 * Builds a preference page that lets the user choose how incoming chat messages alert them: check
 * boxes plus an alert sound file field with a file chooser, all backed by the chat plugin's
 * preference store. createContents creates the widgets into the shared fields, lays them out with
 * a FormLayout inside one group, and fills them from the stored values. performOk reads those same
 * fields back, so it depends on createContents having run. When sound is on, performOk also
 * resolves the chosen file and re-registers the message-received clip with the controller's audio
 * manager.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.util.AudioManager;
import com.ibm.collaboration.realtime.util.OSUtils;

import java.io.File;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class is used as a PreferencePage for users to personalize how to be notified of new chat messages.
 */
public class ChatWindowAlertPreferences extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * These widget fields are assigned in createContents and read by the selection listeners and
	 * by performOk.
	 */
	Button setOnTop;
	Button flashWindow;
	Button showSystray;
	Button playSound;
	Button changeSoundFile;
	Text soundFileText;
	
	public ChatWindowAlertPreferences() {
		super(Messages.prefs_chat_window_notification);
		// Points the page at the plugin's store, so every getPreferenceStore call below reads and
		// writes the plugin's chat preferences.
		this.setPreferenceStore(ImChatPlugin.getDefault().getPreferenceStore());
	}

	@Override
	protected Control createContents(Composite compParent) {

		Composite compAll = new Composite(compParent, SWT.NONE);
		compAll.setLayout(new GridLayout());
		compAll.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Group grpIncoming = new Group(compAll, SWT.NONE);
		grpIncoming.setText(Messages.prefs_incoming_settings);
		grpIncoming.setLayout(new FormLayout());
		grpIncoming.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblWhenChat = new Label(grpIncoming, SWT.NONE);
		lblWhenChat.setText(Messages.prefs_when_chat);
		
		setOnTop = new Button(grpIncoming, SWT.CHECK);
		setOnTop.setText(Messages.prefs_setontop);
		
		flashWindow = new Button(grpIncoming, SWT.CHECK);
		flashWindow.setText(Messages.prefs_flash_window);
		
		showSystray = new Button(grpIncoming, SWT.CHECK);
		showSystray.setText(Messages.prefs_show_tray_icon);
		
		// Play sound when message arrives
		playSound = new Button(grpIncoming, SWT.CHECK);
		playSound.setText(Messages.prefs_play_sound);
		// Keeps the file field and Change button enabled only while sound playback is checked.
		playSound.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				changeSoundFile.setEnabled(playSound.getSelection());
				soundFileText.setEnabled(playSound.getSelection());
			}
		});
		
		// Select path for audio file:
		changeSoundFile = new Button(grpIncoming, SWT.PUSH);
		changeSoundFile.setText(Messages.prefs_change);
		changeSoundFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
				// The dialog is seeded with the current file only when the field holds a path
				// rather than the none placeholder text.
				if(!soundFileText.getText().equals(Messages.file_none)) {						        	
					String path = soundFileText.getText();
					// A path beginning with audio is relative to the install directory, so
					// audio/x.wav becomes the install path, a separator, then audio/x.wav.
					if(path.startsWith("audio")) //$NON-NLS-1$
						path = OSUtils.getInstallPath() + File.separator + path;						
					
					File file = new File(path);
					
					// If the file is missing, the dialog keeps its default name and folder.
					if(file.exists()) {
						dlg.setFileName(file.getAbsolutePath());
						File dir = file.getParentFile();
						
						if(dir.exists())
							dlg.setFilterPath(dir.getAbsolutePath());
	 					}							
	        	}
				 
	        	// SWT's FileDialog.open blocks until the dialog closes and returns null on cancel,
	        	// so the field keeps its old text in that case.
	        	String newLocation = dlg.open();
	        	
	        	if (newLocation != null) { // value if the user pressed Ok										
	        		soundFileText.setText(newLocation);
	        	}
			}
		});
		
		FormData layout;
		layout = new FormData();
		layout.top = new FormAttachment(0, 0);
		// Each checkbox sits 10 pixels in from the group's left edge and 10 pixels in from its
		// right edge.
		layout.left = new FormAttachment(0, 10);
		layout.right = new FormAttachment(100,-10);
		lblWhenChat.setLayoutData(layout);
		
		layout = new FormData();
		layout.top = new FormAttachment(lblWhenChat,10); // Note: 10 not 6 for first chk box after label
		layout.left = new FormAttachment(0, 10);
		layout.right = new FormAttachment(100, -10);
		setOnTop.setLayoutData(layout);
		
		layout = new FormData();
		layout.top = new FormAttachment(setOnTop,6);
		layout.left = new FormAttachment(0, 10);
		layout.right = new FormAttachment(100, -10);
		flashWindow.setLayoutData(layout);
		
		layout = new FormData();
		layout.top = new FormAttachment(flashWindow,6);
		layout.left = new FormAttachment(0, 10);
		layout.right = new FormAttachment(100, -10);
		showSystray.setLayoutData(layout);
		
		layout = new FormData();
		layout.top = new FormAttachment(showSystray,6);
		layout.left = new FormAttachment(0, 10);
		layout.right = new FormAttachment(100, -10);
		playSound.setLayoutData(layout);
		
		Label sndFile = new Label(grpIncoming, SWT.NULL);
		sndFile.setText(Messages.prefs_sound_file);
		layout = new FormData();
		layout.top = new FormAttachment(playSound, 6);
		// The sound-file label sits 6 pixels below the play-sound checkbox, indented 4 pixels from
		// that checkbox's left edge.
		layout.left = new FormAttachment(playSound, 4, SWT.LEFT);
		sndFile.setLayoutData(layout);			
		
		soundFileText = new Text(grpIncoming, SWT.BORDER);
		
		// Shows the stored value as saved, so a relative audio path appears unresolved.
		soundFileText.setText(getPreferenceStore().getString(ChatWindowPreferences.PREF_SOUND_FILE));
		
		layout = new FormData();
		// The field is centred vertically on the label and stretches between it and the Change
		// button, with 3 pixels on each side.
		layout.top = new FormAttachment(sndFile, 0, SWT.CENTER);
		layout.left = new FormAttachment(sndFile,3);
		layout.right = new FormAttachment(changeSoundFile,-3);
		soundFileText.setLayoutData(layout);			
			
		layout = new FormData();
		layout.top = new FormAttachment(soundFileText, 0, SWT.CENTER);
		// The button is pinned 3 pixels from the group's right edge and centred on the text
		// field's row.
		layout.right = new FormAttachment(100, -3);                    
		changeSoundFile.setLayoutData(layout);
		
		// Populate controls from persisted preferences
		setOnTop.setSelection(getPreferenceStore().getBoolean(ChatWindowPreferences.PREF_BRING_TO_FRONT));
		flashWindow.setSelection(getPreferenceStore().getBoolean(ChatWindowPreferences.PREF_FLASH_WINDOW));
		showSystray.setSelection(getPreferenceStore().getBoolean(ChatWindowPreferences.PREF_TRAY_ICON));
		playSound.setSelection(getPreferenceStore().getBoolean(ChatWindowPreferences.PREF_PLAY_SOUND));	
		
		return compAll;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void init(IWorkbench workbench) {	
		
	}
	
	/**
	 * Saves the play-sound flag first; the file path is stored and the clip refreshed only when
	 * sound is on; then the remaining three flags are saved.
	 */
	@Override
	public boolean performOk() {
		
		boolean bPlaySnd = playSound.getSelection();
		getPreferenceStore().setValue(ChatWindowPreferences.PREF_PLAY_SOUND, bPlaySnd);
		// Change sound file
		if(bPlaySnd) {
			String clips = soundFileText.getText();
			if(clips != null) {
				String newValue = null;
				// Stores the text as typed, so relative audio paths stay relative; only the
				// resolved copy is used for the clip.
				getPreferenceStore().setValue(ChatWindowPreferences.PREF_SOUND_FILE, soundFileText.getText());

				AudioManager audioMgr = ImChatPlugin.getDefault().getImChatController()._audioManager;
				String fileLocation = null;		
				// Audio-prefixed paths try the install directory first and fall back to
				// OSUtils.getFilePath with the plugin when that file is missing or unreadable; any
				// other path goes straight to getFilePath.
				if(clips.startsWith("audio")) { //$NON-NLS-1$
					fileLocation = OSUtils.getInstallPath() + File.separator + clips;
					if(fileLocation != null) {
						File file = new File(fileLocation);
						if(!file.exists() || !file.canRead()) {
							fileLocation = null;
						}
					}						
					if(fileLocation == null) {
						fileLocation = OSUtils.getFilePath(ImChatPlugin.getDefault(), clips);
					}
				} else {
					fileLocation = OSUtils.getFilePath(ImChatPlugin.getDefault(), clips);
				}
				
				// The MessageReceived clip is replaced only for a readable file; otherwise the
				// earlier clip stays registered even though the new path has been saved.
				if(fileLocation != null) {
					File file = new File(fileLocation);
					if(file.exists() && file.canRead()) {
						audioMgr.removeAudioClip("MessageReceived"); //$NON-NLS-1$
						audioMgr.addAudioClip("MessageReceived", fileLocation); //$NON-NLS-1$
					}					
				}					
			}
		}
		
		// Update other prefs values to UI		
		getPreferenceStore().setValue(ChatWindowPreferences.PREF_BRING_TO_FRONT, setOnTop.getSelection());		
		getPreferenceStore().setValue(ChatWindowPreferences.PREF_FLASH_WINDOW, flashWindow.getSelection());
		getPreferenceStore().setValue(ChatWindowPreferences.PREF_TRAY_ICON, showSystray.getSelection());
		// PreferencePage.performOk in JFace returns true, which accepts the OK.
		return super.performOk();
	}

}
