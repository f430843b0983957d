package com.dalvenix.core.file;

import com.dalvenix.core.CoreValue;
import com.dalvenix.core.util.FileUtils;

import java.io.File;

/**
 * The app's storage folders: on the SD card, the app's external files folder under the app's tag.
 */
public final class FileStorage {
    public enum Location {
        SDCard
    }

    private static final FileStorage sInstance = new FileStorage();

    public static FileStorage getInstance() {
        return sInstance;
    }

    public static boolean isStoreExist(Location location) {
        return FileUtils.externalStorageExist() && CoreValue.gContext.getExternalFilesDir(null) != null;
    }

    /** The root folder of a location, made if missing; null when the location is not there. */
    public File getRootDir(Location location) {
        if (!isStoreExist(location)) {
            return null;
        }
        File root = new File(CoreValue.gContext.getExternalFilesDir(null), CoreValue.gTag);
        root.mkdirs();
        return root;
    }

    /** A file under the root folder of a location; null when the location is not there. */
    public File getFile(Location location, String name) {
        File root = getRootDir(location);
        return root == null ? null : new File(root, name);
    }
}
