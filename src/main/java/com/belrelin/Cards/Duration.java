/*
 * Three swipe speeds in milliseconds, and a mapping from fling speed to one of them.
 */
package com.belrelin.Cards;

/**
 * How long a swipe animation takes, in milliseconds.
 */
public enum Duration {

    Fast(100),
    Normal(200),
    Slow(500);

    public final int duration;

    Duration(int duration) {
        this.duration = duration;
    }

    /**
     * Chooses by fling speed in pixels per second: from 5000 on Fast, from 1000 on Normal.
     */
    public static Duration fromVelocity(int velocity) {
        // Thresholds are lower bounds: 999 px/s gives Slow (500 ms), 1000 and 3000 give Normal
        // (200 ms), and 5000 gives Fast (100 ms).
        if (velocity < 1000) {
            return Slow;
        } else if (velocity < 5000) {
            return Normal;
        }
        return Fast;
    }
}
