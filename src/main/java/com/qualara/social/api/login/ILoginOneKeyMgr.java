/*
 * Declares setup from a SocialConfig, a UAuthResultCallBack for results, and two calls that invoke
 * a login page.
 */
package com.qualara.social.api.login;

import com.qualara.social.api.configs.SocialConfig;
import com.qualara.social.api.login.callback.UAuthResultCallBack;

public interface ILoginOneKeyMgr {

    void init(SocialConfig config);

    void setUAuthResultCallBack(UAuthResultCallBack uAuthResultCallBack);

    void invokeLoginPageInfo();

    void invokeLoginPageWithAutoLogin();


}
