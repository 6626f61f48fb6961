/* Stand-in for the chat client's platform: a link in a chat text control. */
package com.ibm.collaboration.realtime.annotate;

public class LinkRange extends AnnotatedRange {
}
