/* Stand-in for the chat client's platform: a filter on quick find results. */
package com.ibm.collaboration.realtime.quickfind;

public interface QuickFindFilter {

	boolean isAllowable(QuickFindResult result);
}
