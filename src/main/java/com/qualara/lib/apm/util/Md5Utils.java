/*
 * Returns the MD5 digest of a string as 32 uppercase hex characters, or an empty string for null
 * or empty input or when MD5 is unavailable.
 */
package com.qualara.lib.apm.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
    public static String md5(String text) {
        if (TextUtils.isEmpty(text)) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes());
            String ret = "";
            for (byte value : digest) {
                // Masking with 0xFF keeps negative bytes positive, and single digits get a leading
                // zero, so byte 0x0A becomes 0a.
                String s = Integer.toHexString(value & 0xFF);
                if (s.length() == 1) {
                    s = "0" + s;
                }
                ret += s;
            }
            return ret.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }
}
