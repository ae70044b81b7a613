package com.zennelio.miya.activity.commbook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zennelio.miya.activity.R;

/**
 * List that asks for its next page when it is scrolled to the end: {@link OnRefreshListener#onRefresh()}
 * is called once, a loading footer shows until {@link #onRefreshFinish()}.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
    private final View footer;
    private OnRefreshListener listener;
    private boolean loading;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        footer = LayoutInflater.from(context).inflate(R.layout.listview_footer, this, false);
        // Not selectable, so item positions keep matching the data rows.
        addFooterView(footer, null, false);
        footer.setVisibility(View.GONE);
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Ends the load the listener was asked for. */
    public void onRefreshFinish() {
        loading = false;
        footer.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && !loading && listener != null
                && getLastVisiblePosition() == getCount() - 1) {
            loading = true;
            footer.setVisibility(View.VISIBLE);
            listener.onRefresh();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
