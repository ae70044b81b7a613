/*
 * Binds annotated members of an Activity, or of another object, to views and broadcasts by
 * reflection, after running the xUtils ViewUtils injection. Array fields receive views looked up
 * by id, and RedPoint fields become badge views that refresh on "remind" broadcasts. Broadcast
 * methods get their own receivers, and RedPoint methods become click handlers. Every receiver
 * registered here is stored in a list under a per-activity key in the application's attributes
 * map. Those receivers stay registered until unregisterReceivers() removes and unregisters the
 * list for the same activity.
 */
package com.zennelio.miya.uitls.pojo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.zennelio.miya.bean.Remind;
import com.zennelio.miya.uitls.ApplicationUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AnnotationInjector {

    public static void injectViews(Activity activity) {
        ViewUtils.inject(activity);

        Class<? extends Activity> activityClazz = activity.getClass();
        // Only fields and methods declared directly on the activity's own class are scanned;
        // inherited members are ignored.
        Field[] declaredFields = activityClazz.getDeclaredFields();
        for (Field field : declaredFields) {
            ArrayViewInject annotation = field.getAnnotation(ArrayViewInject.class);
            if (annotation != null) {
                // Views are stored in the order of the ids, and an id that is not found leaves
                // null in its slot.
                int[] value = annotation.value();
                Object[] views = new Object[value.length];
                int i = 0;
                if ((Object) activity instanceof View) {
                    for (int id : value) {
                        views[i++] = ((View) (Object) activity).findViewById(id);
                    }
                } else {
                    for (int id : value) {
                        views[i++] = activity.findViewById(id);
                    }
                }
                fillArrayField(activity, field, views);
            }
        }

        Method[] declaredMethods = activityClazz.getDeclaredMethods();
        for (Field field : declaredFields) {
            RedPoint annotation = field.getAnnotation(RedPoint.class);
            if (annotation != null) {
                // RedPoint fields whose type is not a View are skipped entirely.
                if ((!View.class.isAssignableFrom(field.getType())))
                    continue;

                field.setAccessible(true);

                // With resId 0 no lookup is made, and the field's current value is used as the
                // badge view.
                if (annotation.resId() != 0) {
                    View view;
                    if (activity == activity) {
                        view = activity.findViewById(annotation.resId());
                    } else {
                        View parent = (View) (Object) activity;
                        view = parent.findViewById(annotation.resId());
                    }
                    try {
                        field.set(activity, view);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }

                // Each badge field gets its own receiver for the "remind" action, registered on
                // the activity and recorded so that it can be unregistered later.
                RedPointReceiver receiver = new RedPointReceiver(activity, activity, field, annotation);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("remind");
                activity.registerReceiver(receiver, intentFilter);
                addReceiver(activity, receiver);

                // Applies the current remind count at once instead of waiting for the first
                // broadcast.
                updateRedPoint(activity, activity, field, annotation);
            }
        }
        
        for (Method method: declaredMethods) {
        	Broadcast broadcast = method.getAnnotation(Broadcast.class);
        	if (broadcast == null) {
        		continue;
        	}
        	Class<?>[] params = method.getParameterTypes();
        	boolean paramOk = false;
        	// The accepted signatures are (), (Intent), (Context) and (Context, Intent); methods
        	// with any other parameter list are silently skipped.
        	switch(params.length) {
        	case 0:
        		paramOk = true;
        		break;
        	case 1:
        		paramOk = (params[0].equals(Intent.class) || params[0].equals(Context.class));
        		break;
        	case 2:
        		paramOk = (params[0].equals(Context.class) && params[1].equals(Intent.class));
        		break;
        	}
        	
        	if (!paramOk) {
        		continue;
        	}
        	
        	// A Broadcast annotation with no actions fails the whole injection with a
        	// RuntimeException.
        	if (broadcast.value().length == 0) {
        		throw new RuntimeException("No action of broadcast in method " + method.toString());
        	}
        	registerBroadcastMethod(activity, method, broadcast);
        }

        registerClickHandlers(activity, activity, activity, declaredMethods);
    }


    /**
     * Every method carrying RedPoint becomes the click handler of the view with its resId. That
     * view is looked up in the activity when host is the activity, and in host as a View
     * otherwise; target is the object the method is invoked on.
     */
    private static void registerClickHandlers(Activity activity, Object target, Object host, Method... declaredMethods) {
        for (Method method : declaredMethods) {
            RedPoint clickHandler = method.getAnnotation(RedPoint.class);
            if (clickHandler != null) {
                View view;
                if (activity == host) {
                    view = activity.findViewById(clickHandler.resId());
                } else {
                    view = ((View) host).findViewById(clickHandler.resId());
                }
                // Lets private handler methods be invoked from the listener.
                method.setAccessible(true);
                RedPointClickListener clickListener = new RedPointClickListener(activity, target, method, clickHandler);
                view.setOnClickListener(clickListener);
            }
        }
    }

    /**
     * Performs the same array-field injection as injectViews(), but for any object whose views
     * live under the root view target; no badges, broadcasts or click handlers are set up.
     */
    public static void injectArrayViews(Object paramObject, View target) {
        ViewUtils.inject(paramObject, target);

        Class<?> activityClazz = paramObject.getClass();
        Field[] declaredFields = activityClazz.getDeclaredFields();
        for (Field field : declaredFields) {
            ArrayViewInject annotation = (ArrayViewInject) field.getAnnotation(ArrayViewInject.class);
            if (annotation != null) {
                int[] value = annotation.value();
                int i = 0;
                Object[] views = new Object[value.length];
                for (int id : value) {
                    views[i++] = target.findViewById(id);
                }

                fillArrayField(paramObject, field, views);
            }
        }
    }

    private static void fillArrayField(Object paramObject, Field paramField, Object[] paramArrayOfObject) {
        Class<?> fieldClazz = paramField.getType();
        // Fields that are not arrays are ignored. A new array sized to the id list is assigned to
        // the field before it is filled, replacing any previous array. Array.set throws
        // IllegalArgumentException if a found view does not fit the component type.
        if (fieldClazz.isArray()) {
            paramField.setAccessible(true);
            Object fieldArray = Array.newInstance(fieldClazz.getComponentType(), paramArrayOfObject.length);
            try {
                paramField.set(paramObject, fieldArray);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }

            int i = 0;
            for (Object view : paramArrayOfObject) {
                Array.set(fieldArray, i++, view);
            }
        }
    }

    static void updateRedPoint(Activity activity, Object paramObject, Field paramField, RedPoint paramRemindAnno) {
        Remind remind = ((ApplicationUtil) activity.getApplication()).getRemind();
        // A missing remind object and a missing value for the annotation's key both yield null,
        // which hides the view.
        Integer value = remind == null ? null : remind.getValue(paramRemindAnno.value());

        try {
            Object view = paramField.get(paramObject);
            if (view == null)
                return;
            if (value == null) {
                ((View) view).setVisibility(View.INVISIBLE);

            } else {
                // For a TextView, 150 shows "99+" and 7 shows "7", while 0 or a negative value
                // hides the view and leaves its old text in place. Any other view is made visible
                // for every non-null value, including 0.
                if (view instanceof TextView) {
                    if (value.intValue() > 99) {
                        ((TextView) view).setText("99+");
                    } else if (value.intValue() > 0) {
                        ((TextView) view).setText(value.toString());
                    }

                    if (value.intValue() > 0) {
                        ((View) view).setVisibility(View.VISIBLE);
                    } else {
                        ((View) view).setVisibility(View.INVISIBLE);
                    }
                } else {
                    ((View) view).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void registerBroadcastMethod(Activity activity, Method method, Broadcast broadcast) {
        method.setAccessible(true);
        // One receiver per annotated method, listening for all of that method's actions at once.
        BroadcastMethodReceiver receiver = new BroadcastMethodReceiver(method, activity);
        IntentFilter intentFilter = new IntentFilter();
        for (String action : broadcast.value()) {
            intentFilter.addAction(action);
        }
        activity.registerReceiver(receiver, intentFilter);
        addReceiver(activity, receiver);
    }
    
    /**
     * Receivers are kept in a list, created on first use, under broadcastKey(activity) in the
     * shared application attributes map.
     */
    @SuppressWarnings("unchecked")
    private static void addReceiver(Activity activity, BroadcastReceiver receiver) {
        String receiverType = broadcastKey(activity);
        Map<String, Object> attributes = ((ApplicationUtil) activity.getApplication()).attributes;
        List<Object> list = (List<Object>) attributes.get(receiverType);
        if (list == null) {
        	list = new ArrayList<Object>();
        	attributes.put(receiverType, list);
        }
        list.add(receiver);
    }

    /**
     * The key combines the receiver class name, the activity class name and the activity's
     * toString(), so receivers are grouped per activity as far as toString() tells instances
     * apart.
     */
    private static String broadcastKey(Activity activity) {
        return BroadcastReceiver.class.getName() + "_"
                + activity.getClass().getName() + "_" + activity.toString();
    }

    @SuppressWarnings("unchecked")
    public static void unregisterReceivers(Activity activity) {
        String receiverType = broadcastKey(activity);
        Map<String, Object> attributes = ((ApplicationUtil) activity.getApplication()).attributes;
        // The list is removed from the map before unregistering, so a second call finds nothing
        // and does nothing.
        List<BroadcastReceiver> remove = (List<BroadcastReceiver>)attributes.remove(receiverType);
        if (remove != null) {
            for (BroadcastReceiver receiver : remove) {
                activity.unregisterReceiver(receiver);
            }
            remove.clear();
        }
    }
}
