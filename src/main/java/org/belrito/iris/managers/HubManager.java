/*
 * Reports whether the hub feature is on, read each time from the server config held by
 * FeatureConfig.
 */
package org.belrito.iris.managers;

import org.belrito.iris.util.FeatureConfig;

public class HubManager {

    private static HubManager instance;

    public static synchronized HubManager getInstance() {
        if (instance == null) {
            instance = new HubManager();
        }
        return instance;
    }

    public boolean isEnabled() {
        return FeatureConfig.getInstance().getConfig().isHubEnabled();
    }
}
