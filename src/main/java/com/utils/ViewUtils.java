/*
 * Fills null fields annotated with ViewInject by looking up views by id under a parent view or
 * activity, optionally attaching one click listener. It collects declared fields while walking the
 * target's class hierarchy up to, but not including, a stop class, then binds each field
 * independently.
 */
package com.utils;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewUtils {

    /**
     * endClazz must be the target's class or one of its superclasses; passing the target's own
     * class binds nothing.
     */
    public static void bindViewIds(Object target, Class<?> endClazz, View parent, View.OnClickListener clickListener){
        List<Field> fieldsList = new ArrayList<Field>();
        Class<?> tempClass = target.getClass();
        while (!tempClass.equals(endClazz)) {
            Field[] fields = tempClass.getDeclaredFields();
            if (null != fields && fields.length > 0) {
                Collections.addAll(fieldsList, fields);
            }
            tempClass = tempClass.getSuperclass();
        }
        Object parentObj = null;
        // With a null parent the target itself is searched, which finds views only when the target
        // is a View or Activity; otherwise annotated fields are set to null.
        if (null == parent) {
            parentObj = target;
        } else {
            parentObj = parent;
        }
        for (Field field : fieldsList) {
            try {
                field.setAccessible(true);
                // Fields that already hold a value are skipped, so a second call does not replace
                // earlier bindings.
                if (field.get(target) == null) {
                    ViewInject viewInject = field.getAnnotation(ViewInject.class);
                    if (viewInject != null) {
                        int viewId = viewInject.id();
                        View tempView = null;
                        if (parentObj instanceof View) {
                            tempView = ((View) parentObj).findViewById(viewId);
                        } else if (parentObj instanceof Activity) {
                            tempView = ((Activity) parentObj).findViewById(viewId);
                        }
                        // Assigned even when the lookup returned null, so a wrong id leaves the
                        // field null without an error.
                        field.set(target, tempView);

                        if(clickListener != null){
                            // A listener is attached only when one was supplied, the annotation
                            // allows it and the lookup actually found a view.
                            if (viewInject.bindClick()) {
                                Object view = field.get(target);
                                if (view instanceof View) {
                                    ((View)view).setOnClickListener(clickListener);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A reflection failure on one field is printed and the loop moves on to the next
                // field.
                e.printStackTrace();
            }
        }
    }

    public static void bindViewIds(Object target, View parent, View.OnClickListener clickListener) {
        // Only the fields declared by the target's own class are bound
        bindViewIds(target,target.getClass().getSuperclass(),parent,clickListener);
    }
}
