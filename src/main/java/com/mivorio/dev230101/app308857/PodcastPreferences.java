package com.mivorio.dev230101.app308857;

import android.content.Context;

/**
 * Player settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The app offers no choice of player, so this is always STREAM.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
