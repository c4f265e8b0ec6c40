/*
 * Converts presence states to show strings, and show strings to status texts for a TextView. The
 * two mappings are not symmetric: fromState gives dnd for busy, which showPresence displays as
 * status_dnd rather than status_busy.
 */
package org.belrito.iris.managers;

import android.widget.TextView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.driveuc.connect.and.R;

public class PresenceHelper {

    private static PresenceHelper instance;

    public static synchronized PresenceHelper getInstance() {
        if (instance == null) {
            instance = new PresenceHelper();
        }
        return instance;
    }

    /**
     * state must not be null, since switching on null throws; any state not listed maps to
     * offline.
     */
    public static String fromState(PresenceBean.PresenceState state) {
        switch (state) {
            case PRESENCE_PENDING:
                return "pending";
            case PRESENCE_AVAILABLE:
                return "available";
            case PRESENCE_AWAY:
                return "away";
            case PRESENCE_BUSY:
                return "dnd";
            default:
                return "offline";
        }
    }

    /**
     * Matches ignoring case; chat counts as available and xa as away, and a null presence or any
     * unlisted value shows offline.
     */
    public void showPresence(TextView view, PresenceBean presence, boolean known) {
        String show = presence != null ? presence.getShowValue() : null;
        int text = R.string.status_offline;
        if ("pending".equalsIgnoreCase(show)) {
            text = R.string.status_pending;
        } else if ("available".equalsIgnoreCase(show) || "chat".equalsIgnoreCase(show)) {
            text = R.string.status_available;
        } else if ("away".equalsIgnoreCase(show) || "xa".equalsIgnoreCase(show)) {
            text = R.string.status_away;
        } else if ("dnd".equalsIgnoreCase(show)) {
            text = R.string.status_dnd;
        } else if ("busy".equalsIgnoreCase(show)) {
            text = R.string.status_busy;
        }
        view.setText(text);
    }
}
