/* Stand-in for the chat client's platform: the registry of communities the host has set up, and the dispatch of community events to listeners. */
package com.ibm.collaboration.realtime.im.community;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommunityUtil {

	private static final Logger logger = Logger.getLogger(CommunityUtil.class.getName());

	/** Keyed by community id, in registration order; the first registered is the default community. */
	private static final Map<String, CommunityInternal> communities = new LinkedHashMap<String, CommunityInternal>();

	private static final List<CommunityListener> listeners = new CopyOnWriteArrayList<CommunityListener>();

	/** Host side: registers a community (the first one registered is the default); replaces one with the same id. */
	public static void addCommunity(CommunityInternal community) {
		synchronized (communities) {
			communities.put(community.getId(), community);
		}
	}

	/** Host side: registers a listener (the plug-in's CommunityLifeCycle, OfflineMessageEventHandler). */
	public static void addCommunityListener(CommunityListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/** Host side: hands a login event to every registered listener, on the caller's thread. */
	public static void fireCommunityLoginEvent(CommunityLoginEvent event) {
		for (CommunityListener l : listeners) {
			try {
				l.handleCommunityLoginEvent(event);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "community listener failed", e); //$NON-NLS-1$
			}
		}
	}

	/** Host side: hands a lifecycle event to every registered listener, on the caller's thread. */
	public static void fireCommunityLifecycleEvent(CommunityLifecycleEvent event) {
		for (CommunityListener l : listeners) {
			try {
				l.handleCommunityLifecycleEvent(event);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "community listener failed", e); //$NON-NLS-1$
			}
		}
	}

	public static CommunityInternal getCommunity(String communityId) {
		if (communityId == null)
			return null;
		synchronized (communities) {
			return communities.get(communityId);
		}
	}

	public static List<Community> getAllCommunities() {
		synchronized (communities) {
			return new ArrayList<Community>(communities.values());
		}
	}

	public static CommunityInternal getDefaultCommunity() {
		synchronized (communities) {
			return communities.isEmpty() ? null : communities.values().iterator().next();
		}
	}

	public static boolean isDefaultCommunity(String communityId) {
		CommunityInternal def = getDefaultCommunity();
		return def != null && def.getId().equals(communityId);
	}

	public static boolean isAnyCommunityLoggedIn() {
		synchronized (communities) {
			for (CommunityInternal c : communities.values()) {
				if (c.isLoggedIn())
					return true;
			}
		}
		return false;
	}

	public static String getLocalUserId(Community community) {
		return community != null ? community.getUserId() : null;
	}
}
