package com.zennelio.miya.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens pushed by SXBaseActivity, newest last.
 */
public final class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();

    private final List<Activity> activities = new ArrayList<Activity>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return instance;
    }

    public synchronized void push(Activity activity) {
        if (activity != null) {
            activities.add(activity);
        }
    }

    /**
     * Finishes activity and takes it off the stack.
     */
    public synchronized void remove(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * The newest screen on the stack, or null when it is empty.
     */
    public synchronized Activity peek() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized int size() {
        return activities.size();
    }

    /**
     * Drops the screens that finished without being removed (e.g. closed by the system).
     */
    synchronized void removeFinished() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).isFinishing()) {
                activities.remove(i);
            }
        }
    }
}
