/*
 * Every pull works by moving one value, the header's top margin. It rests at -headerHeight, so the
 * header sits above the visible area; at 0 the whole header is shown; at -(headerHeight +
 * footerHeight) the content is pushed up far enough to show the footer placed after it.
 * onInterceptTouchEvent uses the content's scroll position to decide whether a drag is a pull and
 * sets pullState. onTouchEvent then moves the margin and, on release past the threshold, switches
 * header or footer to refreshing and notifies the owner. While either end is refreshing, no new
 * drag is taken over.
 */
package com.zennelio.miya.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zennelio.miya.activity.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Vertical container that wraps one list (or scroll view): pulling down at the top of the list
 * shows a header and asks the header listener for new data, pulling up at its end shows a footer
 * and asks the footer listener for more. The owner closes them again with
 * {@link #onHeaderRefreshComplete()} / {@link #onFooterRefreshComplete()}.
 */
public class PullToRefreshView extends LinearLayout {
    /**
     * headerState and footerState each take one of these three values; pullState takes
     * PULL_UP_STATE or PULL_DOWN_STATE.
     */
    private static final int PULL_TO_REFRESH = 2;
    private static final int RELEASE_TO_REFRESH = 3;
    private static final int REFRESHING = 4;
    private static final int PULL_UP_STATE = 0;
    private static final int PULL_DOWN_STATE = 1;

    /** "Last updated" label shared by every pull header. */
    private static String lastUpdated;

    private View headerView;
    private View footerView;
    /**
     * Measured once when the views are created; they set the rest margin and both release
     * thresholds.
     */
    private int headerHeight;
    private int footerHeight;
    private ImageView headerImage;
    private ProgressBar headerProgress;
    private TextView headerText;
    private TextView headerUpdated;
    private ImageView footerImage;
    private ProgressBar footerProgress;
    private TextView footerText;
    /**
     * Found among the children in onFinishInflate; whichever is set decides how
     * isRefreshViewScroll reads the scroll position.
     */
    private AdapterView<?> adapterView;
    private ScrollView scrollView;
    private RotateAnimation flipAnimation;
    private RotateAnimation reverseFlipAnimation;
    /**
     * Minimum drag, in pixels, before a move can count as a pull.
     */
    private int touchSlop;
    /**
     * Raw screen y of the last handled event. onTouchEvent updates it on every move, so deltas
     * there are per step. onInterceptTouchEvent does not update it on moves, so its delta is
     * measured from the down point.
     */
    private int lastMotionY;
    private int headerState = PULL_TO_REFRESH;
    private int footerState = PULL_TO_REFRESH;
    /**
     * Direction of the current pull, set only by isRefreshViewScroll; it is PULL_UP_STATE (0)
     * until a pull is first recognized.
     */
    private int pullState;
    private OnHeaderRefreshListener headerRefreshListener;
    private OnFooterRefreshListener footerRefreshListener;

    public PullToRefreshView(Context context) {
        super(context);
        init();
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /** Stamps the "last updated" label of the pull headers with the current time. */
    public static void setLastUpdated() {
        // Static, so a stamp made by one view appears in every header. Until the first stamp it
        // stays null, and headerPrepareToRefresh leaves the label alone.
        lastUpdated = "更新于:" + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    private void init() {
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // flip turns the arrow over when the release point is crossed; reverseFlip turns it back.
        flipAnimation = newFlip(0, -180);
        reverseFlipAnimation = newFlip(-180, 0);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Added here, before any XML children, so the header is child 0 and sits above the
        // content.
        headerView = inflater.inflate(R.layout.refresh_header, this, false);
        headerImage = (ImageView) headerView.findViewById(R.id.pull_to_refresh_image);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.pull_to_refresh_progress);
        headerText = (TextView) headerView.findViewById(R.id.pull_to_refresh_text);
        headerUpdated = (TextView) headerView.findViewById(R.id.pull_to_refresh_updated_at);
        // Measured unconstrained because nothing is laid out yet; this height becomes the hidden
        // margin.
        headerHeight = measureHeight(headerView);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        // A negative margin equal to the header's height hides it above the top edge: a 60 px
        // header sits at -60.
        params.topMargin = -headerHeight;
        addView(headerView, params);
    }

    private static RotateAnimation newFlip(float from, float to) {
        RotateAnimation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        // A half turn about the centre over 250 ms; fill-after keeps the arrow pointing the new
        // way afterwards.
        animation.setDuration(250);
        animation.setFillAfter(true);
        return animation;
    }

    private static int measureHeight(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Added after the XML children, so it lies below the content and only comes into view
        // through the margin shift.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
        footerImage = (ImageView) footerView.findViewById(R.id.pull_to_load_image);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.pull_to_load_progress);
        footerText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
        footerHeight = measureHeight(footerView);
        addView(footerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight));
        // Keeps the last AdapterView or ScrollView found; the header and footer are neither.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AdapterView<?>) {
                adapterView = (AdapterView<?>) child;
            } else if (child instanceof ScrollView) {
                scrollView = (ScrollView) child;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int y = (int) e.getRawY();
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastMotionY = y;
            break;
        case MotionEvent.ACTION_MOVE:
            int deltaY = y - lastMotionY;
            // A drag is taken from the children only past touchSlop, and only when the content is
            // at the matching edge.
            if (Math.abs(deltaY) > touchSlop && isRefreshViewScroll(deltaY)) {
                return true;
            }
            break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getRawY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastMotionY = y;
            // Claiming the down event keeps later moves coming here when no child takes them.
            return true;
        case MotionEvent.ACTION_MOVE:
            int deltaY = y - lastMotionY;
            if (pullState == PULL_DOWN_STATE) {
                headerPrepareToRefresh(deltaY);
            } else if (pullState == PULL_UP_STATE) {
                footerPrepareToRefresh(deltaY);
            }
            lastMotionY = y;
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            int topMargin = getHeaderTopMargin();
            if (pullState == PULL_DOWN_STATE) {
                // A margin of 0 or more means the whole header was pulled into view; anything less
                // slides it back to rest.
                if (topMargin >= 0) {
                    headerRefreshing();
                } else {
                    setHeaderTopMargin(-headerHeight);
                }
            } else if (pullState == PULL_UP_STATE) {
                // Pull-up threshold: with a 60 px header and a 50 px footer, the margin must reach
                // -110 or lower for release to start loading.
                if (Math.abs(topMargin) >= headerHeight + footerHeight) {
                    footerRefreshing();
                } else {
                    setHeaderTopMargin(-headerHeight);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** True when the gesture should pull the header or footer instead of scrolling the content. */
    private boolean isRefreshViewScroll(int deltaY) {
        // No new pull while either end is still refreshing.
        if (headerState == REFRESHING || footerState == REFRESHING) {
            return false;
        }
        if (adapterView != null) {
            if (deltaY > 0) {
                View child = adapterView.getChildAt(0);
                // Top edge reached: an empty list (no first child), or the first item visible with
                // its top not above the padding.
                if (child == null || (adapterView.getFirstVisiblePosition() == 0
                        && child.getTop() >= adapterView.getPaddingTop())) {
                    pullState = PULL_DOWN_STATE;
                    return true;
                }
            } else {
                View last = adapterView.getChildAt(adapterView.getChildCount() - 1);
                // Bottom edge reached: the last child ends within the list and is the adapter's
                // last item.
                if (last != null && last.getBottom() <= adapterView.getHeight()
                        && adapterView.getLastVisiblePosition() == adapterView.getCount() - 1) {
                    pullState = PULL_UP_STATE;
                    return true;
                }
            }
        }
        if (scrollView != null) {
            View child = scrollView.getChildAt(0);
            // Scroll view: the top is scrollY 0; the bottom is reached when its child's height
            // fits within this view's height plus the scroll offset.
            if (deltaY > 0 && scrollView.getScrollY() == 0) {
                pullState = PULL_DOWN_STATE;
                return true;
            } else if (deltaY < 0 && child != null
                    && child.getMeasuredHeight() <= getHeight() + scrollView.getScrollY()) {
                pullState = PULL_UP_STATE;
                return true;
            }
        }
        return false;
    }

    private void headerPrepareToRefresh(int deltaY) {
        int newTopMargin = changeHeaderTopMargin(deltaY);
        if (lastUpdated != null) {
            headerUpdated.setText(lastUpdated);
            headerUpdated.setVisibility(View.VISIBLE);
        }
        // The state changes only when a threshold is crossed, so each flip animation runs once per
        // crossing rather than on every move.
        if (newTopMargin >= 0 && headerState != RELEASE_TO_REFRESH) {
            headerText.setText(R.string.pull_to_refresh_release_label);
            headerImage.clearAnimation();
            headerImage.startAnimation(flipAnimation);
            headerState = RELEASE_TO_REFRESH;
        } else if (newTopMargin < 0 && newTopMargin > -headerHeight && headerState != PULL_TO_REFRESH) {
            headerImage.clearAnimation();
            headerImage.startAnimation(reverseFlipAnimation);
            headerText.setText(R.string.pull_to_refresh_pull_label);
            headerState = PULL_TO_REFRESH;
        }
    }

    private void footerPrepareToRefresh(int deltaY) {
        int newTopMargin = changeHeaderTopMargin(deltaY);
        // Same scheme as the header, with the threshold measured against the combined header and
        // footer height.
        if (Math.abs(newTopMargin) >= headerHeight + footerHeight && footerState != RELEASE_TO_REFRESH) {
            footerText.setText(R.string.pull_to_refresh_footer_release_label);
            footerImage.clearAnimation();
            footerImage.startAnimation(flipAnimation);
            footerState = RELEASE_TO_REFRESH;
        } else if (Math.abs(newTopMargin) < headerHeight + footerHeight && footerState != PULL_TO_REFRESH) {
            footerImage.clearAnimation();
            footerImage.startAnimation(reverseFlipAnimation);
            footerText.setText(R.string.pull_to_refresh_footer_pull_label);
            footerState = PULL_TO_REFRESH;
        }
    }

    /** Moves the header by a damped share of the finger's movement; returns the new margin. */
    private int changeHeaderTopMargin(int deltaY) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        // Damping example: at margin -60, a 50 px move down gives -60 + 15 = -45.
        int newTopMargin = (int) (params.topMargin + deltaY * 0.3f);
        // Don't let a pull that started upwards turn into a header pull, or the reverse.
        if (deltaY > 0 && pullState == PULL_UP_STATE && Math.abs(params.topMargin) <= headerHeight) {
            return params.topMargin;
        }
        if (deltaY < 0 && pullState == PULL_DOWN_STATE && Math.abs(params.topMargin) >= headerHeight) {
            return params.topMargin;
        }
        // Only the header's margin changes; the content and footer shift with it because they
        // follow it in the vertical layout.
        params.topMargin = newTopMargin;
        headerView.setLayoutParams(params);
        invalidate();
        return newTopMargin;
    }

    private void headerRefreshing() {
        // Holds the header fully open (margin 0) with a progress bar in place of the arrow until
        // the owner completes the refresh.
        headerState = REFRESHING;
        setHeaderTopMargin(0);
        headerImage.clearAnimation();
        headerImage.setVisibility(View.GONE);
        headerProgress.setVisibility(View.VISIBLE);
        headerText.setText(R.string.pull_to_refresh_refreshing_label);
        notifyHeaderRefresh();
    }

    private void footerRefreshing() {
        footerState = REFRESHING;
        // Holds the footer open at exactly the pull-up threshold margin.
        setHeaderTopMargin(-(headerHeight + footerHeight));
        footerImage.clearAnimation();
        footerImage.setVisibility(View.GONE);
        footerProgress.setVisibility(View.VISIBLE);
        footerText.setText(R.string.pull_to_refresh_footer_refreshing_label);
        notifyFooterRefresh();
    }

    /** Tells the owner that the header was released; subclasses with their own listener types override it. */
    protected void notifyHeaderRefresh() {
        if (headerRefreshListener != null) {
            headerRefreshListener.onHeaderRefresh(this);
        }
    }

    /** Tells the owner that the footer was released. */
    protected void notifyFooterRefresh() {
        if (footerRefreshListener != null) {
            footerRefreshListener.onFooterRefresh(this);
        }
    }

    private void setHeaderTopMargin(int topMargin) {
        LayoutParams params = (LayoutParams) headerView.getLayoutParams();
        params.topMargin = topMargin;
        headerView.setLayoutParams(params);
        invalidate();
    }

    private int getHeaderTopMargin() {
        return ((LayoutParams) headerView.getLayoutParams()).topMargin;
    }

    /** Closes the header after a pull-down refresh and stamps the update time. */
    public void onHeaderRefreshComplete() {
        // Returning the margin to rest slides the header back out of view.
        setHeaderTopMargin(-headerHeight);
        headerImage.setVisibility(View.VISIBLE);
        headerText.setText(R.string.pull_to_refresh_pull_label);
        headerProgress.setVisibility(View.GONE);
        headerState = PULL_TO_REFRESH;
        setLastUpdated();
    }

    /** Closes the footer after a pull-up load. */
    public void onFooterRefreshComplete() {
        // The footer closes because resetting the header margin scrolls it back below the content.
        setHeaderTopMargin(-headerHeight);
        footerImage.setVisibility(View.VISIBLE);
        footerText.setText(R.string.pull_to_refresh_footer_pull_label);
        footerProgress.setVisibility(View.GONE);
        footerState = PULL_TO_REFRESH;
    }

    /** Closes whichever of header and footer is open. */
    public void onRefreshComplete() {
        // Each end is checked separately, so any end still refreshing is closed.
        if (headerState == REFRESHING) {
            onHeaderRefreshComplete();
        }
        if (footerState == REFRESHING) {
            onFooterRefreshComplete();
        }
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        // Without a listener, a release still shows the refreshing state, but nobody is told and
        // it stays until a completion call.
        headerRefreshListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerRefreshListener = listener;
    }

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }
}
