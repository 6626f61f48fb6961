/* Stand-in for the chat client's platform: only what the chat window plug-in calls. */
package com.hcl.sametime.ledger;

public class LedgerFactory {
}
