/* Stand-in for the chat client's platform: the ledger of a conversation, which signs the messages written and checks the entries committed against the server's sequence. */
package com.hcl.sametime.ledger;

import java.util.concurrent.CompletableFuture;

public interface Ledger {
	/**
	 * @return the entry for the text, with its signature
	 */
	Receipt write(String text);

	/**
	 * @return the entry for the data, with its signature
	 */
	Receipt write(byte[] data);

	/**
	 * @return a future completed with true if the entry was committed
	 */
	CompletableFuture<Boolean> commit(Receipt receipt);

	/**
	 * Commits the entry; the resolver is told if it does not follow the last one.
	 * @return a future completed with true if the entry was committed
	 */
	CompletableFuture<Boolean> commit(Receipt receipt, LedgerResolver resolver);

	/**
	 * Starts the ledger again from the entry.
	 */
	void reset(Receipt receipt);
}
