package com.ibm.collaboration.realtime.chat.actions;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityUtil;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;

/**
 * Action that invite contacts to an existing chat.
 */
public class InviteOthersAction extends ChatWindowAction {

  @Override
  public void run() {
    getChatWindowHandlerInternal().handleInviteOthers();
  }

  /**
   * Disabled only when the community is found and logged out; a community that can't be found
   * doesn't disable the action.
   */
  @Override
  public boolean isEnabled() {
    // Check whether the community of this chat is online. If not, then disable this button.
    Community community = CommunityUtil.getCommunity(getChatWindowHandlerInternal().getCommunityId());
    if (community != null && !community.isLoggedIn()) {
      return false;
    }

    // The checks below apply only when there is no place ID; with one, the action stays enabled
    // once the community check passes.
    if (getChatWindowHandlerInternal().getPlaceID() == null) {
      // Disable inviting others when a file transfer is happening.
      if (getChatWindowHandlerInternal().getActiveFileTransferSize() != 0) {
        return false;
      }

      Person[] participants = getChatWindowHandlerInternal().getParticipants();
      // An offline chat with exactly one participant can't be extended.
      if (participants != null && participants.length == 1
          && getChatWindowHandlerInternal().isOfflineChat()) {
        return false;
      }
      // Disable invite of others if the status of the chatter is "Do not Disturb".
      if (participants != null && participants.length > 0 && PeopleUtil.isStatusDND(participants[0])) {
        return false;
      }

      // Dont enable invite others if the other participants are external contacts.
      if (participants != null && participants.length > 0) {
        for (Person person : participants) {
          if (person.isExternal()) {
            return false;
          }
        }
        // Enabled only if no participant is external. A null or empty participant array also ends
        // up enabled.
        return true;
      }
    }

    return true;
  }

}
