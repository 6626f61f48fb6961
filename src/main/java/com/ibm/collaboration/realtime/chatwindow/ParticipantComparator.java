/*
 * Sorts chat partners by name, ignoring case, and treats any pair that is not two partners as
 * equal.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.util.Tested;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class ParticipantComparator extends ViewerComparator  { 
	
	@Tested
	public int compare(Viewer viewer, Object e1, Object e2) {
	    if(e1 instanceof  ImChatWindowPartner &&  e2 instanceof ImChatWindowPartner){
		String name1 = ((ImChatWindowPartner)e1).getName();
		String name2 = ((ImChatWindowPartner)e2).getName();
		// If either name is null the result stays -1, so the first element sorts before the
		// second.
		int ret = -1;
		if (name1 != null && name2 != null) {
			ret = name1.toLowerCase().compareTo(name2.toLowerCase());
		}
		return ret;
	    }else {			
		return 0;
	    }	
	}
  }
