package com.ibm.collaboration.realtime.chatwindow.ui;

/**
 * Callbacks arrive as browserPreCache, then browserCached, then browserRestored once the cached
 * text is appended.
 */
public interface IBrowserChatTranscriptListener {

	/**
	 * This is called when chat browser is ready to begin saving HTML text away.
	 * The text is kept in a specific cache for later retrieval. This functionality
	 * is used by the implementor to park transcript in a cache and reuse the instance
	 * (which is a costly SWT resource).
	 */
	public void browserPreCache();

	/**
	 * This is called when chat browser finished saving text to cache. The browser
	 * should be ready to be 'parked'.
	 */
	public void browserCached();

	/**
	 * This is called when the text has been restored from cache and appended.
	 */
	public void browserRestored();
}
