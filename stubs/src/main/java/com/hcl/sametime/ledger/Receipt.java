/* Stand-in for the chat client's platform: a ledger entry (signature, persistent sequence number, text). */
package com.hcl.sametime.ledger;

public class Receipt {
	private final String signature;
	private final Long sequenceNumber;
	private final String text;

	private Receipt(Builder builder) {
		this.signature = builder.signature;
		this.sequenceNumber = builder.sequenceNumber;
		this.text = builder.text;
	}

	public static Builder builder() {
		return new Builder();
	}

	public String getSignature() {
		return signature;
	}

	/** @return the text of the entry, or null */
	public String getText() {
		return text;
	}

	/**
	 * @return the persistent sequence number, or null if the entry has none yet
	 */
	public Long getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public String toString() {
		return String.format("[%s] [%s]", sequenceNumber, signature); //$NON-NLS-1$
	}

	public static class Builder {
		private String signature;
		private Long sequenceNumber;
		private String text;

		private Builder() {
		}

		public Builder signature(String signature) {
			this.signature = signature;
			return this;
		}

		public Builder sequenceNumber(Long sequenceNumber) {
			this.sequenceNumber = sequenceNumber;
			return this;
		}

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		public Receipt build() {
			return new Receipt(this);
		}
	}
}
