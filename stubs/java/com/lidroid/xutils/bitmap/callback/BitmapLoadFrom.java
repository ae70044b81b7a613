/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: own code written from its callers.
 */
package com.lidroid.xutils.bitmap.callback;

/**
 * Where a loaded bitmap came from.
 */
public enum BitmapLoadFrom {
    MEMORY_CACHE, DISK_CACHE, URI
}
