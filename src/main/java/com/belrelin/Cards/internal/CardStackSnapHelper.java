package com.belrelin.Cards.internal;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.belrelin.Cards.CardStackLayoutManager;
import com.belrelin.Cards.Duration;
import com.belrelin.Cards.SwipeAnimationSetting;

/**
 * ユーザーの指やフリックを離したときに最終位置を計算し決定します。
 * <p>
 * このヘルパークラスは、ユーザのタッチ操作を離したときに呼び出されます。
 * CardStackView上でアニメーション中の関係上、{@link CardStackLayoutManager#setSwipeAnimationSetting(SwipeAnimationSetting)}に
 * アニメーションの情報を設定する必要があり、CardStackSnapHelperクラスの役割は単に近い位置にスナップするだけではありません。
 */

public class CardStackSnapHelper extends SnapHelper {

    /**
     * Absolute fling speeds saved by findTargetSnapPosition and read when the drag is released;
     * both stay zero until a fling arrives.
     */
    private int velocityX = 0;
    private int velocityY = 0;

    /**
     * Always returns {0, 0}, so the SnapHelper itself never moves the card. A
     * CardStackSmoothScroller started here swipes the card out on a fast fling or an offset beyond
     * swipeThreshold in an allowed direction, and otherwise pulls it back.
     */
    @Override
    public int[] calculateDistanceToFinalSnap(
            RecyclerView.LayoutManager layoutManager,
            View targetView) {
        if (layoutManager instanceof CardStackLayoutManager) {
            CardStackLayoutManager cardLayoutManager = (CardStackLayoutManager) layoutManager;
            View topView = cardLayoutManager.findViewByPosition(cardLayoutManager.getTopPosition());
            if (topView != null) {
                int dx = (int) targetView.getTranslationX();
                int dy = (int) targetView.getTranslationY();
                // A card with no translation is already in place, so no scroller is started.
                if (dx != 0 || dy != 0) {
                    CardStackSetting setting = cardLayoutManager.getCardStackSetting();
                    // Offset as a fraction of the card size: a 300 px drag on a 1000 px wide card
                    // gives 0.3, which swipes only when swipeThreshold is below 0.3.
                    float rateOfOffsetX = (float) Math.abs(dx) / targetView.getWidth();
                    float rateOfOffsetY = (float) Math.abs(dy) / targetView.getHeight();
                    // The faster of the two axes alone decides the duration.
                    int velocity = velocityY < velocityX ? velocityX : velocityY;
                    Duration duration = Duration.fromVelocity(velocity);
                    // Cleared, whether the card goes or returns, so a later drag released without
                    // a fling is not judged by this fling's speed.
                    velocityX = 0;
                    velocityY = 0;

                    if (duration == Duration.Fast
                            || setting.swipeThreshold < rateOfOffsetX
                            || setting.swipeThreshold < rateOfOffsetY) {
                        // 時間が充分に早い、もしくはスワイプ可能な範囲を超えているならばスワイプ
                        CardStackState state = cardLayoutManager.getCardStackState();
                        if (setting.directions.contains(state.getDirection())) {
                            // スワイプ可能ならスワイプ
                            state.targetPosition = state.topPosition + 1;
                            // The configured direction and interpolator are kept; only the
                            // duration comes from the release speed.
                            SwipeAnimationSetting animationSetting = new SwipeAnimationSetting.Builder()
                                    .setDirection(setting.swipeAnimationSetting.getDirection())
                                    .setDuration(duration.duration)
                                    .setInterpolator(setting.swipeAnimationSetting.getInterpolator())
                                    .build();
                            cardLayoutManager.setSwipeAnimationSetting(animationSetting);
                            CardStackSmoothScroller scroller = new CardStackSmoothScroller(
                                    CardStackSmoothScroller.ScrollType.ManualSwipe,
                                    cardLayoutManager);
                            // Both scroll types target the current top card; the type decides
                            // whether it leaves or returns.
                            scroller.setTargetPosition(cardLayoutManager.getTopPosition());
                            cardLayoutManager.startSmoothScroll(scroller);
                        } else {
                            // スワイプ不可能な方向はキャンセル
                            CardStackSmoothScroller scroller = new CardStackSmoothScroller(
                                    CardStackSmoothScroller.ScrollType.ManualCancel,
                                    cardLayoutManager);
                            scroller.setTargetPosition(cardLayoutManager.getTopPosition());
                            cardLayoutManager.startSmoothScroll(scroller);
                        }
                    } else {
                        // 範囲・時間が足りなければキャンセル
                        CardStackSmoothScroller scroller = new CardStackSmoothScroller(
                                CardStackSmoothScroller.ScrollType.ManualCancel,
                                cardLayoutManager);
                        scroller.setTargetPosition(cardLayoutManager.getTopPosition());
                        cardLayoutManager.startSmoothScroll(scroller);
                    }
                }
            }
        }

        return new int[2];
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof CardStackLayoutManager) {
            CardStackLayoutManager cardLayoutManager = (CardStackLayoutManager) layoutManager;
            View topView = cardLayoutManager.findViewByPosition(cardLayoutManager.getTopPosition());
            if (topView != null) {
                int dx = (int) topView.getTranslationX();
                int dy = (int) topView.getTranslationY();
                // Null tells SnapHelper there is nothing to snap for a card sitting at rest.
                if (dx == 0 && dy == 0) {
                    return null;
                } else {
                    return topView;
                }
            }
        }
        return null;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Signs are dropped; the swipe direction comes from the card state, not from the fling.
        this.velocityX = Math.abs(velocityX);
        this.velocityY = Math.abs(velocityY);

        if (layoutManager instanceof CardStackLayoutManager) {
            CardStackLayoutManager cardLayoutManager = (CardStackLayoutManager) layoutManager;
            // The snap target is always the top card; swiping or cancelling is decided later in
            // calculateDistanceToFinalSnap.
            return cardLayoutManager.getTopPosition();
        }
        return RecyclerView.NO_POSITION;
    }

}
