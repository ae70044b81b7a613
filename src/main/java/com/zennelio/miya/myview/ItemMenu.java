package com.zennelio.miya.myview;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Long-press menu for list rows. A row view either carries its position as an Integer tag or is
 * registered with {@link #attach(View, int)} (for views whose tag holds something else).
 */
public class ItemMenu implements View.OnLongClickListener {
    private final ItemMenuCallback callback;
    private final Map<View, Integer> attached = new WeakHashMap<View, Integer>();
    private final MenuListPopup popup;
    private int position;

    public ItemMenu(ListView listView, ItemMenuCallback callback, Activity activity) {
        this.callback = callback;
        this.popup = new MenuListPopup(listView, activity) {
            @Override
            protected void onItemSelected(int index) {
                ItemMenu.this.callback.onItemClick(index, position);
            }
        };
    }

    /** Opens this menu on a long press of view, for the row at position. */
    public void attach(View view, int position) {
        attached.put(view, Integer.valueOf(position));
        view.setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        Integer pos = attached.get(v);
        if (pos == null && v.getTag() instanceof Integer) {
            pos = (Integer) v.getTag();
        }
        if (pos == null) {
            return false;
        }
        position = pos.intValue();
        String[] items = callback.getMenuItems(position);
        return popup.showList(items == null ? null : Arrays.asList(items));
    }

    public boolean hidden() {
        return popup.hidden();
    }

    public interface ItemMenuCallback {
        String[] getMenuItems(int position);

        void onItemClick(int itemIndex, int position);
    }
}
