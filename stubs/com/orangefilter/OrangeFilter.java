/* Stand-in for the OrangeFilter effects engine (native): the frame-data type the detection results name. */
package com.orangefilter;

public class OrangeFilter {
    public static class OF_FrameData {
    }
}
