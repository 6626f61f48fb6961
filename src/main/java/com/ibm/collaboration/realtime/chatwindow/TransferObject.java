package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.CapabilitiesList;
import com.ibm.collaboration.realtime.Location;
import com.ibm.icu.util.Calendar;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.eclipse.swt.graphics.Image;

/**
 * The model object class for file transfer
 */
public class TransferObject implements ITransfer {

  /**
   * Set only by the single-file constructor. The multi-file constructor leaves it null.
   */
  private String fileName;
  private String[] fileNames;
  private String[] showNames;
  private String[] filePaths;
  private String[] fileSizes;
  private String[] relativePaths;
  private String[] folderNames;
  private long[] fileSizeLong;    //size of each file
  private long totalSize; //how much data in the whole set
  private String statusMsg;
  /**
   * Both constructors set isSender and isReciever as opposites, but their setters are independent,
   * so the two flags can later agree.
   */
  private boolean isSender = true;
  private boolean isReciever = false;
  private String scanMsg = null;

  private boolean waitingForAccept = false;
  private boolean isSending = false;
  private boolean accepted = false;
  private boolean declined = false;
  private boolean completed = false;

  /**
   * Listeners receive this object as the event source.
   */
  private final PropertyChangeSupport propChangeSupport = new PropertyChangeSupport(this);

  /**
   * Constructor for the TransferObject class.
   *
   * @param paramFileNames
   * @param paramShowNames
   * @param paramFolderNames
   * @param paramfilePaths
   * @param paramRelativePaths
   * @param paramFileSize
   * @param paramFileSizeL
   * @param paramTotalSize
   * @param paramStatusText
   * @param paramisSender
   * @param paramScanMsg
   * @param paramwaitingForAccept
   */
  public TransferObject(String[] paramFileNames, String[] paramShowNames, String[] paramFolderNames, String[] paramfilePaths, String[] paramRelativePaths,
      String[] paramFileSize, long[] paramFileSizeL, long paramTotalSize, String paramStatusText, boolean paramisSender, String paramScanMsg, boolean paramwaitingForAccept) {

    // The arrays are kept by reference, so later changes by the caller show through the getters.
    fileNames = paramFileNames;
    folderNames = paramFolderNames;
    showNames = paramShowNames;

    filePaths = paramfilePaths;
    relativePaths = paramRelativePaths;
    fileSizes = paramFileSize;
    fileSizeLong = paramFileSizeL;
    totalSize = paramTotalSize;
    statusMsg = paramStatusText;
    isSender = paramisSender;
    isReciever = !paramisSender;
    scanMsg = paramScanMsg;

    waitingForAccept = paramwaitingForAccept;
  }

  /**
   * Constructor for the TransferObject class.
   *
   * @param paramFileName
   * @param paramFileSize
   * @param paramStatusText
   * @param paramisSender
   * @param paramScanMsg
   * @param paramwaitingForAccept
   */
  public TransferObject(String paramFileName, long paramFileSize, String paramStatusText, boolean paramisSender, String paramScanMsg, boolean paramwaitingForAccept) {
    // This constructor leaves every array field null, so the array getters return null until a
    // setter fills them.
    fileName = paramFileName;
    totalSize = paramFileSize;
    statusMsg = paramStatusText;
    isSender = paramisSender;
    isReciever = !paramisSender;
    scanMsg = paramScanMsg;

    waitingForAccept = paramwaitingForAccept;
  }

  public String getFileName() {
    return fileName;
  }

  /**
   * Returns whether the file transfer has been accepted by the user.
   */
  public boolean isAccepted() {
    return accepted;
  }

  /**
   * Set whether the file transfer has been accepted by the user.
   */
  public void setAccepted(boolean paramAccepted) {
    accepted = paramAccepted;
  }

  /**
   * Returns whether the file transfer has been declined by the user.
   */
  public boolean isDeclined() {
    return declined;
  }

  /**
   * Set whether the file transfer has been declined by the user.
   */
  public void setDeclined(boolean paramDeclined) {
    declined = paramDeclined;
  }

  /**
   * Get the relative Paths of the files being transferred
   */

  public String[] getRelativeFilePaths() {
    return relativePaths;
  }

  public void setRelativeFilePaths(String[] value) {
    // Unlike setFilePath, this keeps a copy. A null value throws NullPointerException.
    relativePaths = value.clone();
  }

  /*
   * Get the sizes of the files being transferred
   */
  public long[] getFileSizes() {
    return fileSizeLong;
  }

