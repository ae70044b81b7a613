package com.zennelio.miya.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zennelio.miya.uitls.DensityUtil;

/**
 * Shows the single photo of a mama-circle post once it is loaded, sized by its orientation
 * (portrait, landscape or square). A row recycled to another photo in the meantime is left alone.
 */
final class PhotoLoadCallback extends SimpleImageLoadingListener {
    final MamaQuanAdapter3 adapter;
    final ImageView imageView;

    PhotoLoadCallback(MamaQuanAdapter3 adapter, ImageView imageView) {
        this.adapter = adapter;
        this.imageView = imageView;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        if (bitmap == null || !imageUri.equals(imageView.getTag())) {
            return;
        }
        // 90×130 dp on screens up to 240 dpi, 130×180 dp on denser ones.
        boolean dense = adapter.context.getResources().getDisplayMetrics().densityDpi > 240;
        int longSide = DensityUtil.dip2px(adapter.context, dense ? 180 : 130);
        int shortSide = DensityUtil.dip2px(adapter.context, dense ? 130 : 90);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (bitmap.getHeight() > bitmap.getWidth()) {
            params.height = longSide;
            params.width = shortSide;
        } else if (bitmap.getHeight() < bitmap.getWidth()) {
            params.width = longSide;
            params.height = shortSide;
        } else {
            params.width = longSide;
            params.height = longSide;
        }
        imageView.setLayoutParams(params);
        imageView.setImageBitmap(bitmap);
    }
}
