/*
 * Replacement for androidx.multidex (served only as an AAR): the runtimes this app runs on
 * (API 21 and up) load every dex file themselves, so there is nothing to install.
 */
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
