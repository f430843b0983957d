/* Part of the Glide replacement (see Glide.java): whether results are cached on disk. */
package com.bumptech.glide.load.engine;

public enum DiskCacheStrategy {
    NONE
}
