/*
 * Vertical layout that hides an inflated header above its list, using a negative top margin equal
 * to the header's measured height, and reveals it as the user drags down from the list's top.
 * onInterceptTouchEvent lets touches pass through to the list until it sees a downward move past
 * the touch slop while the list is at its top. From then on, onTouchEvent moves the header and
 * switches between the pull and release states. Releasing in the release state enters refreshing
 * and calls the listener, and only finishRefreshing leaves that state. The last refresh time is
 * stored in shared preferences under a key suffixed with the listener id.
 */
package com.zennelio.miya.myview;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zennelio.miya.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Vertical container around a list: pulling the list down from its top shows a header and calls
 * the registered {@link OnRefreshListener}; {@link #finishRefreshing()} closes the header. The time
 * of the last refresh is kept per listener id.
 */
public class RefreshableView extends LinearLayout {
    private static final int STATUS_PULL_TO_REFRESH = 0;
    private static final int STATUS_RELEASE_TO_REFRESH = 1;
    private static final int STATUS_REFRESHING = 2;
    private static final String PREFS = "refreshable_view";
    private static final String UPDATED_AT = "updated_at";

    private final View header;
    private final ProgressBar progressBar;
    private final ImageView arrow;
    private final TextView description;
    private final TextView updateAt;
    private final int headerHeight;
    private final int touchSlop;
    private final SharedPreferences preferences;
    private AdapterView<?> listView;
    private OnRefreshListener listener;
    /**
     * Stays -1 until setOnRefreshListener is called, so a finishRefreshing before then stores its
     * time under the key suffixed with -1.
     */
    private int id = -1;
    private int status = STATUS_PULL_TO_REFRESH;
    /**
     * Raw screen y of the last ACTION_DOWN, set by both touch handlers. It is the origin of every
     * drag distance.
     */
    private float yDown;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = LayoutInflater.from(context).inflate(R.layout.refresh_pull_down, this, false);
        progressBar = (ProgressBar) header.findViewById(R.id.progress_bar);
        arrow = (ImageView) header.findViewById(R.id.arrow);
        description = (TextView) header.findViewById(R.id.description);
        updateAt = (TextView) header.findViewById(R.id.updated_at);
        // Measured with unspecified specs so the height is known before any layout pass. That
        // height sets both the hidden margin and the pull threshold.
        header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        params.topMargin = -headerHeight;
        // Added at index 0 so it sits above the list. A top margin of -headerHeight keeps it out
        // of view until pulled.
        addView(header, 0, params);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If several children are AdapterViews, the last one wins. Without any, listView stays
        // null, atTop returns false and a pull never starts.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AdapterView<?>) {
                listView = (AdapterView<?>) getChildAt(i);
            }
        }
    }

    /** Registers the listener; id names the slot where this view's last refresh time is kept. */
    public void setOnRefreshListener(OnRefreshListener listener, int id) {
        this.listener = listener;
        this.id = id;
    }

    /** Closes the header after a refresh and records the time. */
    public void finishRefreshing() {
        status = STATUS_PULL_TO_REFRESH;
        preferences.edit().putLong(UPDATED_AT + id, System.currentTimeMillis()).commit();
        setHeaderTopMargin(-headerHeight);
        updateHeaderView();
    }

    private boolean atTop() {
        if (listView == null) {
            return false;
        }
        View first = listView.getChildAt(0);
        // An empty list counts as at the top. Otherwise the first visible item must be item 0, and
        // its top must not be scrolled above the list's top padding.
        return first == null
                || (listView.getFirstVisiblePosition() == 0 && first.getTop() >= listView.getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            yDown = e.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            float distance = e.getRawY() - yDown;
            // Returning true takes the gesture from the list, so later moves reach onTouchEvent.
            // Nothing is intercepted while refreshing, nor for upward moves or moves within the
            // slop.
            return status != STATUS_REFRESHING && distance > touchSlop && atTop();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            yDown = e.getRawY();
            return true;
        case MotionEvent.ACTION_MOVE:
            if (status == STATUS_REFRESHING) {
                return true;
            }
            // The ACTION_DOWN seen by onInterceptTouchEvent set yDown, so the distance counts from
            // where the finger first went down.
            int distance = (int) (e.getRawY() - yDown);
            // The header follows at half the finger's speed and is clamped to fully hidden. With
            // headerHeight 60, a 100 px drag gives 50 - 60 = -10 (pull state) and a 140 px drag
            // gives 10 (release state). An upward drag stays at -60.
            int topMargin = Math.max(distance / 2 - headerHeight, -headerHeight);
            setHeaderTopMargin(topMargin);
            int newStatus = topMargin > 0 ? STATUS_RELEASE_TO_REFRESH : STATUS_PULL_TO_REFRESH;
            // Header texts and arrow are updated only on a state change, not on every move.
            if (newStatus != status) {
                status = newStatus;
                updateHeaderView();
            }
            return true;
        case MotionEvent.ACTION_UP:
        // Cancel is handled like a release, so a cancelled gesture that ends in the release state
        // also starts a refresh.
        case MotionEvent.ACTION_CANCEL:
            if (status == STATUS_RELEASE_TO_REFRESH) {
                status = STATUS_REFRESHING;
                // A margin of 0 shows the whole header for the duration of the refresh.
                setHeaderTopMargin(0);
                updateHeaderView();
                if (listener != null) {
                    listener.onRefresh();
                }
            } else if (status != STATUS_REFRESHING) {
                // A pull that did not reach the release state snaps the header back to hidden.
                setHeaderTopMargin(-headerHeight);
            }
            return true;
        }
        return super.onTouchEvent(e);
    }

    private void setHeaderTopMargin(int topMargin) {
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        params.topMargin = topMargin;
        header.setLayoutParams(params);
    }

    private void updateHeaderView() {
        if (status == STATUS_REFRESHING) {
            description.setText(R.string.refreshing);
            progressBar.setVisibility(View.VISIBLE);
            arrow.clearAnimation();
            arrow.setVisibility(View.GONE);
        } else {
            description.setText(status == STATUS_RELEASE_TO_REFRESH
                    ? R.string.release_to_refresh : R.string.pull_to_refresh);
            arrow.setVisibility(View.VISIBLE);
            arrow.setRotation(status == STATUS_RELEASE_TO_REFRESH ? 180 : 0);
            progressBar.setVisibility(View.GONE);
        }
        // The default -1 means no time has been stored for this id yet, and the label then keeps
        // its previous text.
        long lastUpdate = preferences.getLong(UPDATED_AT + id, -1);
        if (lastUpdate > 0) {
            updateAt.setText("更新于:" + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                    .format(new Date(lastUpdate)));
        }
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
