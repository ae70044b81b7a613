/*
 * Wraps a MenuListPopup so that one popup can serve several choice lists. menuId tells the
 * listener which list the tapped label belongs to. show() stores the listener and id without
 * opening; setItems() opens the menu.
 */
package com.zennelio.miya.myview;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.List;

/** Choice menu over a screen's root layout; show() sets the listener, setItems() opens it. */
public class MenuPopup {
    private final MenuListPopup popup;
    private MenuClickListener listener;
    private int menuId;

    public MenuPopup(ViewGroup parent, Activity activity) {
        popup = new MenuListPopup(parent, activity) {
            @Override
            protected void onItemSelected(int index) {
                // Taps are dropped until show() sets a listener.
                if (listener != null) {
                    listener.onMenuClick(index, menuId);
                }
            }
        };
    }

    public void show(MenuClickListener listener, int menuId) {
        this.listener = listener;
        this.menuId = menuId;
    }

    public void setItems(List<String> items) {
        popup.showList(items);
    }

    public boolean hidden() {
        return popup.hidden();
    }

    public interface MenuClickListener {
        void onMenuClick(int which, int menuId);
    }
}
