/*
 * Shows a list of strings in a dialog that is five-sixths of the screen wide. Tapping a row's text
 * closes the dialog and then passes that row's index to the subclass's setitemclick. The adapter
 * reads the caller's list directly rather than a copy. showDialog sets the window width again each
 * time before showing.
 */
package com.zennelio.miya.uitls;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zennelio.miya.activity.R;

import java.util.ArrayList;

/** Dialog listing choices; a tapped row is handed to {@link #setitemclick(int)} and closes the dialog. */
public abstract class ListDialog {
    private final Context context;
    private final ArrayList<String> items;
    private final Dialog dialog;

    public ListDialog(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
        dialog = new Dialog(context, R.style.myDialog);
        dialog.setContentView(R.layout.locationcityselect);
        // Tapping outside the list closes the dialog without any setitemclick call.
        dialog.setCanceledOnTouchOutside(true);
        ListView listView = (ListView) dialog.findViewById(R.id.city_list);
        listView.setAdapter(new ItemsAdapter());
    }

    /** Receives the index of the tapped row. */
    public abstract void setitemclick(int position);

    public void showDialog() {
        Window window = dialog.getWindow();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = window.getAttributes();
        Display display = wm.getDefaultDisplay();
        // Integer arithmetic on the display width in pixels, e.g. 1080 * 5 / 6 = 900.
        params.width = display.getWidth() * 5 / 6;
        window.setAttributes(params);
        dialog.show();
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    private final class ItemsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Only a new row is inflated; a reused row gets its text and listener replaced below
            // for this position.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.menu_popup_item, parent, false);
            }
            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(items.get(position));
            // The click is taken on the name view, not through the list's item click. A new
            // listener for each bind captures this position, so a reused row reports its current
            // index.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means setitemclick runs with the dialog already closed.
                    dismissDialog();
                    setitemclick(position);
                }
            });
            return view;
        }
    }
}
