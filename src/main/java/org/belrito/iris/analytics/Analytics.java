/*
 * Lazily created singleton that records screen views, sent messages and chat deletions as debug
 * log lines under one tag. It keeps no other state.
 */
package org.belrito.iris.analytics;

import com.belrito.android.log.Logger;

public class Analytics {

    private static final String TAG = "Analytics";

    private static Analytics instance;

    private final ChatEvents chatEvents = new ChatEvents();

    /**
     * synchronized so two threads calling this first cannot create two instances.
     */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackScreen(String screen) {
        Logger.d(TAG, "screen " + screen);
    }

    public void trackMessageSent(String chatType, int roomSize) {
        Logger.d(TAG, "message sent " + chatType + " " + roomSize);
    }

    public ChatEvents getChatEvents() {
        return chatEvents;
    }

    public static class ChatEvents {
        /**
         * Uses the outer TAG, so deletion events share the same log tag as the others.
         */
        public void trackChatDeleted(String chatType, int deletedCount) {
            Logger.d(TAG, "chat deleted " + chatType + " " + deletedCount);
        }
    }
}
