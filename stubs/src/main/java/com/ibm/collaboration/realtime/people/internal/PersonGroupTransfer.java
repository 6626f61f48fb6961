/* Stand-in for the chat client's platform: drag-and-drop transfer of persons, carried as their person ids. */
package com.ibm.collaboration.realtime.people.internal;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;

/**
 * Java side: an Object[] of Persons (other elements are left out). Native side: the persons'
 * ids (Person.getId()), one a line, UTF-8; they are resolved again through PeopleUtil.
 */
public class PersonGroupTransfer extends ByteArrayTransfer {

	private static final String TYPE_NAME = "chatclient-person-ids"; //$NON-NLS-1$
	private static final int TYPE_ID = registerType(TYPE_NAME);
	private static final PersonGroupTransfer instance = new PersonGroupTransfer();

	private PersonGroupTransfer() {
	}

	public static PersonGroupTransfer getInstance() {
		return instance;
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { TYPE_NAME };
	}

	@Override
	protected int[] getTypeIds() {
		return new int[] { TYPE_ID };
	}

	@Override
	protected boolean validate(Object object) {
		return object instanceof Object[];
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData) {
		if (!validate(object) || !isSupportedType(transferData))
			return;
		StringBuilder ids = new StringBuilder();
		for (Object o : (Object[]) object) {
			if (o instanceof Person)
				ids.append(((Person) o).getId()).append('\n');
		}
		super.javaToNative(ids.toString().getBytes(StandardCharsets.UTF_8), transferData);
	}

	@Override
	protected Object nativeToJava(TransferData transferData) {
		if (!isSupportedType(transferData))
			return null;
		byte[] bytes = (byte[]) super.nativeToJava(transferData);
		if (bytes == null)
			return null;
		List<Person> persons = new ArrayList<Person>();
		for (String id : new String(bytes, StandardCharsets.UTF_8).split("\n")) { //$NON-NLS-1$
			Person p = id.isEmpty() ? null : PeopleUtil.getPersonById(id);
			if (p != null)
				persons.add(p);
		}
		return persons.toArray();
	}
}
