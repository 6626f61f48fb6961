/* Stand-in for the chat client's platform: an event on the client's event bus (a code plus named properties). */
package com.ibm.collaboration.realtime.magiccarpet;

import java.util.HashMap;
import java.util.Map;

/**
 * An event: its code, the id of the part that posted it, and a map of named properties. Setting
 * a property to null removes it, so containsKey tells whether a property carries a value.
 */
public class MessageEvent {
	private final MessageEventCode code;
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private String sourceID;

	public MessageEvent(MessageEventCode code) {
		if (code == null) {
			throw new IllegalArgumentException("code"); //$NON-NLS-1$
		}
		this.code = code;
	}

	public MessageEventCode getMessageEventCode() {
		return code;
	}

	public String getMessageEventCodeString() {
		return code.getCode();
	}

	public boolean matches(MessageEventCode other) {
		return code.equals(other);
	}

	public Object getProperty(String name) {
		synchronized (properties) {
			return properties.get(name);
		}
	}

	public void setProperty(String name, Object value) {
		synchronized (properties) {
			if (value == null) {
				properties.remove(name);
			} else {
				properties.put(name, value);
			}
		}
	}

	/** The live property map of this event. */
	public Map<String, Object> getPropertiesMap() {
		return properties;
	}

	/** Replaces this event's properties by a copy of the given ones. */
	public void setPropertiesMap(Map<String, ?> map) {
		synchronized (properties) {
			properties.clear();
			if (map != null) {
				for (Map.Entry<String, ?> entry : map.entrySet()) {
					if (entry.getValue() != null) {
						properties.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
	}

	public String getSourceID() {
		return sourceID;
	}

	/** Events are delivered to every listener of their code here, whatever their destination. */
	public void setDestinationID(String destinationID) {
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}

	/** A new event with the same code and source id and a copy of the properties. */
	public MessageEvent getClone() {
		MessageEvent clone = new MessageEvent(code);
		clone.setPropertiesMap(properties);
		clone.sourceID = sourceID;
		return clone;
	}

	@Override
	public String toString() {
		return code.getCode() + properties;
	}
}
