package com.belrelin.Cards.internal;

import android.view.animation.Interpolator;

import com.belrelin.Cards.Direction;

/**
 * アニメーション中のパラメータです。
 * <p>
 * アニメーション中に必要な情報を保持するインターフェースです。
 */

public interface AnimationSetting {

    /**
     * スワイプアニメーションの方向を返します。
     *
     * @return スワイプアニメーションの方向
     */
    Direction getDirection();

    /**
     * スワイプアニメーションの時間を返します（ミリ秒単位）。
     *
     * @return スワイプアニメーションの時間
     */
    int getDuration();

    /**
     * スワイプアニメーションの補間器を返します。
     *
     * @return スワイプアニメーションの補間器
     */
    Interpolator getInterpolator();

}
