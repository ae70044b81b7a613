package com.zennelio.miya.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter that inflates a row once, keeps a view holder for it in the row's tag and binds
 * the holder for each position.
 */
public abstract class BaseViewHolderAdapter extends BaseAdapter {

    /** Inflates a new row. */
    protected abstract View newView(ViewGroup parent);

    /** Looks up the row's views once. */
    protected abstract Object createViewHolder(View view);

    /** Fills the row's views for position. */
    protected abstract void bindView(Object holder, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newView(parent);
            convertView.setTag(createViewHolder(convertView));
        }
        bindView(convertView.getTag(), position);
        return convertView;
    }
}
