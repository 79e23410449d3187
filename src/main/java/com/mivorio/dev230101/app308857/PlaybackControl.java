package com.mivorio.dev230101.app308857;

/**
 * Controls the player of the track that is playing now.
 */
public interface PlaybackControl {
    /**
     * The only action a player can report support for; seekTo belongs to it.
     */
    enum Action { SEEK_TO }

    boolean isActionSupported(Action action);

    void seekTo(int position);
}
