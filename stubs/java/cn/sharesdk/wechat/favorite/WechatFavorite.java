/*
 * Plain stand-in for ShareSDK (cn.sharesdk), a share service served only from its maker's own
 * repository: sharing does nothing.
 */
package cn.sharesdk.wechat.favorite;

import cn.sharesdk.framework.Platform;

/**
 * The WeChat favourites target.
 */
public class WechatFavorite extends Platform {
    public static final String NAME = "WechatFavorite";
}
