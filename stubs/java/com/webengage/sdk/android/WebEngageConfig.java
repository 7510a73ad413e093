/*
 * Stand-in for the WebEngage SDK's configuration (see WebEngage.java): the push icon and colour.
 */
package com.webengage.sdk.android;

/**
 * Builder collects a push icon id and accent colour; the config exposes them only via toString.
 */
public class WebEngageConfig {
    private final int pushSmallIcon;
    private final int pushAccentColor;

    private WebEngageConfig(Builder builder) {
        pushSmallIcon = builder.pushSmallIcon;
        pushAccentColor = builder.pushAccentColor;
    }

    @Override
    public String toString() {
        return "push icon " + pushSmallIcon + ", accent colour #" + Integer.toHexString(pushAccentColor);
    }

    public static class Builder {
        private int pushSmallIcon;
        private int pushAccentColor;

        public Builder setPushSmallIcon(int resourceId) {
            pushSmallIcon = resourceId;
            return this;
        }

        public Builder setPushAccentColor(int color) {
            pushAccentColor = color;
            return this;
        }

        public WebEngageConfig build() {
            return new WebEngageConfig(this);
        }
    }
}
