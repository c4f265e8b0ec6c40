/*
 * Keeps one process-wide ConfigDetailsBean behind a lazily created singleton. Readers such as
 * isChatEnabled see the bean that setConfig last stored, and until then an empty default bean.
 */
package org.belrito.iris.util;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

public class FeatureConfig {

    private static FeatureConfig instance;

    private ConfigDetailsBean config = new ConfigDetailsBean();

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized FeatureConfig getInstance() {
        if (instance == null) {
            instance = new FeatureConfig();
        }
        return instance;
    }

    public ConfigDetailsBean getConfig() {
        return config;
    }

    public void setConfig(ConfigDetailsBean config) {
        this.config = config;
    }

    public boolean isChatEnabled() {
        return config.isChatEnabled();
    }
}
