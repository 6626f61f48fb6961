/* Stand-in for the chat client's platform: the people service; starting a chat with a person goes out as an event on the event bus. */
package com.ibm.collaboration.realtime.people;

import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;
import com.ibm.collaboration.realtime.people.internal.PeoplePlugin;

public class PeopleServiceInternal {

	/** Asks for a chat window with the person (an offline chat when the person is offline but takes offline messages). */
	public void createConversation(Person person) {
		MessageEvent event = new MessageEvent(MessageEventConstants.ImTextConnectionOpen);
		event.setSourceID(getClass().getName());
		event.setProperty("connectionUID", person.getCommunityId()); //$NON-NLS-1$
		event.setProperty("partnerUID", person.getId()); //$NON-NLS-1$
		event.setProperty("partnerID", person.getContactId()); //$NON-NLS-1$
		event.setProperty("forceFocus", Boolean.TRUE); //$NON-NLS-1$
		// the user opens this chat himself, not the conversation list (whose opens leave isImOpen unset)
		event.setProperty("isImOpen", Boolean.FALSE); //$NON-NLS-1$
		if (!PeopleUtil.canAcceptChat(person) && PeoplePlugin.getDefault().canOfflineChatWith(person))
			event.setProperty("offlineChat", Boolean.TRUE); //$NON-NLS-1$
		MessageProcessor.getInstance().postMessageEvent(event);
	}

	/** No directory lookups here: the directory holds only what the host feeds it. */
	public void loadPersonData(Person[] persons) {
	}

	public void setPersonImage(String photoUrl, Person person) {
	}
}
