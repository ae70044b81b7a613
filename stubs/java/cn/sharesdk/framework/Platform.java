/*
 * Plain stand-in for ShareSDK (cn.sharesdk), a share service served only from its maker's own
 * repository: sharing does nothing.
 */
package cn.sharesdk.framework;

/**
 * A share target.
 */
public abstract class Platform {
}
