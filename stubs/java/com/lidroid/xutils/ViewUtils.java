/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: own code written from its callers.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fills the @ViewInject fields and wires the @OnClick methods declared by the handler's own class
 * (superclasses are not walked). Views that are not found are skipped.
 */
public class ViewUtils {

    private ViewUtils() {
    }

    public static void inject(Activity activity) {
        injectObject(activity, activity, null);
    }

    public static void inject(Object handler, View root) {
        injectObject(handler, null, root);
    }

    private static View find(Activity activity, View root, int id, int parentId) {
        View parent = root;
        if (parentId != 0) {
            parent = activity != null ? activity.findViewById(parentId) : root.findViewById(parentId);
            if (parent == null) {
                return null;
            }
            return parent.findViewById(id);
        }
        return activity != null ? activity.findViewById(id) : parent.findViewById(id);
    }

    private static void injectObject(Object handler, Activity activity, View root) {
        Class<?> clazz = handler.getClass();
        for (Field field : clazz.getDeclaredFields()) {
            ViewInject inject = field.getAnnotation(ViewInject.class);
            if (inject == null) {
                continue;
            }
            View view = find(activity, root, inject.value(), inject.parentId());
            if (view == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(handler, view);
            } catch (IllegalAccessException e) {
                // One field that cannot be set ends the whole injection with an exception. xUtils
                // 2 logs such an error and goes on with the next field.
                throw new RuntimeException(e);
            }
        }
        for (Method method : clazz.getDeclaredMethods()) {
            OnClick onClick = method.getAnnotation(OnClick.class);
            if (onClick == null) {
                continue;
            }
            int[] ids = onClick.value();
            int[] parentIds = onClick.parentId();
            for (int i = 0; i < ids.length; i++) {
                int parentId = i < parentIds.length ? parentIds[i] : 0;
                View view = find(activity, root, ids[i], parentId);
                if (view != null) {
                    method.setAccessible(true);
                    view.setOnClickListener(new MethodClickListener(handler, method));
                }
            }
        }
    }

    private static class MethodClickListener implements View.OnClickListener {
        private final Object handler;
        private final Method method;

        MethodClickListener(Object handler, Method method) {
            this.handler = handler;
            this.method = method;
        }

        @Override
        public void onClick(View v) {
            try {
                method.invoke(handler, v);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
