/* Stand-in for the chat client's platform: the capability list of a contact-list entry (only named by the plug-in). */
package com.ibm.collaboration.realtime;

public class CapabilitiesList {
}
