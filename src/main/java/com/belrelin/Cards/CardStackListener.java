/*
 * Callbacks that CardStackLayoutManager invokes from layout and scroll; for a swipe,
 * onCardDisappeared comes before onCardSwiped, and a drag reports a ratio from 0 to 1.
 */
package com.belrelin.Cards;

import android.view.View;

/**
 * What the card stack reports as the top card is dragged, swiped or put back.
 */
public interface CardStackListener {

    void onCardDragging(Direction direction, float ratio);

    void onCardSwiped(Direction direction);

    void onCardRewound();

    void onCardCanceled();

    void onCardAppeared(View view, int position);

    void onCardDisappeared(View view, int position);
}
