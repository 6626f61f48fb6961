/* Stand-in for the chat client's platform: a quick find result naming a group. */
package com.ibm.collaboration.realtime.quickfind;

public class QuickFindGroupResult extends QuickFindResult {
}
