/* The client stand-in's contact list: the users the chat server replacement reports, with their status; a
 * double-click opens a chat with one, and they can be dragged (as persons) onto a chat's participant list. Above it
 * the user sets their own status. */
package chatclient.host;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

import com.google.gson.JsonObject;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.internal.PersonGroupTransfer;

public class ContactsView extends ViewPart {

	public static final String ID = "chatclient.host.contacts";

	private TableViewer viewer;

	private final Runnable refresh = () -> {
		if (viewer != null && !viewer.getControl().isDisposed())
			viewer.getControl().getDisplay().asyncExec(() -> {
				if (!viewer.getControl().isDisposed())
					viewer.setInput(Host.getContacts());
			});
	};

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		statusChooser(parent);
		viewer = new TableViewer(parent, SWT.SINGLE | SWT.FULL_SELECTION);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.getTable().setHeaderVisible(true);
		column("User", 140, c -> c.user);
		column("Status", 140, c -> c.statusText());
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.addDoubleClickListener(e -> {
			Object contact = ((IStructuredSelection) e.getSelection()).getFirstElement();
			if (contact != null)
				Host.openChat(((Host.Contact) contact).user);
		});
		viewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] { PersonGroupTransfer.getInstance() }, new DragSourceAdapter() {
			@Override
			public void dragSetData(DragSourceEvent event) {
				event.data = ((IStructuredSelection) viewer.getSelection()).toList().stream()
						.map(c -> PeopleUtil.getPerson(((Host.Contact) c).user, Host.COMMUNITY_ID)).toArray();
			}
		});
		Host.addContactsListener(refresh);
		refresh.run();
	}

	/** The user's own status, as the server shows it to the others: available, away, in a meeting, do not disturb. */
	private static void statusChooser(Composite parent) {
		int[] codes = { 1, 2, 5, 3 };
		Combo status = new Combo(parent, SWT.READ_ONLY);
		for (int code : codes)
			status.add(PeopleUtil.getStatusText(code));
		status.select(0);
		status.addListener(SWT.Selection, e -> {
			JsonObject m = new JsonObject();
			m.addProperty("op", "status");
			m.addProperty("status", codes[status.getSelectionIndex()]);
			m.addProperty("message", "");
			Host.send(m);
		});
	}

	private void column(String title, int width, java.util.function.Function<Host.Contact, String> text) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return text.apply((Host.Contact) element);
			}
		});
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		Host.removeContactsListener(refresh);
		super.dispose();
	}
}
