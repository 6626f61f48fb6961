/* Stand-in for the chat client's platform: makes ledgers. A ledger is a hash chain over a conversation's messages: each
 * entry's signature is the hash of the previous signature and the entry's text, so a client that has committed the
 * same messages as the chat server (which keeps the same chain) signs a message it sends as the server will. */
package com.hcl.sametime.ledger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

public enum LedgerFactory {
	INSTANCE;

	public Ledger create(String id) {
		return new ChainLedger();
	}

	/** The signature of an entry with this text after the entry signed previous (null or "" for the first). */
	public static String sign(String previous, String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
			digest.update((previous == null ? "" : previous).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			digest.update((byte) '\n');
			digest.update((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest())
				hex.append(String.format("%02x", b)); //$NON-NLS-1$
			return hex.substring(0, 32);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * head is the last entry committed; tip the signature of the last entry written after it. An entry is committed
	 * when its signature follows head for its text, or is the tip (entries written in order after head, as history
	 * fetched to fill a gap is). Otherwise the resolver is told: a gap when the entry comes after head, a reset when
	 * it does not (the server's sequence started again).
	 */
	private static class ChainLedger implements Ledger {
		private Receipt head;
		private String tip;

		public synchronized Receipt write(String text) {
			tip = sign(tip, text);
			return Receipt.builder().signature(tip).text(text).build();
		}

		public Receipt write(byte[] data) {
			return write(Base64.getEncoder().encodeToString(data));
		}

		public CompletableFuture<Boolean> commit(Receipt receipt) {
			return commit(receipt, null);
		}

		public CompletableFuture<Boolean> commit(Receipt receipt, LedgerResolver resolver) {
			Receipt from;
			LedgerResolver.Advice advice;
			synchronized (this) {
				if (receipt == null || receipt.getSignature() == null || receipt.getSequenceNumber() == null)
					return CompletableFuture.completedFuture(Boolean.FALSE);
				if (head != null && receipt.getSignature().equals(head.getSignature()))
					return CompletableFuture.completedFuture(Boolean.TRUE);
				if (head == null || receipt.getSignature().equals(tip)
						|| receipt.getSignature().equals(sign(head.getSignature(), receipt.getText()))) {
					reset(receipt);
					return CompletableFuture.completedFuture(Boolean.TRUE);
				}
				from = head;
				advice = head.getSequenceNumber() == null || receipt.getSequenceNumber() > head.getSequenceNumber() ? LedgerResolver.Advice.GAP
						: LedgerResolver.Advice.RESET;
				tip = head.getSignature();
			}
			if (resolver != null)
				resolver.resolve(from, receipt, advice);
			return CompletableFuture.completedFuture(Boolean.FALSE);
		}

		public synchronized void reset(Receipt receipt) {
			head = receipt;
			tip = receipt != null ? receipt.getSignature() : null;
		}
	}
}
