/* Stand-in for the chat client's platform: one administrator policy value of a community. */
package com.ibm.collaboration.realtime.policy;

public class Policy {
	private final String id;
	private final Object attrValue;

	public Policy(String id, Object attrValue) {
		this.id = id;
		this.attrValue = attrValue;
	}

	/** The value: a Boolean, Integer or String as the policy's type is. */
	public Object getAttrValue() {
		return attrValue;
	}

	@Override
	public String toString() {
		return id + "=" + attrValue; //$NON-NLS-1$
	}
}
