/*
 * Writes a plain-text report of open chats for a component summary, with one-to-one chats first
 * and group chats second. Each half gathers the matching handlers from every conversation the chat
 * controller holds and prints the total. If that total is zero it stops; otherwise it prints a
 * section for the default community and then one for each other community. Each community section
 * scans the controller's conversations again, filtering by community id and by isMultiChat, and
 * prints nothing when the community has no matching chats.
 */
package com.ibm.collaboration.realtime.chatwindow;

import com.ibm.collaboration.realtime.core.BaseISAComponentSummary;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.Person;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ISAChatSummary extends BaseISAComponentSummary {

	/**
	 * Heading text returned by getTitle.
	 */
	public static final String ISA_COMP_SUMMARY_TITLE = "Sametime Chat Summary";

	@Override
	public String getTitle() {
		return ISA_COMP_SUMMARY_TITLE;
	}
	

	@Override
	@SuppressWarnings("unchecked")
	public void doWrite(PrintWriter out) {
		// The blank line sets this report apart from what the writer already holds; the two
		// summaries then share the same PrintWriter in a fixed order.
		out.println();
		writeOneToOneChatSummary(out);
		writeNwayChatSummary(out);
	}

	private void writeOneToOneChatSummary(PrintWriter out) {
		// Counts one-to-one chats across all communities. A chat whose community id matches none
		// of the communities iterated below is still counted in this total but is listed in no
		// section.
		ArrayList chats =  getOneToOneChats();
		out.println();
		out.println("Total one-to-one chats ["+ chats.size() + "]");
		if(chats.size() <= 0) {
			return;
		}
		// The default community is written first and skipped in the loop below, so it is never
		// printed twice.
		writeOneToOneChatSummary(out, CommunityUtil.getDefaultCommunity());
		// The raw list from getAllCommunities is cast through List to a typed list; an element of
		// another type would fail with ClassCastException inside the loop.
		for(CommunityInternal community : (List<CommunityInternal>) (List) CommunityUtil.getAllCommunities()) {
			if (!CommunityUtil.isDefaultCommunity(community.getId())) {
				writeOneToOneChatSummary(out, community);
			}
		}
	}

	private void writeOneToOneChatSummary(PrintWriter out, CommunityInternal community) {
		ArrayList chats =  getOneToOneChatsByCommunity(community.getId());
		if(chats.size() <= 0) {
			return;
		}
		out.println();
		out.println("One-to-one chats for "+community.getAliasWithUserId() + ": [" + chats.size() + "]");
		out.println();
		// Rows below are built with fillBuffer using widths 6, 6, 6, 30, 50 and 25 to follow these
		// headings, and the subject takes -1 as the last column.
		out.println("#     Tab#  Rich  Chat ID                       Partner                                           Locally Initiated?       Subject");
		out.println("============================================================================================================================================");
		int count = 0;
		ImChatController controller =  ImChatPlugin.getDefault().getImChatController();
		for (Iterator it = chats.iterator(); it.hasNext();) {
			ImChatWindowHandler handler = (ImChatWindowHandler) it.next();
			// count rises for every handler, so a handler skipped by the single-participant check
			// below still uses up a row number. With handlers of 1, 2 and 1 participants, the
			// printed rows are numbered 1. and 3.
			count++;
			Person[] participants = handler.getParticipants();
			if (participants.length == 1) {
				Person partner = participants[0];
				StringBuffer buffer = new StringBuffer(100);
				fillBuffer(buffer, count+".", 6);
				// Stays -1 when there is no controller or the handler is in no tabbed window;
				// otherwise it is the handler's index in that window.
				int tabbedWindowNumber = -1;
				if (controller != null) {
					ImChatWindow window = controller.findTabbedWindow(handler);
					if (window != null) {
						tabbedWindowNumber = window.getIndex(handler);
					}
				}
				fillBuffer(buffer, tabbedWindowNumber, 6);
				fillBuffer(buffer, 
						handler.isRichTextEnabled(), 6);
				fillBuffer(buffer, handler.getConversationId(), 30);
				fillBuffer(buffer, partner.getContactId(), 50);
				fillBuffer(buffer, handler.getLocallyInitiated(), 25);
				fillBuffer(buffer, handler.getChatSubject(), -1);
				out.println(buffer.toString());
			}
			
		}

	}

	private void writeNwayChatSummary(PrintWriter out) {
		ArrayList chats =  getNwayChats();
		out.println();
		// Same scheme as the one-to-one summary: the total first, then the default community, then
		// the rest.
		out.println("Total group chats: ["+ chats.size() + "]");
		if(chats.size() <= 0) {
			return;
		}
		writeNwayChatSummary(out, CommunityUtil.getDefaultCommunity());
		for(CommunityInternal community : (List<CommunityInternal>) (List) CommunityUtil.getAllCommunities()) {
			if (!CommunityUtil.isDefaultCommunity(community.getId())) {
				writeNwayChatSummary(out, community);   
			}
		}
		
	}

	private void writeNwayChatSummary(PrintWriter out,
			CommunityInternal community) {
		ArrayList chats =  getNwayChatsByCommunity(community.getId());
		if(chats.size() <= 0) {
			return;
		}
		// Each group chat is printed as a block of labelled lines rather than as a table row,
		// followed by a table of its participants.
		int count = 0;
		ImChatController controller =  ImChatPlugin.getDefault().getImChatController();
		for (Iterator it = chats.iterator(); it.hasNext();) {
			ImChatWindowHandler handler = (ImChatWindowHandler) it.next();
			count++;
			out.println();
			out.println("Group chat "+count);
			out.println("Chat ID: " + handler.getConversationId());
			out.println("Chat name: " + handler.chatDisplayName);
			out.println("Community: " + community.getAliasWithUserId());
			out.println("Place ID: " + handler.getPlaceID());
			int tabbedWindowNumber = -1;
			if (controller != null) {
				ImChatWindow window = controller.findTabbedWindow(handler);
				if (window != null) {
					tabbedWindowNumber = window.getIndex(handler);
				}
			}
			out.println("Tab#: " + tabbedWindowNumber);
			
			// Each row gives the participant's 1-based position, the join flag of the
			// ImChatWindowPartner looked up by contact id, and the person's id.
			out.println("#    isJoined  Partner ID                                                ");
			out.println("=========================================================================");
			
			Person[] participants = handler.getParticipants();
			for (int i=0; i<participants.length; i++) {
				Person partner = participants[i];
				ImChatWindowPartner chatPartner = handler.getPartnerInternal(partner.getContactId());
				chatPartner.isJoined();
				StringBuffer buffer = new StringBuffer(100);
				fillBuffer(buffer, (i+1)+".", 5);
				fillBuffer(buffer, chatPartner.isJoined(), 10);
				fillBuffer(buffer, partner.getId(), -1);
				out.println(buffer.toString());
			}
		
			
				
		}

	}

	/**
	 * Keeps every conversation handler whose isMultiChat is false, in all communities; each call
	 * returns a new list.
	 */
	private ArrayList<ImChatWindowHandler> getOneToOneChats() {
		ArrayList<ImChatWindowHandler> chats= new ArrayList<ImChatWindowHandler>();
		Collection allChats = ImChatPlugin.getDefault().getImChatController().getConversations().values();
		for (Iterator it= allChats.iterator(); it.hasNext();) {
			ImChatWindowHandler handler = (ImChatWindowHandler) it.next();
			if (!handler.isMultiChat()) {
				chats.add(handler);
			}
		}
		return chats;
	}

	/**
	 * Uses the same filter as getOneToOneChats plus an exact match on community id; communityId
	 * must be non-null because equals is called on it.
	 */
	private ArrayList<ImChatWindowHandler> getOneToOneChatsByCommunity(String communityId) {
		ArrayList<ImChatWindowHandler> chats= new ArrayList<ImChatWindowHandler>();
		Collection allChats = ImChatPlugin.getDefault().getImChatController().getConversations().values();
		for (Iterator it= allChats.iterator(); it.hasNext();) {
			ImChatWindowHandler handler = (ImChatWindowHandler) it.next();
			if (communityId.equals(handler.getCommunityId())
					&& !handler.isMultiChat()) {
				chats.add(handler);
			}
		}
		return chats;
		
	}

	/**
	 * Keeps handlers whose isMultiChat is true, in all communities.
	 */
	private ArrayList<ImChatWindowHandler> getNwayChats() {
		ArrayList<ImChatWindowHandler> chats= new ArrayList<ImChatWindowHandler>();
		Collection allChats = ImChatPlugin.getDefault().getImChatController().getConversations().values();
		for (Iterator it= allChats.iterator(); it.hasNext();) {
			ImChatWindowHandler handler = (ImChatWindowHandler) it.next();
			if (handler.isMultiChat()) {
				chats.add(handler);
			}
		}
		return chats;
	}
	/**
	 * Group-chat counterpart of getOneToOneChatsByCommunity; communityId must be non-null.
	 */
	private ArrayList<ImChatWindowHandler> getNwayChatsByCommunity(String communityId) {
		ArrayList<ImChatWindowHandler> chats= new ArrayList<ImChatWindowHandler>();
		Collection allChats = ImChatPlugin.getDefault().getImChatController().getConversations().values();
		for (Iterator it= allChats.iterator(); it.hasNext();) {
			ImChatWindowHandler handler = (ImChatWindowHandler) it.next();
			if (communityId.equals(handler.getCommunityId())
					&& handler.isMultiChat()) {
				chats.add(handler);
			}
		}
		return chats;
		
	}

}
