/*
 * Holds the latest native window insets in pixels as process-wide volatile values that only update
 * can write; leaving out left or right keeps their previous values.
 */
package com.talbera.app

/**
 * 原生 WindowInsets（px）。
 */
object ShellSafeAreaInsets {
    @Volatile
    var topPx: Int = 0
        private set

    @Volatile
    var bottomPx: Int = 0
        private set

    @Volatile
    var leftPx: Int = 0
        private set

    @Volatile
    var rightPx: Int = 0
        private set

    fun update(topPx: Int, bottomPx: Int, leftPx: Int = this.leftPx, rightPx: Int = this.rightPx) {
        this.topPx = topPx
        this.bottomPx = bottomPx
        this.leftPx = leftPx
        this.rightPx = rightPx
    }
}
