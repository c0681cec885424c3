package com.obtalin.manager;

/**
 * Counts shares of KTV rooms (through the app's analytics).
 */
public class StatisticsManager {
    private static final StatisticsManager instance = new StatisticsManager();

    public static StatisticsManager getInstance() {
        return instance;
    }

    /** platform: where the room was shared to; the label holds the room type and id. */
    public void reportShare(String platform, int roomId, int roomType) {
        GoogleAnalyticsManager.getInstance().gaSendEvent("ktv_room_share", platform, roomType + ":" + roomId, 1L);
    }
}
