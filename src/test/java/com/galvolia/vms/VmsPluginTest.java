/*
 * Queries the device and app getters of the vms plugin through DartSide and compares the values
 * read by dart.success with the Robolectric environment, including a label override and a stable
 * device id.
 */
package com.galvolia.vms;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.solratia.velvovia.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VmsPluginTest {
    private DartSide dart = DartSide.start();

    private Object value(String method) {
        return dart.success("vms", method, null);
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void answersDeviceLocaleAndAppFacts() {
        assertEquals(Build.MODEL, value("getPhoneModel"));
        // The system version code is answered as a string, not a number.
        assertEquals("35", value("getSysVerCode"));
        assertEquals("CA", value("getSysCountry"));
        assertEquals("fr", value("getSysLanguage"));
        assertEquals("Velvovia", value("getAppName"));
        assertEquals("1", value("getAppVerCode"));
        assertEquals("1.0.0", value("getAppVerName"));
        assertEquals("Android " + Build.VERSION.RELEASE, value("getPlatformVersion"));
        assertEquals("notImplemented", dart.call("vms", "nothing", null).kind);
    }

    @Test
    public void appNameGivenAsPlainTextInTheManifest() throws Exception {
        PackageManager pm = dart.activity.getPackageManager();
        PackageInfo info = pm.getPackageInfo(dart.activity.getPackageName(), 0);
        // With labelRes cleared, the label comes from nonLocalizedLabel; installPackage replaces
        // the package info the plugin reads.
        info.applicationInfo.labelRes = 0;
        info.applicationInfo.nonLocalizedLabel = "Plain Name";
        shadowOf(pm).installPackage(info);
        assertEquals("Plain Name", value("getAppName"));
    }

    @Test
    public void deviceIdStaysTheSameForTheInstall() {
        String id = (String) value("getDeviceId");
        // The id must be 32 lowercase hex digits, and a second call must return the same value.
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, value("getDeviceId"));
    }
}
