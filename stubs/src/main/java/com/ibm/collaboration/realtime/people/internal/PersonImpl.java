/* Stand-in for the chat client's platform: a person entry of the in-memory people directory, firing property changes when the host updates it. */
package com.ibm.collaboration.realtime.people.internal;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.widgets.Display;

import com.ibm.collaboration.realtime.contacts.search.DirectoryInfo;
import com.ibm.collaboration.realtime.people.PersonInternal;

public class PersonImpl implements PersonInternal {

	private static final int IMAGE_SIZE = 12;

	/** One status dot per colour, created on the display thread and kept for the display's life. */
	private static final Map<Integer, Image> statusImages = new HashMap<Integer, Image>();

	private final String contactId;
	private final String communityId;
	private final boolean external;
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private final Map<String, String> capabilities = new HashMap<String, String>();
	private volatile String displayName;
	private volatile int status;
	private volatile String statusMessage;

	public PersonImpl(String contactId, boolean external, String communityId, String displayName) {
		this.contactId = contactId;
		this.external = external;
		this.communityId = communityId;
		this.displayName = displayName;
	}

	/** The directory key of a person: contact id and community id. */
	public static String makeId(String contactId, String communityId) {
		return contactId + "::" + communityId; //$NON-NLS-1$
	}

	public String getId() {
		return makeId(contactId, communityId);
	}

	public String getContactId() {
		return contactId;
	}

	public String getCommunityId() {
		return communityId;
	}

	public String getName() {
		return displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		String old = this.displayName;
		this.displayName = displayName;
		changes.firePropertyChange("displayName", old, displayName); //$NON-NLS-1$
	}

	public int getStatus() {
		return status;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	/** Sets status code and status message; listeners get one "status" change if either differs. */
	public void setStatus(int status, String statusMessage) {
		int old = this.status;
		boolean changed = old != status
				|| (statusMessage == null ? this.statusMessage != null : !statusMessage.equals(this.statusMessage));
		this.status = status;
		this.statusMessage = statusMessage;
		if (changed)
			changes.firePropertyChange("status", null, Integer.valueOf(status)); //$NON-NLS-1$
	}

	public void setCapability(String capability, String value) {
		synchronized (capabilities) {
			if (value == null)
				capabilities.remove(capability);
			else
				capabilities.put(capability, value);
		}
	}

	public String getCapablityValue(String capability) {
		synchronized (capabilities) {
			return capabilities.get(capability);
		}
	}

	public boolean isCapabilitySupported(String capability) {
		String value = getCapablityValue(capability);
		return value != null && !"false".equalsIgnoreCase(value); //$NON-NLS-1$
	}

	public boolean isCapabilitySupported(String loginId, String capability) {
		return isCapabilitySupported(capability);
	}

	public boolean isExternal() {
		return external;
	}

	public DirectoryInfo getDirectoryInfo() {
		return null;
	}

	/** A coloured dot for the status; null off the display thread. */
	public Image getStatusImage() {
		Display display = Display.getCurrent();
		if (display == null)
			return null;
		int rgb;
		switch (status) {
		case 1: case 6:
			rgb = 0x2EA043;
			break;
		case 2: case 7: case 4: case 9:
			rgb = 0xF0B400;
			break;
		case 3: case 8:
			rgb = 0xD03030;
			break;
		case 5: case 10:
			rgb = 0x4A6FD0;
			break;
		default:
			rgb = 0xA0A0A0;
			break;
		}
		synchronized (statusImages) {
			Image img = statusImages.get(rgb);
			if (img == null || img.isDisposed()) {
				ImageData data = new ImageData(IMAGE_SIZE, IMAGE_SIZE, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
				double r = IMAGE_SIZE / 2.0;
				for (int y = 0; y < IMAGE_SIZE; y++) {
					for (int x = 0; x < IMAGE_SIZE; x++) {
						double dx = x + 0.5 - r, dy = y + 0.5 - r;
						boolean inside = dx * dx + dy * dy <= (r - 0.5) * (r - 0.5);
						data.setPixel(x, y, rgb);
						data.setAlpha(x, y, inside ? 255 : 0);
					}
				}
				img = new Image(display, data);
				statusImages.put(rgb, img);
			}
			return img;
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	@Override
	public String toString() {
		return displayName + " (" + getId() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