  /**
   * The array is allocated only when none exists. An existing shorter array throws
   * ArrayIndexOutOfBoundsException; a longer one keeps its trailing old entries. totalSize is not
   * recomputed.
   */
  public void setFileSizes(int[] value) {
    if (this.fileSizeLong == null) {
      this.fileSizeLong = new long[value.length];
    }
    for (int i = 0; i < value.length; i++) {
      this.fileSizeLong[i] = (long) value[i];
    }
  }

  public long getTotalSize() {
    return totalSize;
  }

  /*
   * Get the names of the files being transferred
   */
  public String[] getFileNames() {
    return fileNames;
  }

  /**
   * Get the string version of the file sizes
   *
   * @return String[]
   */
  public String[] getStrFileSizes() {
    return fileSizes;
  }

  public String[] getFilePath() {
    return filePaths;
  }

  /**
   * Set the locations of the files being transferred
   */
  public void setFilePath(String[] value) {
    filePaths = value;
  }

  public boolean isReciever() {
    return isReciever;
  }

  public void setReciever(boolean isReciever) {
    this.isReciever = isReciever;
  }

  public boolean isSender() {
    return isSender;
  }

  public void setSender(boolean isSender) {
    this.isSender = isSender;
  }

  public boolean isSending() {
    return isSending;
  }

  public void setSending(boolean isSending) {
    this.isSending = isSending;
  }

  public String getScanMsg() {
    return scanMsg;
  }

  public void setScanMsg(String value) {
    scanMsg = value;
  }

  public String getStatusMsg() {
    return statusMsg;
  }

  /**
   * Set the status text as a message content rather than text status on the
   * balloon
   ******************************************************************************
   * @param paramValue The message content
   */
  public void setStatusMsg(String paramValue) {
    statusMsg = paramValue;
  }

  public boolean isWaitingForAccept() {
    return waitingForAccept;
  }

  public void setWaitingForAccept(boolean waitingForAccept) {
    this.waitingForAccept = waitingForAccept;
  }

  /**
   * Indicates file transfer is complete
   */
  public boolean isCompleted() {
    return completed;
  }

  /**
   * Set whether file transfer has been completed.
   */
  public void setCompleted(boolean paramCompleted) {
    completed = paramCompleted;
  }

  /**
   * Get the ID of this transfer request
   *
   * @return the id
   */
  public String getId() {
    // This and the following stubs always return null, 0 or false, and their setters store
    // nothing.
    return null;
  }

  /**
   * Gets the status.
   *
   * @return Returns a int
   */
  public int getStatus() {
    return 0;
  }

  public Location getLocation() {
    return null;
  }

  /**
   * Gets the hover text.
   *
   * @return Returns a String
   */
  public String getHoverText() {
    return null;
  }

  public CapabilitiesList getCapabilitiesList() {
    return null;
  }

  public String getCapablityValue(String value) {
    return null;
  }

  public boolean hasCapability(String value) {
    return false;
  }

  public void setStatusText(String statusText) {
    // If statusText equals statusMsg and both are non-null, PropertyChangeSupport fires no event.
    // For example, "Sending" followed by "Sending" notifies nobody.
    String oldState = statusMsg;
    statusMsg = statusText;
    propChangeSupport.firePropertyChange("transferStatusText",oldState,statusText);
  }

  public String getStatusText() {
    return statusMsg;
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    // PropertyChangeSupport keeps duplicate registrations. Removing first means adding the same
    // listener twice still gives one notification per change.
    removePropertyChangeListener(l);
    propChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propChangeSupport.removePropertyChangeListener(l);
  }

  /**
   * Gets the partner name.
   *
   * @return Returns a String
   */
  public String getPartnerName() {
    return null;
  }

  /**
   * Sets the partner name.
   *
   * @param partnerName
   *            The partner name to set
   */
  public void setPartnerName(String partnerName) {
  }

  /**
   * Gets the last chat time.
   *
   * @return Returns a Calendar
   */
  public Calendar getLastChatTime() {
    return null;
  }

  /**
   * Sets the last chat time.
   *
   * @param lastChatTime
   *            The last chat time to set
   */
  public void setLastChatTime(Calendar lastChatTime) {
  }

  /**
   * Gets the status image.
   *
   * @return Returns a Image
   */
  public Image getStatusImage() {
    return null;
  }

  /**
   * Gets the transfer listener.
   *
   * @return Returns a TransferListener
   */
  public TransferListener getTransferListener() {
    return null;
  }

  public String[] getShowNames() {
    return showNames;
  }

  public String[] getFoldernames() {
    return folderNames;
  }
}
