/* Stand-in for the chat client's platform: a person's business card. */
package com.ibm.rcp.realtime.livenames.ui;

import com.ibm.rcp.realtime.livenames.LiveName;

public interface BusinessCard {
	LiveName getLiveName();
}
