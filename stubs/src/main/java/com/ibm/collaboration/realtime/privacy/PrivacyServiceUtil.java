/* Stand-in for the chat client's platform: lookup of a community's privacy service. */
package com.ibm.collaboration.realtime.privacy;

import com.ibm.collaboration.realtime.im.community.CommunityInternal;

public class PrivacyServiceUtil {
	/** @return the community's privacy service; null, as no community here keeps privacy lists */
	public static IPrivacyService getPrivacyService(CommunityInternal community) {
		return null;
	}
}
