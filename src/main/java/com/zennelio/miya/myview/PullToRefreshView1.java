/*
 * Subclass of PullToRefreshView that keeps its own header and footer listeners and passes them
 * this view when notifyHeaderRefresh or notifyFooterRefresh runs. While a listener is unset, its
 * callback is skipped without error.
 */
package com.zennelio.miya.myview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh container of the chat, group, help and mama-circle screens: the same view as
 * {@link PullToRefreshView}, with listeners typed to this class.
 */
public class PullToRefreshView1 extends PullToRefreshView {
    /**
     * Null until setOnHeaderRefreshListener is called. Passing null there turns the header
     * callback off again.
     */
    private OnHeaderRefreshListener headerRefreshListener;
    private OnFooterRefreshListener footerRefreshListener;

    public PullToRefreshView1(Context context) {
        super(context);
    }

    public PullToRefreshView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void notifyHeaderRefresh() {
        if (headerRefreshListener != null) {
            headerRefreshListener.onHeaderRefresh(this);
        }
    }

    @Override
    protected void notifyFooterRefresh() {
        if (footerRefreshListener != null) {
            footerRefreshListener.onFooterRefresh(this);
        }
    }

    /**
     * Only one listener is held per kind, so each call replaces the previous one.
     */
    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerRefreshListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerRefreshListener = listener;
    }

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView1 view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView1 view);
    }
}
