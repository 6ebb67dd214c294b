/*
 * A mutable set of options shared by reference: CardStackLayoutManager's setters write these
 * public fields in place, and the manager and CardStackSmoothScroller read them at each layout or
 * scroll. The defaults give no stack offset, three visible cards, horizontal swipes only and a
 * default swipe animation.
 */
package com.belrelin.Cards.internal;

import com.belrelin.Cards.Direction;
import com.belrelin.Cards.StackFrom;
import com.belrelin.Cards.SwipeAnimationSetting;

import java.util.List;

/**
 * The values that CardStackLayoutManager's setters keep.
 */
public class CardStackSetting {

    public StackFrom stackFrom = StackFrom.None;
    public int visibleCount = 3;
    /** The offset, as a fraction of the card's size, beyond which a released card is swiped. */
    public float swipeThreshold = 0.3f;
    public List<Direction> directions = Direction.HORIZONTAL;
    public boolean canScrollVertical = false;
    public SwipeAnimationSetting swipeAnimationSetting = new SwipeAnimationSetting.Builder().build();
}
