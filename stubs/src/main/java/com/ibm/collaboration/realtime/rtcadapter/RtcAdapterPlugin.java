/* Stand-in for the chat client's platform: the client's real-time adapter (its settings and the ledgers of one-to-one chats). */
package com.ibm.collaboration.realtime.rtcadapter;

import com.hcl.sametime.ledger.Ledger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class RtcAdapterPlugin {
	/**
	 * Preference (qualifier "com.ibm.collaboration.realtime.rtcadapter"): comma-separated error
	 * codes after which a closed offline IM channel is not opened again.
	 */
	public static final String PREF_SKIP_REOPEN_OFFLINE_IM_ERROR_CODES = "skipReopenOfflineImErrorCodes"; //$NON-NLS-1$

	/** partner id -> ledger */
	private static final Map<String, Ledger> ledgers = new ConcurrentHashMap<String, Ledger>();

	/**
	 * The ledger of the one-to-one chat with the partner, made by the factory and kept when there
	 * is none yet. The host's IM adapter shares these ledgers through this method.
	 */
	public static Ledger getLedgerWith(String partnerId, Supplier<Ledger> factory) {
		if (partnerId == null) {
			return factory.get();
		}
		Ledger ledger = ledgers.get(partnerId);
		if (ledger == null) {
			// made outside the map, since the factory may itself look ledgers up
			ledger = factory.get();
			if (ledger == null) {
				return null;
			}
			Ledger earlier = ledgers.putIfAbsent(partnerId, ledger);
			if (earlier != null) {
				ledger = earlier;
			}
		}
		return ledger;
	}

	/** Seconds to wait for an offline IM channel to open; 0 waits without limit. */
	public static int getMessageBufferTimeoutSeconds() {
		return 0;
	}
}
