/*
 * Supplies one page of the emoji keyboard grid. The page number and the page size taken from
 * app.baseSize map each grid position to a global emoji index, and EmojiLoader turns that index
 * into a code and a drawable id. The grid always has pageSize + 1 cells, and the last cell is the
 * delete icon. Cells whose index reaches EmojiLoader.KEYBOARD_SIZE are disabled and drawn blank,
 * so the final page can be only partly filled.
 */
package com.zennelio.miya.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.uitls.ApplicationUtil;

/**
 * One page of the emoji keyboard: app.baseSize cells of emoji (empty past the last emoji) and then
 * the delete cell, which is how EmojiItemClickListener reads the positions.
 */
public class EmojiGridAdapter extends BaseAdapter {
    private final Context context;
    private final EmojiLoader loader;
    private final int page;
    private final int pageSize;
    private final int size;

    public EmojiGridAdapter(Context context, EmojiLoader loader, int page, ApplicationUtil app) {
        this.context = context;
        this.loader = loader;
        this.page = page;
        this.pageSize = app.baseSize;
        // Cell edge in pixels, from the emoji_height_normal dimension, used for both width and
        // height of every cell.
        this.size = context.getResources().getDimensionPixelSize(R.dimen.emoji_height_normal);
    }

    /**
     * Position on this page plus all emoji on earlier pages; with a pageSize of 20, position 5 on
     * page 2 is index 45.
     */
    private int emojiIndex(int position) {
        return page * pageSize + position;
    }

    @Override
    public int getCount() {
        return pageSize + 1;
    }

    @Override
    public Object getItem(int position) {
        // The delete cell has no emoji code, so its item is null.
        return position < pageSize ? EmojiLoader.code(emojiIndex(position)) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The delete cell is always enabled; with 86 emoji and a pageSize of 20, page 4 positions
        // 6 to 19 map to indexes 86 to 99 and are disabled.
        return position == pageSize || emojiIndex(position) < EmojiLoader.KEYBOARD_SIZE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        if (position == pageSize) {
            imageView.setImageResource(R.drawable.fdelete);
        } else if (isEnabled(position)) {
            imageView.setImageResource(loader.getResId(EmojiLoader.code(emojiIndex(position))));
        } else {
            // convertView may be a recycled cell that showed an emoji, so a disabled cell must
            // clear its image explicitly.
            imageView.setImageDrawable(null);
        }
        return imageView;
    }
}
