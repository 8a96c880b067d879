package com.mivorio.dev391844.app447748;

import android.content.Context;

/** Playback preferences kept in the app's private preferences. */
public class PodcastPreferences {
    static final String PREFERENCES_NAME = "com.mivorio.dev391844.app447748.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    /** The stored player type, or STREAM when none (or an unknown name) is stored. */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, null);
        for (PlayerType playerType : PlayerType.values()) {
            if (playerType.name().equals(name)) {
                return playerType;
            }
        }
        return PlayerType.STREAM;
    }
}
