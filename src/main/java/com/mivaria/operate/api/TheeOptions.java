package com.mivaria.operate.api;

import android.content.Context;
import android.content.pm.ActivityInfo;

/**
 * What the game gives the SDK at init.
 */
public class TheeOptions {

    private String gameId;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    private boolean compatNotch;

    public String getGameId() {
        return gameId;
    }

    /**
     * An {@link ActivityInfo} screen orientation.
     */
    public int getOrientation() {
        return orientation;
    }

    public boolean isPortrait() {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
    }

    public boolean isCompatNotch() {
        return compatNotch;
    }

    public static class Builder {

        private final TheeOptions options = new TheeOptions();

        public Builder(Context context) {
        }

        public Builder setGameId(String gameId) {
            options.gameId = gameId;
            return this;
        }

        public Builder setOrientation(int orientation) {
            options.orientation = orientation;
            return this;
        }

        public Builder compatNotch(boolean compatNotch) {
            options.compatNotch = compatNotch;
            return this;
        }

        public TheeOptions build() {
            return options;
        }
    }
}
