package com.tencent.qgame.animplayer.util

import android.widget.FrameLayout

/**
 * How a video of one size is laid out in a layout of another.
 */
internal interface IScaleType {
    fun getLayoutParam(layoutWidth: Int, layoutHeight: Int, videoWidth: Int, videoHeight: Int,
                       layoutParams: FrameLayout.LayoutParams): FrameLayout.LayoutParams

    fun getRealSize(): Pair<Int, Int>
}
