/*
 * Holds the settings for one chat-window button: identity and label text, normal, disabled and
 * alternate images, an SWT style (push by default), an enabled flag, a showsFor value defaulting
 * to "both", the MessageEvent the button carries, a menu, and a required capability with alternate
 * text and image. The class is plain mutable state behind getters and setters, apart from clone.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;

class ImChatWindowButton {

	String id;
	String label;
	String tooltip;
	Image image;
	Image disabledImage;
	/**
	 * The alternate image and text sit beside capabilityRequired, and all three start as null
	 * until a setter assigns them.
	 */
	Image capabilityAltImage = null;
	int style = SWT.PUSH;
	boolean enabled = true;
	String showsFor = "both";
	MessageEvent event;
	boolean addMenuItem = false;
	boolean ictRequired = false;
	String capabilityRequired = null;
	String capabilityAltText = null;
	public Menu menu = null;
	String type = null;
	
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setToolTip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getToolTip() {
		return tooltip;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	public void setDisabledImage(Image disabledImage) {
		this.disabledImage = disabledImage;
	}

	public Image getDisabledImage() {
		return disabledImage;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public int getStyle() {
		return style;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setShowsFor(String showsFor) {
		this.showsFor = showsFor;
	}

	public String getShowsFor() {
		return showsFor;
	}

	public void setMessageEvent(MessageEvent event) {
		this.event = event;
	}

	public MessageEvent getMessageEvent() {
		return event;
	}

	public void setAddMenuItem(boolean addMenuItem) {
		this.addMenuItem = addMenuItem;
	}

	public boolean getAddMenuItem() {
		return addMenuItem;
	}

	public boolean isICTRequired() {
		return ictRequired;
	}

	public void setICTRequired(boolean ictRequired) {
		this.ictRequired = ictRequired;
	}

	public Image getCapabilityAltImage() {
		return capabilityAltImage;
	}

	public void setCapabilityAltImage(Image capabilityAltImage) {
		this.capabilityAltImage = capabilityAltImage;
	}

	public String getCapabilityAltText() {
		return capabilityAltText;
	}

	public void setCapabilityAltText(String capabilityAltText) {
		this.capabilityAltText = capabilityAltText;
	}

	public String getCapabilityRequired() {
		return capabilityRequired;
	}

	public void setCapabilityRequired(String capabilityRequired) {
		this.capabilityRequired = capabilityRequired;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Builds the copy field by field instead of calling super.clone. Only the event is replaced,
	 * by the result of event.getClone(). Every other field, including the Image objects and the
	 * Menu, is assigned by reference, so the original and the copy share those SWT resources, and
	 * disposing one button's images affects the other.
	 */
	protected Object clone() throws CloneNotSupportedException {
		ImChatWindowButton cloned = new ImChatWindowButton();

		cloned.addMenuItem = addMenuItem;
		cloned.capabilityAltImage = capabilityAltImage;
		cloned.capabilityAltText = capabilityAltText;
		cloned.capabilityRequired = capabilityRequired;
		cloned.disabledImage = disabledImage;
		cloned.enabled = enabled;
		cloned.event = event.getClone();
		cloned.ictRequired = ictRequired;
		cloned.id = id;
		cloned.image = image;
		cloned.label = label;
		cloned.menu = menu;
		cloned.showsFor = showsFor;
		cloned.style = style;
		cloned.tooltip = tooltip;
		cloned.type = type;
		
		return cloned;
	}
	
}
