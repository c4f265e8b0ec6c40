// Stand-in for the UMS client library's presence model.
package com.belrito.android.umslibrary.model;

import java.io.Serializable;

public class PresenceBean implements Serializable {
    private String showValue;

    public enum PresenceState { PRESENCE_PENDING, PRESENCE_OFFLINE, PRESENCE_AVAILABLE, PRESENCE_AWAY, PRESENCE_BUSY }

    public PresenceBean(String showValue) {
        this.showValue = showValue;
    }

    public String getShowValue() {
        return showValue;
    }
}
