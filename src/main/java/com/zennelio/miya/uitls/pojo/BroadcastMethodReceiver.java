/*
 * Adapts a reflected activity method into a BroadcastReceiver. On each broadcast it chooses the
 * arguments by the method's parameter count and first parameter type, then invokes the method on
 * the activity. A failure is printed rather than thrown.
 */
package com.zennelio.miya.uitls.pojo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

/**
 * Calls a @Broadcast method of an activity with the arguments it declares: (), (Intent),
 * (Context) or (Context, Intent).
 */
final class BroadcastMethodReceiver extends BroadcastReceiver {

    private final Method method;
    private final Activity activity;

    BroadcastMethodReceiver(Method method, Activity activity) {
        this.method = method;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Class<?>[] params = method.getParameterTypes();
        Object[] args;
        if (params.length == 0) {
            args = new Object[0];
        } else if (params.length == 2) {
            args = new Object[] { context, intent };
        } else if (params[0].equals(Intent.class)) {
            args = new Object[] { intent };
        } else {
            args = new Object[] { context };
        }
        try {
            method.invoke(activity, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
