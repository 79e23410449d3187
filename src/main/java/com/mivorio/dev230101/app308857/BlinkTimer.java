package com.mivorio.dev230101.app308857;

/**
 * Keeps the runnable a screen gives for each blink; the screen creates one and never starts it.
 */
class BlinkTimer {

    /**
     * Only stored; nothing in this class ever runs it.
     */
    private final Runnable tick;

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
