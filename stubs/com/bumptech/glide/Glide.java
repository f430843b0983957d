/*
 * Small replacement for Glide (served only as an AAR): the calls the app makes, done for real on
 * OkHttp and BitmapFactory. Not Glide's code.
 */
package com.bumptech.glide;

import android.content.Context;

public final class Glide {
    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context.getApplicationContext());
    }
}
