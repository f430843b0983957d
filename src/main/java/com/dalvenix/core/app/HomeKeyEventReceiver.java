/*
 * Hides the soft keyboard of the top activity in BaseApp.gStack when a close-system-dialogs
 * broadcast carries the home or recent-apps reason, and only logs screen on, screen off and
 * user-present broadcasts. Which of these broadcasts arrive depends on how the receiver is
 * registered.
 */
package com.dalvenix.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalvenix.core.log.L;
import com.dalvenix.core.util.ImeUtil;

/**
 * 系统按键监听广播，用于虚拟键盘界面，在主界面按home键之后隐藏虚拟键盘
 */
public class HomeKeyEventReceiver extends BroadcastReceiver {

    private static final String TAG = "HomeKeyEventReceiver";
    /**
     * 关闭系统窗口广播中携带原因的extra键
     */
    private static final String SYSTEM_REASON = "reason";
    /**
     * 最近任务键
     */
    private static final String SYSTEM_HOME_KEY_LONG = "recentapps";
    /**
     * 单击HOME键
     */
    private static final String SYSTEM_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        L.info(TAG, "onReceive:%s", action);
        //处理home键带来的影响
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra(SYSTEM_REASON);
            // The reason extra is compared with TextUtils.equals, so a missing extra (null)
            // matches neither value and nothing is hidden.
            if (TextUtils.equals(reason, SYSTEM_HOME_KEY) || TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                // The top activity is looked up again for the hide call, and the null check skips
                // hiding when the stack tracks no activity.
                if (BaseApp.gStack.getTopActivity() != null) {
                    ImeUtil.hideIME(BaseApp.gStack.getTopActivity());
                }
            } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            L.info(TAG, "[test SCREEN] ACTION_SCREEN_ON:%s", action);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            L.info(TAG, "[test SCREEN] ACTION_SCREEN_OFF:%s", action);
        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            L.info(TAG, "[test SCREEN] ACTION_USER_PRESENT:%s", action);
        }
    }

}
