/* Stand-in for the chat client's platform: the business card panel, a plain composite with one line of text about the person. */
package com.ibm.collaboration.realtime.people.internal.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.ui.ResizeCallback;

public class MyBusinessCard extends Composite {

	private final Label text;

	public MyBusinessCard(Composite parent, int style, ResizeCallback resizeCallback) {
		super(parent, style);
		setLayout(new FillLayout());
		text = new Label(this, SWT.NONE);
	}

	public void setPerson(Person person) {
		text.setText(SwtBusinessCardImpl.getText(person));
	}

	public void setLiveNameMenuPartContext(String partContext) {
	}

	public void setShifTabFocus() {
		setFocus();
	}
}
