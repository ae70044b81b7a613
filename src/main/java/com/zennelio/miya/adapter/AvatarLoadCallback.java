package com.zennelio.miya.adapter;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/** Puts the loaded picture of the group a mama-circle post was made in into the row. */
final class AvatarLoadCallback extends SimpleImageLoadingListener {
    final MamaQuanAdapter3 adapter;
    final MamaQuanAdapter3.ViewHolder holder;

    AvatarLoadCallback(MamaQuanAdapter3 adapter, MamaQuanAdapter3.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        if (bitmap != null) {
            holder.groupImage.setImageBitmap(bitmap);
        }
    }
}
