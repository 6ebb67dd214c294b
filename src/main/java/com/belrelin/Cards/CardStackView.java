/*
 * Wires a CardStackLayoutManager into a RecyclerView: setting one attaches the snap helper that
 * judges released drags, and swipe() starts a CardStackSmoothScroller so the top card leaves
 * without a drag.
 */
package com.belrelin.Cards;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.belrelin.Cards.internal.CardStackSmoothScroller;
import com.belrelin.Cards.internal.CardStackSnapHelper;

/**
 * The RecyclerView that shows a CardStackLayoutManager's stack; a released drag is judged by
 * CardStackSnapHelper.
 */
public class CardStackView extends RecyclerView {

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setLayoutManager(LayoutManager manager) {
        super.setLayoutManager(manager);
        // Attached only when no fling listener is set yet, so setting a manager again does not
        // attach a second helper.
        if (manager instanceof CardStackLayoutManager && getOnFlingListener() == null) {
            new CardStackSnapHelper().attachToRecyclerView(this);
        }
    }

    /**
     * Swipes the top card with the manager's SwipeAnimationSetting.
     */
    public void swipe() {
        if (getLayoutManager() instanceof CardStackLayoutManager) {
            CardStackLayoutManager manager = (CardStackLayoutManager) getLayoutManager();
            // Once topPosition has reached the item count no card is left, and nothing happens.
            if (manager.getTopPosition() < manager.getItemCount()) {
                CardStackSmoothScroller scroller = new CardStackSmoothScroller(
                        CardStackSmoothScroller.ScrollType.AutomaticSwipe, manager);
                // The target is the top card, which is already laid out, so the scroller finds it
                // at once.
                scroller.setTargetPosition(manager.getTopPosition());
                manager.startSmoothScroll(scroller);
            }
        }
    }
}
