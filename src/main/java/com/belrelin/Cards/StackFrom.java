/*
 * Enumerates nine stacking origins: None, four edges and four edge-corner pairs.
 */
package com.belrelin.Cards;

public enum StackFrom {

    None,
    Top,
    TopAndLeft,
    TopAndRight,
    Bottom,
    BottomAndLeft,
    BottomAndRight,
    Left,
    Right
}
