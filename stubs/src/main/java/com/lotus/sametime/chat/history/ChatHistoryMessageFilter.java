/* Stand-in for the chat client's platform: which chat history messages a query asks for (direction, offset, size, time bounds). */
package com.lotus.sametime.chat.history;

public class ChatHistoryMessageFilter {
	public enum Direction {
		FORWARD, REVERSE
	}

	private Direction direction = Direction.FORWARD;
	private long offset;
	private int size;
	/** Earliest time in ms; 0 for no bound. */
	private long notBefore;
	/** Latest time in ms; 0 for no bound. */
	private long notAfter;
	/** Whether the filter asks for the newest messages (offset unused). */
	private boolean initial;

	public ChatHistoryMessageFilter() {
	}

	/**
	 * The newest messages, at most size of them, none before notBefore.
	 */
	public static ChatHistoryMessageFilter createInitialReverseFilter(int size, long notBefore) {
		ChatHistoryMessageFilter filter = new ChatHistoryMessageFilter();
		filter.direction = Direction.REVERSE;
		filter.size = size;
		filter.notBefore = notBefore;
		filter.initial = true;
		return filter;
	}

	/**
	 * At most size messages going back from offset, none before notBefore.
	 */
	public static ChatHistoryMessageFilter createSubsequentReverseFilter(long offset, int size, long notBefore) {
		ChatHistoryMessageFilter filter = new ChatHistoryMessageFilter();
		filter.direction = Direction.REVERSE;
		filter.offset = offset;
		filter.size = size;
		filter.notBefore = notBefore;
		return filter;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public long getOffset() {
		return offset;
	}

	public int getSize() {
		return size;
	}

	public long getNotBefore() {
		return notBefore;
	}

	public long getNotAfter() {
		return notAfter;
	}

	public boolean isInitial() {
		return initial;
	}
}
