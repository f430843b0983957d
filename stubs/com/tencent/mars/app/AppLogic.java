/* Stand-in for Tencent Mars (native long link): the account that the app hands the link. */
package com.tencent.mars.app;

public class AppLogic {
    public static class AccountInfo {
        public long uin;
        public String userName;
    }
}
