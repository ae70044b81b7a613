/*
 * Binds Store items to mistore_item grid cells through a ViewHolder kept in each cell's tag. Each
 * cell shows the item's picture, name, price in mi coins and remaining stock, with the picture
 * loaded through Universal Image Loader.
 */
package com.zennelio.miya.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zennelio.miya.activity.R;
import com.zennelio.miya.bean.Store;

import java.util.ArrayList;

/** The mi-coin store grid: picture, name, price in mi and how many are left. */
public class StoreAdapter extends BaseAdapter {
    private final ArrayList<Store> stores;
    private final Context context;
    /**
     * img_default shows while loading and on failure; images are cached in memory and on disk.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.img_default).showImageOnFail(R.drawable.img_default)
            .cacheInMemory(true).cacheOnDisk(true).build();

    /**
     * The context is used to inflate cells; stores must be non-null because getCount calls size()
     * on it directly.
     */
    public StoreAdapter(ArrayList<Store> stores, Context context, Activity activity) {
        this.stores = stores;
        this.context = context;
    }

    @Override
    public int getCount() {
        return stores.size();
    }

    @Override
    public Object getItem(int position) {
        return stores.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new cell is inflated and its four views are looked up once; recycled cells reuse the
        // holder from their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mistore_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.store_img);
            holder.name = (TextView) convertView.findViewById(R.id.store_name);
            holder.mibi = (TextView) convertView.findViewById(R.id.store_mi);
            holder.surplus = (TextView) convertView.findViewById(R.id.store_surplus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Store store = stores.get(position);
        holder.name.setText(store.name);
        // The price is followed by "米币" (mi coins), e.g. mibi 50 shows "50米币".
        holder.mibi.setText(store.mibi + "米币");
        // Stock reads "剩余N件" (N left), e.g. number 3 shows "剩余3件".
        holder.surplus.setText("剩余" + store.number + "件");
        // Displaying into the holder's view rebinds a recycled cell to the new picture.
        ImageLoader.getInstance().displayImage(store.pic, holder.image, options);
        return convertView;
    }

    private static final class ViewHolder {
        ImageView image;
        TextView name;
        TextView mibi;
        TextView surplus;
    }
}
