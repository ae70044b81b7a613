/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: own code written from its callers.
 */
package com.lidroid.xutils.bitmap;

/**
 * Display settings handed to BitmapUtils.display; the callers set none, so the images are shown
 * with BitmapUtils' defaults (memory and disk cache on).
 */
public class BitmapDisplayConfig {
}
