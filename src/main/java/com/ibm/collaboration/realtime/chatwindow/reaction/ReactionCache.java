/*
 * Keeps, in one process-wide in-memory cache, the reaction lists looked up by message id. The
 * single instance from getDefault reads and writes a static Guava cache. That cache holds up to
 * 100000 message ids, and an entry is dropped 15 minutes after it was last read or written.
 */
package com.ibm.collaboration.realtime.chatwindow.reaction;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReactionCache {
	
	private static ReactionCache instance = new ReactionCache();
	/**
	 * recordStats makes the cache keep hit and miss counts, which stay inside this class.
	 */
	private static final Cache<String, List<ReactionMsg>> cache = CacheBuilder.newBuilder().maximumSize(100000)
			.expireAfterAccess(15, TimeUnit.MINUTES).recordStats().build();

	private ReactionCache() {
	}

	public static ReactionCache getDefault() {
		return instance;
	}

	/**
	 * A null id or a missing or expired entry both give an empty immutable list, so callers never
	 * get null. On a hit, the stored list object itself is returned.
	 */
	public List<ReactionMsg> get(String messageId) {
		if (messageId == null) {
			return Collections.emptyList();
		}
		List<ReactionMsg> messages = cache.getIfPresent(messageId);
		return messages != null ? messages : Collections.emptyList();
	}

	/**
	 * Null ids or lists are ignored, because a Guava cache rejects null keys and values. A second
	 * add for the same id replaces the earlier list.
	 */
	public void add(String messageId, List<ReactionMsg> messages) {
		if (messageId == null || messages == null) {
			return;
		}

		cache.put(messageId, messages);
	}

}
