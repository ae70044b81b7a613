/*
 * Wraps a MenuListPopup for a diary entry. bind() stores the entry, listener and row position
 * without opening anything. A label tap reads those fields at tap time, so bind() must come before
 * showItems() or the tap reports the previous entry.
 */
package com.zennelio.miya.myview;

import android.app.Activity;
import android.view.View;

import com.zennelio.miya.bean.MamaQuanDetail;

import java.util.List;

/** "More" menu of a diary entry; bind() sets the entry, showItems() opens the menu. */
public class DetailPopupMenu {
    private final MenuListPopup popup;
    private MamaQuanDetail detail;
    private MamaQuanMenuListener listener;
    private int position;

    public DetailPopupMenu(View anchor, Activity activity) {
        popup = new MenuListPopup(anchor, activity) {
            @Override
            protected void onItemSelected(int index) {
                // Until bind() supplies a listener, label taps are ignored.
                if (listener != null) {
                    listener.onMenuClick(index, position, detail);
                }
            }
        };
    }

    public void bind(MamaQuanDetail detail, MamaQuanMenuListener listener, int position) {
        this.detail = detail;
        this.listener = listener;
        this.position = position;
    }

    public void showItems(List<String> items) {
        // The result of showList is dropped: a null or empty list, or an anchor with no window,
        // opens nothing.
        popup.showList(items);
    }

    public boolean hidden() {
        return popup.hidden();
    }

    public interface MamaQuanMenuListener {
        void onMenuClick(int itemIndex, int position, MamaQuanDetail detail);
    }
}
