/* Stand-in for the chat client's platform: the cache of administrator policies the server sent for each community. */
package com.ibm.collaboration.realtime.policy;

import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.magiccarpet.MessageEvent;
import com.ibm.collaboration.realtime.magiccarpet.MessageEventConstants;
import com.ibm.collaboration.realtime.magiccarpet.messageprocessor.MessageProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A policy no one has set is unknown: the lookups answer null, as for a policy the administrator
 * left unset, and the caller falls back to its own default. The host sets values with setPolicy;
 * each change is posted as a PolicyChanged event with "connectionUID" (the community id),
 * "policyKey" and "policyValue".
 */
public class PolicyCache {
	private static PolicyCache instance;

	/** community id (or "" for no community) -> policy id -> value */
	private final Map<String, Map<String, Object>> policies = new HashMap<String, Map<String, Object>>();

	private PolicyCache() {
	}

	public static synchronized PolicyCache getInstance() {
		if (instance == null) {
			instance = new PolicyCache();
		}
		return instance;
	}

	/** @return the community's policy, or null when it is not set */
	public Policy getPolicy(String communityId, String policyId) {
		Object value;
		synchronized (policies) {
			Map<String, Object> values = policies.get(key(communityId));
			value = values != null ? values.get(policyId) : null;
		}
		return value != null ? new Policy(policyId, value) : null;
	}

	/**
	 * The default community's policy.
	 *
	 * @param type the policy's value type, as the server numbers it
	 * @param refresh whether the server should be asked again; the cache answers from what it holds
	 * @return the policy, or null when it is not set
	 */
	public Policy getDefaultCommunityPolicy(String policyId, byte type, boolean refresh) {
		CommunityInternal community = CommunityUtil.getDefaultCommunity();
		return getPolicy(community != null ? community.getId() : null, policyId);
	}

	/**
	 * Host side: sets (or, with null, clears) a community's policy value (Boolean, Integer or
	 * String) and posts PolicyChanged when the value changed.
	 */
	public void setPolicy(String communityId, String policyId, Object value) {
		Object old;
		synchronized (policies) {
			Map<String, Object> values = policies.computeIfAbsent(key(communityId), k -> new HashMap<String, Object>());
			old = value != null ? values.put(policyId, value) : values.remove(policyId);
		}
		if (!Objects.equals(old, value)) {
			MessageEvent event = new MessageEvent(MessageEventConstants.PolicyChanged);
			event.setProperty("connectionUID", communityId); //$NON-NLS-1$
			event.setProperty("policyKey", policyId); //$NON-NLS-1$
			event.setProperty("policyValue", value); //$NON-NLS-1$
			MessageProcessor.getInstance().postMessageEvent(event);
		}
	}

	private static String key(String communityId) {
		return communityId != null ? communityId : ""; //$NON-NLS-1$
	}
}
