/* Stand-in for the chat client's platform: the base of one event's panel on the client's notification preference page. */
package com.ibm.collaboration.realtime.alertmanager;

import com.ibm.collaboration.realtime.alertmanager.strings.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A panel for one kind of event: the subclass creates its check boxes in createNotificationControls,
 * using the bring-to-front, flash and sound-file controls made here, and keeps the values of all
 * of them. The page calls createControl, then saveValues when the user applies and resetDefaults
 * for the defaults; each subclass stores its own values.
 */
public abstract class NotifyWindowPreference {
	protected Button bringWindowFront;
	protected Button flashWindow;
	protected Text soundFile;
	protected Button browseSound;

	protected boolean bringWindowFrontValue = true;
	protected boolean flashWindowValue = true;
	protected String soundFileValue = ""; //$NON-NLS-1$

	/** The event's name in the page's list of events. */
	public abstract String getLabel();

	protected abstract void createNotificationControls(Composite composite);

	protected abstract boolean isSoundFileEditable();

	/** Creates the panel in the parent and shows the current values. */
	public Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		createNotificationControls(composite);
		initializeValues();
		return composite;
	}

	protected void createBringWindowFront(Composite composite) {
		bringWindowFront = new Button(composite, SWT.CHECK);
		bringWindowFront.setText(Messages.notification_preferences_tab2_label7);
	}

	protected void createFlashWindow(Composite composite) {
		flashWindow = new Button(composite, SWT.CHECK);
		flashWindow.setText(Messages.notification_preferences_tab2_label8);
	}

	/**
	 * Creates the sound file field and its Browse button.
	 *
	 * @param withPlaySound whether the panel asks here whether to play a sound; the chat panels
	 *            pass false, as they create their own play-sound check boxes
	 */
	protected void createSound(Composite composite, boolean withPlaySound) {
		Composite row = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		row.setLayout(layout);
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(row, SWT.NONE).setText(Messages.notification_preferences_sound_file);
		soundFile = new Text(row, SWT.BORDER);
		soundFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		browseSound = new Button(row, SWT.PUSH);
		browseSound.setText(Messages.notification_preferences_browse);
		browseSound.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(browseSound.getShell(), SWT.OPEN);
				dialog.setFilterExtensions(new String[] { "*.wav", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
				String path = dialog.open();
				if (path != null) {
					soundFile.setText(path);
				}
			}
		});
	}

	/** Enables or disables the sound file controls (subclasses may check their own boxes first). */
	protected void enableSoundControls(boolean enabled) {
		enableSoundControlsForce(enabled);
	}

	/** Enables or disables the sound file controls; they stay disabled when the setting is locked. */
	protected void enableSoundControlsForce(boolean enabled) {
		boolean editable = enabled && isSoundFileEditable();
		if (soundFile != null && !soundFile.isDisposed()) {
			soundFile.setEnabled(editable);
		}
		if (browseSound != null && !browseSound.isDisposed()) {
			browseSound.setEnabled(editable);
		}
	}

	/** @return the value, or "" for none */
	protected String getValidSoundFileValue(String value) {
		return value != null ? value.trim() : ""; //$NON-NLS-1$
	}

	/** Reads the controls made here into their values. */
	public void saveValues() {
		if (bringWindowFront != null && !bringWindowFront.isDisposed()) {
			bringWindowFrontValue = bringWindowFront.getSelection();
		}
		if (flashWindow != null && !flashWindow.isDisposed()) {
			flashWindowValue = flashWindow.getSelection();
		}
		if (soundFile != null && !soundFile.isDisposed()) {
			soundFileValue = getValidSoundFileValue(soundFile.getText());
		}
	}

	/** Shows the values in the controls made here. */
	public void initializeValues() {
		if (bringWindowFront != null && !bringWindowFront.isDisposed()) {
			bringWindowFront.setSelection(bringWindowFrontValue);
		}
		if (flashWindow != null && !flashWindow.isDisposed()) {
			flashWindow.setSelection(flashWindowValue);
		}
		if (soundFile != null && !soundFile.isDisposed()) {
			soundFile.setText(soundFileValue != null ? soundFileValue : ""); //$NON-NLS-1$
		}
	}

	/**
	 * Called after the subclass has put its default values in place and shown them.
	 *
	 * @return true, the defaults were applied
	 */
	public boolean resetDefaults() {
		return true;
	}
}
