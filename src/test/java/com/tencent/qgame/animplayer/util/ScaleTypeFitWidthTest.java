/*
 * Checks that fitting a 720 by 1280 video into a 1080 by 800 layout fills the width, keeps the
 * video's ratio and centres the picture.
 */
package com.tencent.qgame.animplayer.util;

import android.view.Gravity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScaleTypeFitWidthTest {
    @Test
    public void fillsTheWidthAndKeepsTheVideoRatio() {
        ScaleTypeFitWidth scale = new ScaleTypeFitWidth();
        // The height comes from the width: 1080 × 1280 / 720 = 1920, which is larger than the 800
        // layout height.
        FrameLayout.LayoutParams params = scale.getLayoutParam(1080, 800, 720, 1280, new FrameLayout.LayoutParams(1, 1));
        assertEquals(1080, params.width);
        assertEquals(1920, params.height);
        assertEquals(Gravity.CENTER, params.gravity);
        assertEquals(new kotlin.Pair<>(1080, 1920), scale.getRealSize());
    }
}
