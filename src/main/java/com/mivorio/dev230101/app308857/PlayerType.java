package com.mivorio.dev230101.app308857;

/**
 * How the player plays its items.
 */
enum PlayerType {
    /**
     * The only type, which PodcastPreferences.getPlayerType always returns.
     */
    STREAM
}
