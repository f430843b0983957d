package com.dalvenix.core.connect;

import android.os.Bundle;

/**
 * The link's settings, handed to the link's service when it starts.
 */
public final class TransmitCenter {
    private static final TransmitCenter sInstance = new TransmitCenter();

    private final Bundle mMarsProfile = new Bundle();

    public static TransmitCenter instance() {
        return sInstance;
    }

    public Bundle getMarsProfile() {
        return mMarsProfile;
    }
}
