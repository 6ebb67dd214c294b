/*
 * Turns a swipe or a cancel into one timed scroll of the RecyclerView. onStart marks the state's
 * status, and onTargetFound works out how far the top card must go and hands that to the Action.
 * The RecyclerView's scroll steps then reach CardStackLayoutManager.scroll(), which moves the
 * card; when scrolling stops, the manager reads the status set here and reports the result.
 */
package com.belrelin.Cards.internal;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.Cards.CardStackLayoutManager;
import com.belrelin.Cards.Direction;

/**
 * Moves the top card out in the swipe direction, or back to rest, over the duration and with the
 * interpolator of the manager's SwipeAnimationSetting. The manager reports the end of the move.
 */
public class CardStackSmoothScroller extends RecyclerView.SmoothScroller {

    /**
     * AutomaticSwipe is what CardStackView.swipe() starts; the other two move a released card off
     * the stack or back to rest.
     */
    public enum ScrollType {
        AutomaticSwipe,
        ManualSwipe,
        ManualCancel
    }

    private final ScrollType type;
    private final CardStackLayoutManager manager;

    public CardStackSmoothScroller(ScrollType type, CardStackLayoutManager manager) {
        this.type = type;
        this.manager = manager;
    }

    @Override
    protected void onStart() {
        // Set before the first scroll step, so scroll() keeps it, since scroll() only turns Idle
        // into Dragging.
        manager.getCardStackState().status = type == ScrollType.ManualCancel
                ? CardStackState.Status.Canceling : CardStackState.Status.Swiping;
    }

    /**
     * Nothing to seek: the target is always the top card, which is already laid out.
     */
    @Override
    protected void onSeekTargetStep(int dx, int dy, RecyclerView.State state, Action action) {
    }

    @Override
    protected void onTargetFound(View targetView, RecyclerView.State s, Action action) {
        CardStackState state = manager.getCardStackState();
        AnimationSetting setting = manager.getCardStackSetting().swipeAnimationSetting;
        // The card's offset at the end: off the stack for a swipe, at rest for a cancel.
        int x = 0;
        int y = 0;
        // For a cancel, x and y stay 0, so the update scrolls by state.dx and state.dy and brings
        // the card back to rest.
        if (type != ScrollType.ManualCancel) {
            // A released drag leaves the way it was dragged; swipe() the way the setting names.
            Direction direction = type == ScrollType.ManualSwipe ? state.getDirection() : setting.getDirection();
            // With width 1080 and a card dragged to dx 300, Right gives x 1080 and an update of
            // 300 - 1080 = -780, which moves the card 780 px further, to 1080; Top and Bottom
            // leave x at 0.
            x = direction == Direction.Left ? -state.width : direction == Direction.Right ? state.width : 0;
            y = direction == Direction.Top ? -state.height : direction == Direction.Bottom ? state.height : 0;
        }
        // Scrolling by d moves the card by -d.
        action.update(state.dx - x, state.dy - y, setting.getDuration(), setting.getInterpolator());
    }

    @Override
    protected void onStop() {
    }
}
