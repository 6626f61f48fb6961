/* Stand-in for the chat client's platform: the hover business card; it is never shown, only read as text. */
package com.ibm.collaboration.realtime.people.internal.ui;

import org.eclipse.swt.widgets.Shell;

import com.ibm.collaboration.realtime.people.Person;

public class HoverBusinessCard {

	private final SwtBusinessCardImpl card;

	public HoverBusinessCard(Shell parent, Person person, Object location) {
		card = new SwtBusinessCardImpl(person);
	}

	public SwtBusinessCardImpl getBusinessCard() {
		return card;
	}

	public boolean isVisible() {
		return false;
	}

	public void dispose() {
	}
}
