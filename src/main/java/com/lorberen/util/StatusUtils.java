package com.lorberen.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Shared image display options.
 */
public class StatusUtils {

    /** Images are cached in memory and on disk. */
    public static DisplayImageOptions normalImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
}
