/* Stand-in for the chat client's platform: the person view the platform's own plug-ins use (capabilities). */
package com.ibm.collaboration.realtime.people;

public interface PersonInternal extends Person {

	String getCapablityValue(String capability);

	boolean isCapabilitySupported(String capability);
}
