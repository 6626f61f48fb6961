/*
 * Maps a chat-style string to the constructor of the matching HTML job. JobType pairs each style
 * with a constructor reference and a display name. typeOf parses a string into a type, and the
 * static methods resolve the style configured in ImChatPlugin into a constructor.
 */
package com.ibm.collaboration.realtime.chat.bubble;

import com.ibm.collaboration.realtime.chatwindow.CreateHTMLJob;
import com.ibm.collaboration.realtime.chatwindow.ImChatPlugin;
import com.ibm.collaboration.realtime.chatwindow.strings.Messages;
import com.ibm.collaboration.realtime.core.CorePlugin;

public class HTMLJobFactory {
    private final static String MESSENGER_STRING = "MESSENGER";

    public enum JobType {
        CLASSIC(CreateHTMLJob::new, Messages.CLASSIC),
        MESSENGER(CreateHTMLForMessengerStyleJob::new, MESSENGER_STRING),
        BUBBLE(CreateHTMLForRetroStyleJOB::new, Messages.BUBBLE);

        private final HTMLJobConstructor constructor;
        /**
         * Display label returned by getName; typeOf matches constant names, not this label.
         */
        private String name;

        JobType(final HTMLJobConstructor constructor, String name) {
            this.constructor = constructor;
            this.name = name;
        }

        public HTMLJobConstructor getConstructor() {
            return constructor;
        }

        public String getName() {
            return name;
        }

        public static JobType typeOf(String stringType) {
            // Unknown, blank or null input falls back to CLASSIC, because any exception from
            // trimming or valueOf is swallowed. Example: " bubble " gives BUBBLE, "retro" gives
            // CLASSIC.
            JobType jobType = JobType.CLASSIC;
            try {
                jobType = JobType.valueOf(stringType.trim().toUpperCase());
            } catch (Exception e) {
            }
            return jobType;
        }
    }

    /**
     * Reports the core plugin's persistent chat setting; no other method here consults it.
     */
    public static boolean enabled() {
        return CorePlugin.getDefault().isImPersistentChatEnabled();
    }

    public static HTMLJobConstructor createFactory(final String stringType) {
        return JobType.typeOf(stringType).getConstructor();
    }

    public static HTMLJobConstructor createDefaultFactory() {
        // The enum's toString gives the constant name, which typeOf parses back to the same type.
        return HTMLJobFactory.createFactory(HTMLJobFactory.getDefaultJobType().toString());
    }

    public static JobType getDefaultJobType() {
        return JobType.typeOf(ImChatPlugin.getChatStyle());
    }
}
