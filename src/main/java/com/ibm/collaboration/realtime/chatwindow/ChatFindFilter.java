/*
 * Accepts a quick-find result only when its runtime class is exactly QuickFindGroupResult,
 * QuickFindPersonResult or QuickFindResult; every other class is rejected.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.quickfind.QuickFindFilter;
import com.ibm.collaboration.realtime.quickfind.QuickFindGroupResult;
import com.ibm.collaboration.realtime.quickfind.QuickFindPersonResult;
import com.ibm.collaboration.realtime.quickfind.QuickFindResult;

public class ChatFindFilter implements QuickFindFilter {

	@Override
	public boolean isAllowable(QuickFindResult o) {
		boolean isAllowed = false;
		String[] nonPerson = {
				QuickFindGroupResult.class.getName(), QuickFindPersonResult.class.getName(), QuickFindResult.class.getName()};
		
		// exact class names are compared, so subclasses of these results are not allowed
		String oClassName = o.getClass().getName();
		
		// A plain scan over the three names that stops at the first match.
		for (String name : nonPerson) {
			if (oClassName.equals(name)) {
				isAllowed = true;
				break;
			}
		}
		
		return isAllowed;
	}
	
}
