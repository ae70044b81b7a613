/*
 * Each broadcast, whatever its intent holds, is passed to AnnotationInjector.updateRedPoint with
 * the four values fixed at construction, so the receiver keeps no state between broadcasts.
 */
package com.zennelio.miya.uitls.pojo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;

/**
 * Refreshes one red-point badge on each "remind" broadcast.
 */
final class RedPointReceiver extends BroadcastReceiver {

    private final Activity activity;
    private final Object target;
    private final Field field;
    private final RedPoint redPoint;

    RedPointReceiver(Activity activity, Object target, Field field, RedPoint redPoint) {
        this.activity = activity;
        this.target = target;
        this.field = field;
        this.redPoint = redPoint;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context and intent given here are ignored; the activity captured at construction is
        // used instead.
        AnnotationInjector.updateRedPoint(activity, target, field, redPoint);
    }
}
