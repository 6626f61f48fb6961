/* Stand-in for the chat client's platform: told by a ledger when a committed entry does not follow the last one. */
package com.hcl.sametime.ledger;

@FunctionalInterface
public interface LedgerResolver {
	enum Advice {
		/** Entries between from and to are missing. */
		GAP,
		/** The ledger no longer matches; start again from to. */
		RESET
	}

	void resolve(Receipt from, Receipt to, Advice advice);
}
