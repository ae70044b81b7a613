/*
 * One-key share front on the ShareSDK stand-in (stubs/java/cn/sharesdk): it gathers what a screen
 * shares; with the stand-in there is no platform page, so show() shares nothing and no callback
 * follows.
 */
package com.zennelio.miya.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What one share holds: the texts and links, the platforms offered and the listener told of the
 * outcome.
 */
public class ShareContent {
    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private final List<String> hiddenPlatforms = new ArrayList<String>();
    private String platform;
    private PlatformActionListener callback;
    private boolean dialogMode;
    private boolean sso = true;
    private boolean imageDisabled;
    private boolean notification;

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setComment(String comment) {
        params.put("comment", comment);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    /**
     * Shares straight to this platform instead of offering the list.
     */
    public void setPlatform(String platformName) {
        platform = platformName;
    }

    /**
     * Leaves this platform out of the list offered.
     */
    public void addHiddenPlatform(String platformName) {
        hiddenPlatforms.add(platformName);
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    /**
     * Offers the platforms in a dialog rather than a full page.
     */
    public void setDialogMode() {
        dialogMode = true;
    }

    /**
     * Authorizes through the web page rather than the platform's own app.
     */
    public void disableSsoWhenAuthorize() {
        sso = false;
    }

    public void enableSso() {
        sso = true;
    }

    /**
     * Shares the text without the picture.
     */
    public void disableImage() {
        imageDisabled = true;
    }

    /**
     * Reports the outcome in the notification bar too.
     */
    public void enableNotification() {
        notification = true;
    }

    /**
     * Shares a web page to WeChat as a link card: the page url is the card's link.
     */
    public void prepareWeChat() {
        if (params.get("url") == null && params.get("titleUrl") != null) {
            params.put("url", params.get("titleUrl"));
        }
    }

    /**
     * Fills what is left empty from what is set: the link from the title link, the site's link
     * from the link.
     */
    public void setDefaults() {
        if (params.get("titleUrl") == null) {
            params.put("titleUrl", params.get("url"));
        }
        if (params.get("siteUrl") == null) {
            params.put("siteUrl", params.get("titleUrl"));
        }
    }

    /**
     * Opens the share; with the ShareSDK stand-in no platform is there to take it.
     */
    public void show(Context context) {
        ShareSDK.initSDK(context);
    }
}
