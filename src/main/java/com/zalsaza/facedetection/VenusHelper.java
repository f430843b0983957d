/*
 * Maps camera facing, camera sensor orientation and device rotation to the long flag stored in
 * VNN_Image.ori_fmt. Nested switches pick one of four values per facing: front camera results come
 * from {8, 9, 10, 12} and back camera results from {0, 1, 2, 4}. Any sensor orientation other than
 * 90 or 270, or a device rotation outside 0, 90, 180 and 270, leaves the default in place.
 */
package com.zalsaza.facedetection;

public class VenusHelper {
    // Returns the orientation format flags used for VNN_Image.ori_fmt.
    public static long getImageOrientationFmt(boolean isFront, int cameraOrientation, int deviceOrientation){
        // The default 2 equals the back camera with sensor 90 at device rotation 0, so unmatched
        // inputs, including unmatched front-camera inputs, get that value.
        long retVal = 2L;
        // For the front camera, sensor 270 at device rotation d gives the value of sensor 90 at d
        // + 180, as for the back camera. For example, 270 at 180 and 90 at 0 both give 9.
        if (isFront) {
            switch (cameraOrientation){
                case 90:{
                    switch (deviceOrientation) {
                        case 0:{
                            retVal = 9L;
                        } break;
                        case 90:{
                            retVal = 12L;
                        } break;
                        case 180:{
                            retVal = 10L;
                        } break;
                        case 270:{
                            retVal = 8L;
                        } break;
                        default:break;
                    }
                }break;
                case 270:{
                    switch (deviceOrientation) {
                        case 0:{
                            retVal = 10L;
                        } break;
                        case 90:{
                            retVal = 8L;
                        } break;
                        case 180:{
                            retVal = 9L;
                        } break;
                        case 270:{
                            retVal = 12L;
                        } break;
                        default:break;
                    }
                }break;
                default:break;


            }
        }else {
            // Back camera example: sensor 90 at device rotation 90 returns 4, and sensor 270 at
            // device rotation 270 gives the same 4.
            switch (cameraOrientation) {
                case 90: {
                    switch (deviceOrientation) {
                        case 0: {
                            retVal = 2L;
                        }
                        break;
                        case 90: {
                            retVal = 4L;
                        }
                        break;
                        case 180: {
                            retVal = 1L;
                        }
                        break;
                        case 270: {
                            retVal = 0L;
                        }
                        break;
                        default:
                            break;
                    }
                } break;
                case 270:{

                    switch (deviceOrientation){
                        case 0:{
                            retVal = 1L;
                        } break;
                        case 90:{
                            retVal = 0L;
                        } break;
                        case 180:{
                            retVal = 2L;
                        } break;
                        case 270:{
                            retVal = 4L;
                        } break;
                        default:break;
                    }
                } break;
                default:break;
            }
        }
        return retVal;
    }
}
