/* Stand-in for the chat client's platform: live-names selection helpers (the person selection behind the person context menus). */
package com.ibm.collaboration.realtime.people.internal.livenames;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

import com.ibm.collaboration.realtime.people.Person;

public class LiveNameUtil {

	/** A new selection provider, holding the selection it is given and telling its listeners. */
	public static ISelectionProvider getSelectionProvider() {
		return new ISelectionProvider() {
			private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<ISelectionChangedListener>();
			private ISelection selection = StructuredSelection.EMPTY;

			public void addSelectionChangedListener(ISelectionChangedListener listener) {
				listeners.add(listener);
			}

			public void removeSelectionChangedListener(ISelectionChangedListener listener) {
				listeners.remove(listener);
			}

			public ISelection getSelection() {
				return selection;
			}

			public void setSelection(ISelection selection) {
				this.selection = selection;
				SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
				for (ISelectionChangedListener l : listeners)
					l.selectionChanged(event);
			}
		};
	}

	public static IStructuredSelection getStructuredSelection(Person[] persons, String partContext) {
		return new StructuredSelection(persons);
	}
}
