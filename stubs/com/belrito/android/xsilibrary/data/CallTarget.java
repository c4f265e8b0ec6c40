// Stand-in for the XSI client library's call target (who or what a call dials).
package com.belrito.android.xsilibrary.data;

public class CallTarget {
    private String address;
    private String name;
    private String roomAddress;
    private boolean room;
    private boolean callService;
    private boolean dialable;
    private boolean videoCapable;

    public CallTarget() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRoomAddress() {
        return roomAddress;
    }

    public void setRoomAddress(String roomAddress) {
        this.roomAddress = roomAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isRoom() {
        return room;
    }

    public void setRoom(boolean room) {
        this.room = room;
    }

    public boolean hasCallService() {
        return callService;
    }

    public void setCallService(boolean callService) {
        this.callService = callService;
    }

    public boolean isDialable() {
        return dialable;
    }

    public void setDialable(boolean dialable) {
        this.dialable = dialable;
    }

    public boolean isVideoCapable() {
        return videoCapable;
    }

    public void setVideoCapable(boolean videoCapable) {
        this.videoCapable = videoCapable;
    }
}
