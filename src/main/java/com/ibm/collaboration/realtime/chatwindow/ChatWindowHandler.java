package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.chatwindow.addon.Embeddable;
import com.ibm.collaboration.realtime.people.Person;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * An abstract interface representing a chat window handler that represents the
 * GUI handling of a conversation.
 * 
 */
public interface ChatWindowHandler {

	/**********************************************************************************************
	 * Gets
	 *****************************************************************************************/

	/**
	 * Gets the shell that represents the chat window if it exists.
	 * 
	 * @return the shell if it exists or null otherwise
	 */
	public Shell getShell();

	/**
	 * Gets the list of participants (except the user) of the conversation.
	 * 
	 * @return
	 */
	public Person[] getParticipants();

	/**
	 * Gets the list of selected participants (except the user) of the
	 * conversation. In the case of a chat this will be the same as
	 * {@link #getParticipants()} but in the case of a shared browser, will be
	 * the list of users that are actively sharing the browser.
	 * 
	 * @return
	 */
	public Person[] getSelectedParticipants();

	/**
	 * Gets the specified chat window partner for the specified contact id
	 * 
	 * @param contactId
	 *            the contact id
	 * @return chat window partner or null if no contact is found
	 */
	public ChatWindowPartner getPartner(String contactId);

	/**
	 * Gets the first participant of the chat window
	 * 
	 * @return first participant of the chat window
	 */
	public ChatWindowPartner getFirstPartner();

	/**
	 * Gets the local partner
	 * 
	 * @return the local partner
	 */
	public ChatWindowPartner getLocalPartner();

	/**
	 * Gets the conversation id of the window
	 * 
	 * @return the conversation id of the window
	 */
	public String getConversationId();

	/**
	 * Gets the community id that the conversation is associated
	 * 
	 * @return the community id or null if there is no matching community
	 */
	public String getCommunityId();

	/**
	 * Attaches a keyed value to this window, to be read back through getMetaProperty or
	 * getStringMetaProperty.
	 */
	public void setMetaProperty(String key, Object value);

	/**
	 * GetTranscriptJob uses this lookup: when "chatroomname" has no value, the window is not
	 * treated as a chat room and an n-way transcript is built. Otherwise no transcript is made.
	 */
	public Object getMetaProperty(String key);

	/**
	 * Reads the value under the same keys as getMetaProperty, as a String.
	 */
	public String getStringMetaProperty(String key);

	/**********************************************************************************************
	 * Closes
	 *********************************************************************************************/

	/**
	 * Closes the chat window.
	 */
	public void close();

	/**********************************************************************************************
	 * Sends
	 *********************************************************************************************/

	/**
	 * Sends the specified text as a chat
	 * 
	 * @param message
	 *            the message to send
	 * @param formattedMessageContent
	 *            the html formatting of the message to send
	 */
	public void sendText(String message, String formattedMessageContent);

	/**********************************************************************************************
	 * Areas
	 *********************************************************************************************/

	/**
	 * Sets the status text of the chat window (if applicable)
	 * 
	 * @param status
	 *            the status to set
	 */
	public void setStatusText(String status);

	/**
	 * Disables the specified named chat area
	 * 
	 * @param areaId
	 */
	public void disableChatArea(String areaId);

	/**
	 * Enables the specified named chat area
	 * 
	 * @param areaId
	 */
	public void enableChatArea(String areaId);

	/**
	 * Disable the left-hand list extensions area
	 */
	public void disableListExtension(String adapterId);

	/**
	 * Enable the left-hand list extensions area
	 */
	public void enableListExtension(String adapterId);

	/**
	 * Closes the popup of the specified title
	 * 
	 * @param title
	 */
	public void closePopup(String title);

	/**
	 * Sets the list top label to the specified value - if there is one
	 * 
	 * @param value
	 */
	public void setListTopLabel(String value);

	/**
	 * Sets the list bottom label to the specified value - if there is one
	 * 
	 * @param value
	 */
	public void setListBottomLabel(String value, Image image);

	/**
	 * Adds an activity node to the list extension
	 * 
	 * @param chat
	 */
	public void addActivity(String chat);

	/**
	 * Clears any chat adapter extensions
	 * 
	 * @param refreshAll
	 *            true to refresh the list adapter
	 */
	public void clearEmbeddedObjects(boolean refreshAll);

	/**
	 * Embeds the specific chat adapter to the list of active extensions
	 * 
	 * @param adapter
	 */
	public void embedObject(Embeddable adapter);

	/**
	 * Sets the specified popup to be the focused one
	 * 
	 * @param title
	 *            the title of the popup to set focus to if it exists
	 */
	public void setFocusedPopup(String title);

	/**
	 * Checks to see if the specified popup is showing
	 * 
	 * @param title
	 *            the title of the popup to check
	 * @return true if the popup is showing or false otherwise
	 */
	public boolean isPopupShowing(String title);

	/**
	 * Checks to see if any popup is showing
	 * 
	 * @return true if there is a popup showing or false otherwise
	 */
	public boolean isPopupVisible();

	/**
	 * Hides the popup message area
	 */
	public void hidePopupMessageArea();

	/********************************************************************** 
	 * Main Chat Window Related
	 *********************************************************************/

	/**
	 * Appends information to the chat window that is system related (like
	 * inviting to conversation).
	 * 
	 * @param statusText
	 *            the text to append to the chat window
	 */
	public void appendSystemMessage(String statusText);

	/**
	 * Appends new text to the end of the chat window
	 * 
	 * @param text
	 *            the text to append
	 */
	public void appendText(String text);

	/**
	 * Gets the current session transcript (not the log file)
	 * 
	 * @return the current session transcript
	 */
	public String getChatTranscriptContents(boolean isAll);

	/**
	 * Checks to see if the chat transcript is empty
	 * 
	 * @return true if the chat transcript is empty or false otherwise
	 */
	public boolean isChatTranscriptEmpty(boolean includeTimestamps, boolean isAll);

	/**
	 * Updates the chat action with the specified chat id to have the specified tool tip message
	 * 
	 * @param chatId
	 *            the id of the action to update
	 * @param tipMessage
	 *            the tool tip message to set on the action to update
	 */
	public void updateChatAction(String chatId, String tipMessage);

	/**
	 * Gets whether this Chat window handler supports rich text.
	 * 
	 * @return true if the chat handler is rich text enabled.
	 */
	public boolean isRichTextEnabled();
}
