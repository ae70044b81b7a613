/*
 * Popup that fills the screen width and the display height minus the given status bar height. It
 * shows a title, a back control that dismisses it, and a list of strings. setItems copies strings
 * into the list the adapter reads. Tapping a row closes the popup and passes the row's position to
 * the OnGroupSelectListener.
 */
package com.zennelio.miya.myview;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zennelio.miya.activity.R;
import com.zennelio.miya.adapter.ListenerHolder;

import java.util.ArrayList;

/**
 * Full-screen choice list below the status bar, with a title; a tapped row is reported to the
 * listener and closes the list.
 */
public class SpinnerPopWindow extends PopupWindow implements AdapterView.OnItemClickListener {
    private final ArrayAdapter<String> adapter;
    /**
     * Backing list handed to the adapter once. setItems refills this same list instead of
     * replacing it, so the adapter keeps reading the current contents.
     */
    private final ArrayList<String> items = new ArrayList<String>();
    private ListenerHolder.OnGroupSelectListener listener;

    public SpinnerPopWindow(Activity activity, String title, int statusBarHeight) {
        super(activity);
        View contentView = LayoutInflater.from(activity).inflate(R.layout.spiner_window_layout, null);
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // The status bar height is subtracted so the popup fits in the space below the bar.
        setHeight(activity.getResources().getDisplayMetrics().heightPixels - statusBarHeight);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background drawable, here transparent colour 0, is set so that PopupWindow can dismiss
        // on outside touches.
        setBackgroundDrawable(new ColorDrawable(0));
        ((TextView) contentView.findViewById(R.id.title)).setText(title);
        contentView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        adapter = new ArrayAdapter<String>(activity, R.layout.spiner_item_layout, R.id.name, items);
        ListView listView = (ListView) contentView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    public void setItems(ArrayList<String> items) {
        this.items.clear();
        // A null argument leaves the list empty.
        if (items != null) {
            this.items.addAll(items);
        }
        adapter.notifyDataSetChanged();
    }

    public void setOnGroupSelectListener(ListenerHolder.OnGroupSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup is dismissed before the listener runs. The position passed on is the row's
        // index in items.
        dismiss();
        if (listener != null) {
            listener.onItemClick(position);
        }
    }
}
