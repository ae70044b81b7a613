package com.zennelio.miya.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.ApplicationUtil;

import java.util.List;

/** One page of the emoji keyboard: the page's emoji as a grid of images; items are the codes. */
public class EmojiGridAdapter extends BaseAdapter {
    private final Context context;
    private final EmojiLoader loader;
    private final List<String> codes;
    private final int size;

    public EmojiGridAdapter(Context context, EmojiLoader loader, int page, ApplicationUtil app) {
        this.context = context;
        this.loader = loader;
        this.codes = loader.getPage(page);
        this.size = context.getResources().getDimensionPixelSize(R.dimen.emoji_height_normal);
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public Object getItem(int position) {
        return codes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        imageView.setImageResource(loader.getResId(codes.get(position)));
        return imageView;
    }
}
