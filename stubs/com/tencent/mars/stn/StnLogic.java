/* Stand-in for Tencent Mars (native long link): the constants that the app's tasks read. */
package com.tencent.mars.stn;

public class StnLogic {
    public static final int TASK_END_SUCCESS = 0;
    public static final int RESP_FAIL_HANDLE_NORMAL = 0;
}
