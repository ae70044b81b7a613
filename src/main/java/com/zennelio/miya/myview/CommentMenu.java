/*
 * Wraps a MenuListPopup for one comment row. The row's position, comment and owner id are fixed
 * when the menu is built, and each tapped label index is passed on to the listener together with
 * them.
 */
package com.zennelio.miya.myview;

import android.app.Activity;
import android.view.View;

import com.zennelio.miya.bean.MamaQuanComment;

import java.util.List;

/** Long-press menu for a comment; showItems() opens it with the given labels. */
public class CommentMenu {
    private final MenuListPopup popup;

    public CommentMenu(View anchor, final int position, final MamaQuanComment comment,
            final CommentMenuListener listener, Activity activity, final String ownerMiyaid) {
        popup = new MenuListPopup(anchor, activity) {
            @Override
            protected void onItemSelected(int index) {
                // Tapping a label does not close the popup, so the listener closes it with
                // hidden() if needed.
                listener.onMenuClick(index, position, comment, ownerMiyaid);
            }
        };
    }

    public void showItems(List<String> items) {
        popup.showList(items);
    }

    /**
     * True only when this call dismissed an open menu.
     */
    public boolean hidden() {
        return popup.hidden();
    }

    public interface CommentMenuListener {
        void onMenuClick(int which, int position, MamaQuanComment comment, String ownerMiyaid);
    }
}
