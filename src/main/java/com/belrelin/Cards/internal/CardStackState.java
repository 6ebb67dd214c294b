/*
 * The mutable state of the top card, shared by CardStackLayoutManager and CardStackSmoothScroller:
 * layout writes the size, scroll steps write the offset, and the status tells how the current
 * motion ends.
 */
package com.belrelin.Cards.internal;

import com.belrelin.Cards.Direction;

/**
 * Where the top card is: its position, its offset from rest and what moves it.
 */
public class CardStackState {

    public enum Status {
        Idle,
        Dragging,
        Swiping,
        Canceling
    }

    public Status status = Status.Idle;
    public int width;
    public int height;
    /** The top card's offset from rest, in pixels. */
    public int dx;
    public int dy;
    public int topPosition;
    public int targetPosition;

    /**
     * The direction of the top card's offset: the axis it has moved further along decides.
     */
    public Direction getDirection() {
        // Ties go to the vertical axis: dx -50 and dy 20 give Left, but dx 0 and dy 0 give Bottom.
        if (Math.abs(dy) < Math.abs(dx)) {
            return dx < 0 ? Direction.Left : Direction.Right;
        }
        return dy < 0 ? Direction.Top : Direction.Bottom;
    }

    /**
     * The larger offset as a fraction of the card's size, at most 1.
     */
    public float getRatio() {
        // A card 540 px to the right on a width of 1080 gives 0.5; any offset past the full size
        // gives 1.
        return Math.min(1f, Math.max(Math.abs(dx) / (float) width, Math.abs(dy) / (float) height));
    }
}
