/*
 * Picks the camera backend from the SDK preference flag and records which one was picked in a
 * static flag. preDetectCamera2 can clear that preference when the device's hardware level falls
 * short of the configured requirement, so it must run before createCamera for its check to affect
 * the choice.
 */
package com.zalsaza.toolbox.camera;

import android.content.Context;

import com.zalsaza.api.common.SDKCommonCfg;
import com.zalsaza.common.GlobalConfig;
import com.zalsaza.toolbox.camera.core.BaseCameraDominate;
import com.zalsaza.toolbox.camera.core.Camera1DominateImpl;
import com.zalsaza.toolbox.camera.core.Camera2DominateImpl;
import com.zalsaza.toolbox.camera.utils.Camera2Utils;
import com.zalsaza.toolbox.log.YYLog;

public class CameraFactory {
    private static final String TAG = "CameraFactory";
    /**
     * Set only by createCamera, so it reads false until a camera has been created and then
     * reflects the most recent choice.
     */
    private static boolean sUseCamera2 = false;

    public static BaseCameraDominate createCamera(){
        BaseCameraDominate camera;
        // The choice follows only the stored preference; the hardware check happens in
        // preDetectCamera2, not here.
        if (detectCamera2()){
            sUseCamera2 = true;
            camera = new Camera2DominateImpl(GlobalConfig.getInstance().getCamera2RequiredLevel());
            YYLog.info("[camera]", "choose camera2..................");
        } else {
            sUseCamera2 = false;
            camera = new Camera1DominateImpl();
            YYLog.info("[camera]", "choose camera1..................");
        }
        return camera;
    }

    public static boolean useCamera2() {
        return sUseCamera2;
    }

    public static boolean detectCamera2() {
        return SDKCommonCfg.isPreferCamera2();
    }

    /**
     * Does nothing when the preference is already off, and it can only turn the preference off,
     * never on.
     */
    public static void preDetectCamera2(Context context) {
        if (detectCamera2()){
            boolean supportCamera2 = Camera2Utils.detectHardwareLevelSupport(context, GlobalConfig.getInstance().getCamera2RequiredLevel());
            if (!supportCamera2){
                SDKCommonCfg.setPreferCamera2(false);
            }
        }
    }
}
