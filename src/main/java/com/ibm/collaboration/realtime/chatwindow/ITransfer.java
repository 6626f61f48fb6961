package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.Location;
import com.ibm.icu.util.Calendar;

import java.beans.PropertyChangeListener;

import org.eclipse.swt.graphics.Image;

/**
 * Model of a transfer, with its status, partner and capabilities.
 * 
 */

public interface ITransfer {

	/**
	 * Get the Id of the Transfer.
	 */
	public String getId();

	public TransferListener getTransferListener();

	/**
	 * Get the status of the transfer
	 */
	public int getStatus();

	/** Sets the StatusText */
	void setStatusText(String s);

	/**
	 * Location of the transfer; the matching change property is PROP_LOCATION.
	 */
	public Location getLocation();

	/**
	 * Get the hover text
	 */
	public String getHoverText();

	/**
	 * Return the list of capabilities for the specified transfer.
	 * 
	 * @return - CapabilitiesList
	 */
	public CapabilitiesList getCapabilitiesList();

	/**
	 * Returns the value of a specified capability.
	 */
	public String getCapablityValue(String capability);

	/** Does capability exist for this transfer */
	public boolean hasCapability(String capability);

	/**
	 * Get the text to display (for SWT rendering only)
	 */
	public String getStatusText();

	/** Add a property listener to the ITransfer model elements */
	public void addPropertyChangeListener(PropertyChangeListener listener);

	/** Remove a specified property listener */
	public void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Property names passed to listeners added through addPropertyChangeListener; listeners match
	 * on these strings, so changing a value silently breaks them.
	 */
	public static final String PROP_TRANSFER_INIT = "initTransfer"; //$NON-NLS-1$
	public static final String PROP_FILENAME = "filename"; //$NON-NLS-1$
	/**
	 * Property name carrying the text also reachable through getStatusText and setStatusText.
	 */
	public static final String PROP_STATUS_TEXT = "transferStatusText"; //$NON-NLS-1$
	public static final String PROP_STATUS_MODIFIER = "statusModifier"; //$NON-NLS-1$
	public static final String PROP_ALIAS = "alias"; //$NON-NLS-1$
	public static final String PROP_PARTNER_NAME = "partnerName"; //$NON-NLS-1$
	public static final String PROP_SENDER = "sender"; //$NON-NLS-1$
	public static final String PROP_LOCATION = "location"; //$NON-NLS-1$	

    /** Gets the last chat time */
    Calendar getLastChatTime();

    /** Sets the last chat time */
    void setLastChatTime(Calendar lastChatTime);

    /** Gets file transfer partner's name */
	String getPartnerName();
	
	/** Sets the file transfer partner's name */
	void setPartnerName(String partner);
    
    /**
     * Gets the status image
     */
	Image getStatusImage();


}
