/* Stand-in for the chat client's platform: a marker annotation for code covered by tests. */
package com.ibm.collaboration.realtime.util;

public @interface Tested {
}
