// Stand-in for the UMS client library's JID model.
package com.belrito.android.umslibrary.model;

import java.io.Serializable;
import java.util.Locale;

public class JID implements Serializable {
    private String value;

    public JID(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JID)) {
            return false;
        }
        String other = ((JID) o).value;
        return value == null ? other == null : value.equalsIgnoreCase(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
