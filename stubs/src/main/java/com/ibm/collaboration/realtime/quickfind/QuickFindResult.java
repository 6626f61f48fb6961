/* Stand-in for the chat client's platform: one quick find result. */
package com.ibm.collaboration.realtime.quickfind;

public class QuickFindResult {
}
