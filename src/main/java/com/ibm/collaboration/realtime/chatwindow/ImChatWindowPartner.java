/*
 * Holds the state of one chat participant, backed either by a Person or by a bare name and id.
 * Reads of status, status text, name and contact id prefer the Person when one is set. Their
 * setters keep the joined flag and the join state in step, and setStatus tracks whether a status
 * change counts as changed.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.Person;

public class ImChatWindowPartner implements ChatWindowPartner
{
	// joined state constants
	public static final int JOINED = 1;
	public static final int NOT_JOINED = -1;  
	public static final int LEFT = 0;

	public static final int DECLINED = 2;
	
	boolean		typing	= false;
	
	private boolean onCall	= false;
	/**
	 * -99 marks that no status has been set.
	 */
	private int status = -99;
	String statusText = null;
	private Person person;
	
	// what the partner's login is
	private String personLoginId;
	private String name;
	private String id;
	
	private boolean joined = true;
	int colorIndex = 0;
	
	
	/**
	 * Remembers the previous online status while the person's community is logged out, so
	 * returning to that status is not flagged as a change.
	 */
	protected int lastLocalOnlineStatus = -99;
	protected boolean changed = false;
	
	// joined state
	private int joinstate = NOT_JOINED;
	
	
	public ImChatWindowPartner(Person addr) {
		setPerson(addr);
	}
	
	public ImChatWindowPartner(Person addr, String loginId) {
		setPerson(addr);
		this.personLoginId = loginId;
	}
	
	public ImChatWindowPartner(String name, String id) {
		this.name = name;
		this.id = id;
	}
	
	
	public boolean isOnCall() 							{ return onCall; }
	public void setOnCall(boolean onCall) 				{ this.onCall = onCall; }
	
	public void setStatusText(String statusText) 		{ this.statusText = statusText; }
	
	
	/**
	 * With status 1 and a logged-out community, setStatus(0) sets changed and remembers 1. A later
	 * setStatus(1) sets changed, then clears it because 1 equals the remembered value, then resets
	 * the memory because the status was 0. With no person, the memory is left as it is.
	 */
	public void setStatus(int st) 
	{ 
		if (st != status)
			changed = true;
		if (lastLocalOnlineStatus == st)
			changed = false;

		if (person != null)
		{
			CommunityInternal ci = CommunityUtil.getCommunity(person.getCommunityId());
			if (ci != null && ci.isLoggedIn())
			{
				// this person is a member of a logged-in community
				this.lastLocalOnlineStatus = -99;
			} else
			{
				if (this.status <= 0)
				{
					// already offline,that's what I wanted!  clear the last status
					this.lastLocalOnlineStatus = -99;
				} else
					this.lastLocalOnlineStatus = this.status;
			}
		}
		
		status = st; 
	}
	
	/**
	 * setStatus affects this read only when no Person is attached.
	 */
	public int getStatus() 					{ return (person!=null ? person.getStatus() : this.status); }
	public String getStatusText() 			{ return (person!=null ? person.getStatusMessage() : this.statusText); }
	public void setPerson(Person person)	{ this.person = person; }
	public Person getPerson() 				{ return this.person; }
	
	/**
	 * Prefers a non-empty Name entry from the directory info, then the person's display name, then
	 * the stored name.
	 */
	public String getName() 				
	{ 
		if (person != null)
		{
			if (person.getDirectoryInfo() != null)
			{
				String name = (String)person.getDirectoryInfo().get("Name");  //$NON-NLS-1$
				if (name != null && name.length() > 0)
					return name;
			}
			return person.getDisplayName();
		}
		return this.name; 
	}
	public String getContactId() 			{ return (person!=null ? person.getContactId() : this.id); }
	
	public void setJoined(boolean joined) 	
	{ 
		this.joined = joined; 
		// false maps to NOT_JOINED, never to LEFT or DECLINED; in turn, setJoinState with LEFT or
		// DECLINED makes isJoined false.
		this.joinstate = (this.joined ? JOINED : NOT_JOINED);
	}
	
	public boolean isJoined() 				{ return joined; }

	public String getPersonLoginId() 		{ return personLoginId;	}
	public void setPersonLoginId(String personName) { this.personLoginId = personName; }

	public int getJoinState()				{ return this.joinstate; }
	public void setJoinState(int state)		{ this.joinstate = state; this.joined = (this.joinstate == JOINED); }

	public String getPersonName()			{ return (person != null ? person.getName() : null); }
	public String getDisplayName()			{ return (person != null ? person.getDisplayName() : null); }
}
