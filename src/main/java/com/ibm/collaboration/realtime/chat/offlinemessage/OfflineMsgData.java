/*
 * Groups one sender's offline messages into a single entry and updates summary values as each
 * message is added. The first add resolves the sender. Every add keeps the smallest number of
 * whole days to expiry, the latest received time, and whether any message is undelivered.
 * getMessages sorts the list by received time on its first call.
 */
package com.ibm.collaboration.realtime.chat.offlinemessage;

import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.people.PeopleUtil;
import com.ibm.collaboration.realtime.people.Person;
import com.ibm.collaboration.realtime.people.PersonInternal;
import com.lotus.sametime.offlinemessages.OfflineMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class OfflineMsgData {
    /**
     * Orders messages oldest first by received time. Equal times compare as 0, and
     * Collections.sort is stable, so such messages keep their insertion order.
     */
    private static final Comparator<OfflineMessage> comparator = new Comparator<OfflineMessage>() {
        @Override
        public int compare(OfflineMessage o1, OfflineMessage o2) {
            if (o1.getReceivedTime().before(o2.getReceivedTime())) {
                return -1;
            } else if (o1.getReceivedTime().after(o2.getReceivedTime())) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    private static final long MILLISECONDS_IN_DAY = 1000 * 24 * 60 * 60;
    private Person sender = null;
    private Date receivedTime = null;
    private boolean isRead = true;
    /**
     * Starts at Integer.MAX_VALUE so the first add sets it to that message's value.
     */
    private int expiration = Integer.MAX_VALUE;
    private final ArrayList<OfflineMessage> messages = new ArrayList<>();
    private boolean isSenderOfflineMsgSvc = false;

    public Person getSender() {
        return sender;
    }

    void add(OfflineMessage message, String communityId, Date now) {
        String senderUID = message.getSenderUID();

        // Becomes true if any message in the group came from the offline message service sender
        // ID.
        if (!isSenderOfflineMsgSvc && "OFFLINE_MESSAGES_SERVICE".equals(senderUID)) {
            isSenderOfflineMsgSvc = true;
        }

        if (sender == null) {
            PersonInternal person;
            if (!"OFFLINE_MESSAGES_SERVICE".equals(senderUID)) {
                person = PeopleUtil.getPerson(senderUID, communityId);
                String tempAlias = message.getSenderName();
                if (tempAlias != null && !tempAlias.equals("")) {
                    // Replaces the display name with the message's sender name only while the
                    // person still shows the beautified contact ID, so a name that is already
                    // resolved is not overwritten.
                    if (person.getDisplayName().equals(PeopleUtil.beautifyContactId(person.getContactId()))) {
                        person.setDisplayName(tempAlias);
                    }
                }
            } else {
                // Service messages get a person keyed and named by the localized service label.
                person = PeopleUtil.getPerson(Messages.st_offline_msg_service, communityId);
                person.setDisplayName(Messages.st_offline_msg_service);
            }

            sender = person;
        }

        // Whole days left, truncated toward zero. Expiry 36 hours from now gives 129600000 /
        // 86400000 = 1, and 12 hours gives 0. A message that has already expired gives 0 or a
        // negative count.
        int newExpiration = (int) ((message.getExpirationDate().getTime() - now.getTime()) / MILLISECONDS_IN_DAY);
        if (expiration > newExpiration) {
            expiration = newExpiration;
        }

        // Keeps the newest received time in the group.
        if (receivedTime == null || receivedTime.before(message.getReceivedTime())) {
            receivedTime = message.getReceivedTime();
        }

        // unread message group if there exists at least 1 unread message
        if (isRead && !message.getWasDelivered()) {
            isRead = false;
        }

        messages.add(message);
    }

    public Date getReceivedTime() {
        return receivedTime;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead() {
        isRead = true;
    }

    public int getExpiration() {
        return expiration;
    }

    /**
     * Once this is set, getMessages returns the list without sorting again.
     */
    private boolean sorted = false;

    /**
     * Returns the internal list itself, sorted in place on the first call.
     */
    public ArrayList<OfflineMessage> getMessages() {
        if (!sorted) {
            Collections.sort(messages, comparator);
            sorted = true;
        }

        return messages;
    }

    public boolean isSenderOfflineMsgSvc() {
        return isSenderOfflineMsgSvc;
    }
}
