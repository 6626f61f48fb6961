/* Stand-in for the chat client's platform: a quick find result naming a person. */
package com.ibm.collaboration.realtime.quickfind;

public class QuickFindPersonResult extends QuickFindResult {
}
