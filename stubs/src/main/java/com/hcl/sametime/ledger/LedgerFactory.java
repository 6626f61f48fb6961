/* Stand-in for the chat client's platform: makes ledgers; here a ledger that signs nothing and commits nothing. */
package com.hcl.sametime.ledger;

import java.util.concurrent.CompletableFuture;

public enum LedgerFactory {
	INSTANCE;

	public Ledger create(String id) {
		return new PlainLedger();
	}

	private static class PlainLedger implements Ledger {
		public Receipt write(String text) {
			return Receipt.builder().text(text).build();
		}

		public Receipt write(byte[] data) {
			return Receipt.builder().build();
		}

		public CompletableFuture<Boolean> commit(Receipt receipt) {
			return CompletableFuture.completedFuture(Boolean.FALSE);
		}

		public CompletableFuture<Boolean> commit(Receipt receipt, LedgerResolver resolver) {
			return CompletableFuture.completedFuture(Boolean.FALSE);
		}

		public void reset(Receipt receipt) {
		}
	}
}
