package com.belrelin.Cards;

import java.util.Arrays;
import java.util.List;

/**
 * A enumeration that presents card's move's direction.
 * 表示卡片移动方向的枚举
 */
public enum Direction {

    Left,
    Right,
    Top,
    Bottom;

    /**
     * Represents the horizontal directions, left and right.
     * 表示水平方向
     */
    public static final List<Direction> HORIZONTAL = Arrays.asList(Left, Right);

    /**
     * Represents the vertical directions, top and bottom.
     * 表示垂直方向
     */
    public static final List<Direction> VERTICAL = Arrays.asList(Top, Bottom);

    /**
     * Represents any direction.
     * 表示任何方向
     */
    public static final List<Direction> FREEDOM = Arrays.asList(values());

}
