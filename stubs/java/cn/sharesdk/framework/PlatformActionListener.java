/*
 * Plain stand-in for ShareSDK (cn.sharesdk), a share service served only from its maker's own
 * repository: sharing does nothing.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
