/*
 * Sizes a centered FrameLayout child so the video fills the parent's width and its height follows
 * the video's aspect ratio. The size is kept for getRealSize.
 */
package com.tencent.qgame.animplayer.util

import android.view.Gravity
import android.widget.FrameLayout

import kotlin.Pair

/**
 * Desc: 宽度铺满模式
 */
internal class ScaleTypeFitWidth : IScaleType {
    private var realWidth = 0
    private var realHeight = 0

    override fun getLayoutParam(layoutWidth: Int, layoutHeight: Int, videoWidth: Int, videoHeight: Int,
                                layoutParams: FrameLayout.LayoutParams): FrameLayout.LayoutParams {
        val (width, height) = getFitWidthSize(layoutWidth, layoutHeight, videoWidth, videoHeight)
        // Params are returned unchanged only when both sides are non-positive; the earlier real
        // size is then kept.
        if (width <= 0 && height <= 0) return layoutParams
        realWidth = width
        realHeight = height
        layoutParams.width = realWidth
        layoutParams.height = realHeight
        layoutParams.gravity = Gravity.CENTER
        return layoutParams
    }

    override fun getRealSize(): Pair<Int, Int>{
        return Pair(realWidth, realHeight)
    }

    // 铺满宽，高度根据比例铺满
    private fun getFitWidthSize(parentWidth: Int, parentHeight: Int, videoWidth: Int, videoHeight: Int): Pair<Int, Int> {
        val width = parentWidth
        // Example: a 1080-wide parent and a 720x1280 video give 720/1280 = 0.5625, so height =
        // 1080 / 0.5625 = 1920; parentHeight is not used.
        val height = (parentWidth / (videoWidth.toFloat() / videoHeight)).toInt() // 根据宽度和高宽比计算高度
        return Pair(width, height)
    }
}
