/*
 * Wraps a MenuListPopup for a help post. show() only stores the post, listener and position and
 * opens nothing; setMenuItems() is what puts the labels on screen. The tap handler reads the
 * stored fields when a label is tapped, so show() has to be called first.
 */
package com.zennelio.miya.myview;

import android.app.Activity;
import android.widget.ListView;

import com.zennelio.miya.bean.Helps;

import java.util.ArrayList;

/** Popup menu for a help post; show() binds the post, setMenuItems() opens the menu. */
public class ItemMenuHelper {
    private final MenuListPopup popup;
    private Helps helps;
    private OnMenuClickListener listener;
    private int position;

    public ItemMenuHelper(ListView listView, Activity activity) {
        popup = new MenuListPopup(listView, activity) {
            @Override
            protected void onItemSelected(int index) {
                // A tap before show() has set a listener does nothing.
                if (listener != null) {
                    listener.onMenuClick(index, position, helps);
                }
            }
        };
    }

    public void show(Helps helps, OnMenuClickListener listener, int position) {
        this.helps = helps;
        this.listener = listener;
        this.position = position;
    }

    public void setMenuItems(ArrayList<String> items) {
        // Null or empty items open nothing.
        popup.showList(items);
    }

    public boolean hidden() {
        return popup.hidden();
    }

    public interface OnMenuClickListener {
        void onMenuClick(int which, int position, Helps helps);
    }
}
