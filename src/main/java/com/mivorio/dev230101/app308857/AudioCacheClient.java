package com.mivorio.dev230101.app308857;

/**
 * A screen's handle on the audio cache; the screen only declares and clears it.
 */
class AudioCacheClient {
}
