package com.obvetix.radiolikemee.ui.fragments.settings;

import androidx.annotation.Nullable;

/**
 * Stream quality; toString gives the stored key that StreamQualityFragment switches on.
 */
public enum StreamQuality {
    HQ("high"), MQ("med"), LQ("low");

    private final String key;

    StreamQuality(String key) {
        this.key = key;
    }

    /**
     * Null or an unknown key gives HQ.
     */
    public static StreamQuality fromString(@Nullable String key) {
        for (StreamQuality quality : values()) {
            if (quality.key.equals(key)) return quality;
        }
        return HQ;
    }

    @Override
    public String toString() {
        return key;
    }
}
