/*
 * Holds the room list from the server, keyed by roomId in server order, and answers lookups by
 * room id or owner. RoomManager passes a user id to getRoom to find that user's own room, which
 * works because owner matches too.
 */
package org.belrito.iris.managers;

import com.belrito.android.xsilibrary.data.CallTarget;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.util.FeatureConfig;

public class RoomInfoManager {

    private static RoomInfoManager instance;

    private final Map<String, RoomInfo> rooms = new LinkedHashMap<>();

    public static synchronized RoomInfoManager getInstance() {
        if (instance == null) {
            instance = new RoomInfoManager();
        }
        return instance;
    }

    /**
     * Replaces every room; a duplicate roomId keeps the last entry at the first one's position.
     */
    public synchronized void setRooms(List<RoomInfo> list) {
        rooms.clear();
        for (RoomInfo room : list) {
            rooms.put(room.roomId, room);
        }
    }

    /**
     * Returns the first room whose roomId or owner equals address ignoring case; a null address
     * gives null.
     */
    public synchronized RoomInfo getRoom(String address) {
        if (address != null) {
            for (RoomInfo room : rooms.values()) {
                if (address.equalsIgnoreCase(room.roomId) || address.equalsIgnoreCase(room.owner)) {
                    return room;
                }
            }
        }
        return null;
    }

    public String getRoomId(String domain, String address) {
        RoomInfo room = getRoom(address);
        return room != null ? room.roomId : null;
    }

    public int getRoomType(String address) {
        RoomInfo room = getRoom(address);
        // -1 means no room matched.
        return room != null ? room.type : -1;
    }

    public String getWebexUrl(String domain, String address) {
        RoomInfo room = getRoom(address);
        return room != null ? room.webexUrl : null;
    }

    /**
     * Both checks ask the CallTarget itself, not the stored RoomInfo flags.
     */
    public boolean hasCallService(CallTarget target) {
        return target != null && target.hasCallService();
    }

    public boolean isRoomDialable(CallTarget target) {
        return target != null && target.isDialable();
    }

    public boolean isRoomsSupportEnabled() {
        return FeatureConfig.getInstance().getConfig().isRoomsSupportEnabled();
    }

    /**
     * Filled by Gson from the rooms and join answers; RoomManager changes active locally.
     */
    public static class RoomInfo {
        public String roomId;
        public String owner;
        public int type;
        public String number;
        public String webexUrl;
        public String invitationLink;
        public String guestJoinLink;
        public boolean dialable;
        public boolean callService;
        public boolean active;
    }
}
