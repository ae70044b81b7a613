/*
 * Click listener for RedPoint-annotated methods. A click clears the remind entry named by the
 * annotation's value and broadcasts "remind", the action the badge receivers from
 * AnnotationInjector listen for. It then calls the method on target.
 */
package com.zennelio.miya.uitls.pojo;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zennelio.miya.uitls.ApplicationUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class RedPointClickListener implements View.OnClickListener {

	final RedPoint redPoint;
    final Method method;
    final Object target;
    final Activity activity;

    RedPointClickListener(Activity activity, Object target, Method method, RedPoint redPoint) {
        this.activity = activity;
        this.target = target;
        this.method = method;
        this.redPoint = redPoint;
    }

    @Override
    public final void onClick(View view) {
        Activity activity = this.activity;
        Object target = this.target;
        Method method = this.method;
        RedPoint pointAnnotation = this.redPoint;
        ApplicationUtil applicationUtil = (ApplicationUtil) activity.getApplication();
        applicationUtil.getRemind().clearParam(applicationUtil, pointAnnotation.value());
        activity.sendBroadcast(new Intent("remind"));
        try {
			// The method is called with the clicked view as its only argument. A mismatched
			// parameter list and exceptions thrown by the handler are only printed.
			method.invoke(target, view);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
    }
}
