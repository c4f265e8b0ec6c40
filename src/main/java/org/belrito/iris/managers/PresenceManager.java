/*
 * Caches presence per contact under lower-cased ids and tells registered fragments whenever an
 * entry changes. Entries come from the contact list in UmsClient.loadAll, and from
 * requestPresence, which asks UmsClient and feeds its answer back into setPresence.
 */
package org.belrito.iris.managers;

import android.content.Context;

import com.belrito.android.umslibrary.model.PresenceBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.http.UmsClient;
import org.belrito.iris.util.PreferenceStore;
import org.belrito.iris.util.Utility;

public class PresenceManager {

    private static PresenceManager instance;

    private final Map<String, PresenceBean> presences = new HashMap<>();
    private final List<BaseFragment> listeners = new ArrayList<>();

    public static synchronized PresenceManager getInstance() {
        if (instance == null) {
            instance = new PresenceManager();
        }
        return instance;
    }

    public boolean isPresenceEnabled(Context context) {
        // Enabled only when Utility reports presence support, and then unless the presenceEnabled
        // preference has been set false.
        return Utility.isPresenceSupported() && PreferenceStore.getBoolean("presenceEnabled", true);
    }

    public synchronized PresenceBean getPresence(String contactId) {
        return contactId != null ? presences.get(contactId.toLowerCase()) : null;
    }

    /**
     * A null presence removes the entry; a failed fetchPresence also passes null, so an error
     * clears the cached state. Listeners are called from a copy outside the lock, so they may add
     * or remove themselves. contactId must not be null.
     */
    public void setPresence(String contactId, PresenceBean presence) {
        synchronized (this) {
            if (presence == null) {
                presences.remove(contactId.toLowerCase());
            } else {
                presences.put(contactId.toLowerCase(), presence);
            }
        }
        for (BaseFragment listener : new ArrayList<>(listeners)) {
            listener.onPresenceChanged(true);
        }
    }

    public void requestPresence(String contactId) {
        UmsClient.getInstance().fetchPresence(contactId);
    }

    public void addListener(BaseFragment listener) {
        listeners.add(listener);
    }

    public void removeListener(BaseFragment listener) {
        listeners.remove(listener);
    }
}
