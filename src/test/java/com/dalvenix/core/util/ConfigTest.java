/*
 * Checks that Config imports an older SharedPreferences file on first use, and then reads and
 * writes typed values, including byte arrays, and longs on the default instance.
 */
package com.dalvenix.core.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Test
    public void importsTheOldPreferencesOnceThenKeepsValues() {
        Application app = RuntimeEnvironment.getApplication();
        // The old file's name is the name given to getInstance plus ".configuration"; commit
        // writes synchronously, so the import sees these values.
        SharedPreferences old = app.getSharedPreferences("legacy.configuration", Context.MODE_PRIVATE);
        old.edit().putString("name", "kept").putInt("count", 3).commit();

        Config config = Config.getInstance(app, "legacy");
        assertEquals("kept", config.getString("name", null));
        assertEquals(3, config.getInt("count", 0));
        // The import clears the old preferences after copying them.
        assertTrue(old.getAll().isEmpty());

        assertTrue(config.setBytes("bytes", new byte[] {1, 2}));
        assertEquals(2, config.getBytes("bytes")[1]);
        // Under Robolectric the process name is the application package name.
        assertEquals("com.solratia.velvovia", Utils.getProcessName());
        assertTrue(Config.getInstance(app).setLong("long", 7L));
        assertEquals(7L, Config.getInstance(app).getLong("long", 0));
    }
}
