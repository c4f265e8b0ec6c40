// Stand-in for the UMS client library's dynamic branding response.
package com.belrito.android.umslibrary.response;

import java.util.ArrayList;
import java.util.List;

public class DynamicBrandingResponse {
    private Branding branding;
    private String xsiEndpointUrl;
    private String xsiActionsPath;

    public Branding getBranding() {
        return branding;
    }

    public String getXsiEndpointUrl() {
        return xsiEndpointUrl;
    }

    public String getXsiActionsPath() {
        return xsiActionsPath;
    }

    public static class Branding {
        private List<Color> colors;
        private List<Text> text;
        private Image images;
        private Boolean usernameAndPasswordPasteEditActionEnabled;

        public List<Color> getColors() {
            return colors != null ? colors : new ArrayList<Color>();
        }

        public List<Text> getText() {
            return text != null ? text : new ArrayList<Text>();
        }

        public Image getImages() {
            return images;
        }

        public boolean isUsernameAndPasswordPasteEditActionEnabled(boolean defaultValue) {
            return usernameAndPasswordPasteEditActionEnabled != null ? usernameAndPasswordPasteEditActionEnabled : defaultValue;
        }
    }

    public static class Color {
        private String name;
        private String hex;

        public String getName() {
            return name;
        }

        public String getHex() {
            return hex;
        }
    }

    public static class Text {
        private String name;
        private String language;
        private String string;

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        public String getString() {
            return string;
        }
    }

    public static class Image {
        private String src;

        public String getSrc() {
            return src;
        }
    }
}
