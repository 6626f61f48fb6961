package com.ibm.collaboration.realtime.chatwindow;

/**
 * Service offered by the ChatController.
 * This interface is used as identifier when registering the service.
 */
public interface ChatControllerService {
	
	/** The service type constant that can be used as the key in a {@link ServiceRegistry} */ 
	public static final String SERVICE_TYPE = ChatControllerService.class.getName();

	/**
	 * Get the {@link ChatWindowHandler} associated with the given {@link Person} contactId. 
	 * This will return the {@link ChatWindowHandler} connected to the {@link ChatWindow}
	 * for that {@link Person}.
	 * 
	 * @param strContactId the contactId of a {@link Person} whose chat window is sought
	 * @return the {@link ChatWindowHandler} for that contact
	 */
	public ChatWindowHandler getChatWindowHandler(String strContactId);

}
