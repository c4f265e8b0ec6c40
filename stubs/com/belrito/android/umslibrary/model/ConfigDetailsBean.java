// Stand-in for the UMS client library's configuration details model.
package com.belrito.android.umslibrary.model;

public class ConfigDetailsBean {
    private boolean chatEnabled;
    private boolean messagingAllowed;
    private boolean presenceEnabled;
    private boolean videoCallEnabled;
    private boolean roomsSupportEnabled;
    private boolean guestClientEnabled;
    private boolean myRoomEnabled;
    private boolean hubEnabled;
    private boolean sharedContentSupported;
    private boolean enterToSend;
    private String targetType;

    public ConfigDetailsBean() {
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isMessagingAllowed() {
        return messagingAllowed;
    }

    public boolean isPresenceEnabled() {
        return presenceEnabled;
    }

    public boolean isVideoCallEnabled() {
        return videoCallEnabled;
    }

    public boolean isRoomsSupportEnabled() {
        return roomsSupportEnabled;
    }

    public boolean isGuestClientEnabled() {
        return guestClientEnabled;
    }

    public boolean isMyRoomEnabled() {
        return myRoomEnabled;
    }

    public boolean isHubEnabled() {
        return hubEnabled;
    }

    public boolean isSharedContentSupported() {
        return sharedContentSupported;
    }

    public boolean isEnterToSend() {
        return enterToSend;
    }

    public String getTargetType() {
        return targetType;
    }
}
