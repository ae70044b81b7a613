package com.zennelio.miya.adapter;

import android.app.Activity;
import android.content.Context;

import com.zennelio.miya.bean.MamaQuanDetail;

import java.util.List;

/**
 * What the shared diary-row helpers (MamaQuanDetailClickListener, DeleteCommentTask, ShareDiaryTask,
 * FavoriteDiaryTask) need from the mama-circle list adapter that owns them.
 */
interface DiaryListOwner {
    /** The screen showing the list. */
    Activity getOwnerActivity();

    Context getOwnerContext();

    List<MamaQuanDetail> getDetails();

    /** The current user. */
    String getMiyaid();

    /** The "type" the diary detail screen is opened with. */
    String getDetailType();

    /** False when the last accepted click was less than a second ago. */
    boolean acceptClick();

    /** Hides the adapter's open popup menus. */
    void hideMenus();

    void notifyDataSetChanged();
}
