/*
 * Holds one chat transcript entry: its sender, timestamp and raw message, plain and annotated
 * text, the sequence number and signature of the latest persistent message, and two flags.
 * copyContent overwrites one entry from another, and filterName cuts a distinguished name down to
 * its leading common-name part for equality and hashing.
 */
package com.ibm.collaboration.realtime.chatwindow.chathistory;

import com.ibm.collaboration.realtime.chat.bubble.AbstractHTMLJob;

import java.util.Date;

/**
 * One transcript entry. equals() compares sender and message text only, while hashCode() uses
 * the filtered sender.
 */
public class ChatTranscriptMessage {

	protected String m_sender = null;

	protected Date m_timestamp = null;
	
	protected String m_annonatedText;
	
	protected String m_normalText;

	/**
	 * -1 means no persistent sequence number has been set.
	 */
	protected long m_LatestpersistentSequnceNo = -1;

	protected String m_LatestSignature = null;
	
	protected boolean isLocalMixedContent = false;
	
	protected boolean isSystemMessage = false;

	private String m_message;
	
	/**
	 * One second in milliseconds, used by isSametime.
	 */
	private static final long TIME_TOLERENCE = 1 * 1000;
	private static final String CN="CN=";

	public ChatTranscriptMessage(String sender, Date timestamp, String message) {
		this.m_sender = sender;
		this.m_timestamp = timestamp;
		this.m_message = message;
	}
	
	/**
	 * Leaves every field at its default; m_message stays null, since only the other constructor
	 * and copyContent ever set it.
	 */
	public ChatTranscriptMessage() {
		
	}

	public String getsender() {
		return m_sender;
	}

	public Date getTimestamp() {
		return m_timestamp;
	}

	public long getLatestPersistentSequnceNoOfLogicalMessage() {
		return m_LatestpersistentSequnceNo;
	}

	public void setLatestPersistentSequnceNoOfLogicalMessage(
			long latestpersistentSequnceNo) {
		this.m_LatestpersistentSequnceNo = latestpersistentSequnceNo;
	}

	public String getLatestSignatureOfLogicalMessage() {
		return m_LatestSignature;
	}

	public void setLatestSignatureOfLogicalMessage(String latestSignature) {
		this.m_LatestSignature = latestSignature;
	}
	
	public String getAnnonatedText() {
		return m_annonatedText;
	}

	public void setAnnonatedText(String annonatedText) {
		this.m_annonatedText = annonatedText;
	}

	public String getNormalText() {
		return m_normalText;
	}

	public void setNormalText(String normalText) {
		this.m_normalText = normalText;
	}

	public boolean isLocalMixedContent() {
		return isLocalMixedContent;
	}

	public void setIsLocalMixedContent(boolean isLocalMixedContent) {
		this.isLocalMixedContent = isLocalMixedContent;
	}

	public boolean isSystemMessage() {
		return isSystemMessage;
	}

	public void setIsSystemMessage(boolean isSystemMessage) {
		this.isSystemMessage = isSystemMessage;
	}

	public String getMessage() {
		return m_message;
	}
	
	/**
	 * Copies the text, timing and sequence fields; isLocalMixedContent and isSystemMessage keep
	 * their current values.
	 */
	public void copyContent(ChatTranscriptMessage newMsg) {
		m_sender = newMsg.getsender();
		m_timestamp = newMsg.getTimestamp();
		m_LatestSignature = newMsg.getLatestSignatureOfLogicalMessage();
		m_LatestpersistentSequnceNo = newMsg.getLatestPersistentSequnceNoOfLogicalMessage();
		m_normalText = newMsg.getNormalText();
		m_annonatedText = newMsg.m_annonatedText;
		m_message = newMsg.getMessage();
		
	}

	/**
	 * Only the sender contributes, so every message from one sender lands in the same bucket; a
	 * null sender hashes to 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((m_sender == null) ? 0 : filterName(m_sender).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChatTranscriptMessage other = (ChatTranscriptMessage) obj;

		// This entry's raw sender is compared with the other's filtered sender: "A User" equals
		// "CN=A User,O=Example", but the reverse comparison fails because this side is not
		// filtered.
		if (m_sender == null) {
			if (other.m_sender != null)
				return false;
		} else if (other.m_sender == null || !m_sender.equals(filterName(other.m_sender)))
			return false;
		
		// Messages are compared after deHTMLize, so markup alone doesn't make entries differ;
		// timestamps and sequence data are ignored.
		if (m_message == null) {
			if (other.m_message != null)
				return false;
		} else if (!AbstractHTMLJob.deHTMLize(m_message).equals(AbstractHTMLJob.deHTMLize(other.m_message)))
			return false;
		return true;
}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ChatTranscriptMessage [m_sender=");
		builder.append(m_sender);
		builder.append(", m_timestamp=");
		builder.append(m_timestamp);
		builder.append(", m_LastpersistentSequnceNo=");
		builder.append(m_LatestpersistentSequnceNo);
		builder.append(", m_LastSignature=");
		builder.append(m_LatestSignature);
		builder.append(", m_message=");
		builder.append(m_message);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Keeps the text before the first comma and removes every "CN=": "CN=A User,O=Example" gives
	 * "A User", and a name without commas only loses "CN=". A null name throws when split is
	 * called.
	 */
	public String filterName(String fullName) {
		String parts[] = fullName.split(",");
		if(parts.length > 1)
			return (parts[0].replaceAll(ChatTranscriptMessage.CN,""));
		return fullName.replaceAll(ChatTranscriptMessage.CN,"");
	}
	
	/**
	 * True when newMsg is less than TIME_TOLERENCE later than this entry, and also whenever it is
	 * earlier: 500 ms later gives true, 1500 ms later false, and 3000 ms earlier true.
	 */
	private boolean isSametime(ChatTranscriptMessage newMsg) {
		if ((newMsg.getTimestamp().getTime() - m_timestamp.getTime()) < TIME_TOLERENCE) {
			return true;
		}
		return false;
	}

}
