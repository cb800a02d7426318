/*
 * Fills fields marked with InitView by reflection: for an Activity or a Dialog, it reads each
 * marked field's id, finds the view with findViewById, and assigns it. Call it after the content
 * view is set, or the lookups return null. Any failure is rethrown as an unchecked exception, so a
 * bad id type or wrong owner stops the caller.
 */
package util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.lang.reflect.Field;

/**
 * DESCRIPTION：组件注解处理类
 */
public class ViewInject {

    public static void processAnnotation(Object activity) {
        try {
            Class clazz = activity.getClass();
            // getDeclaredFields covers only the object's own class, so marked fields in a
            // superclass stay unset.
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                InitView initView = field.getAnnotation(InitView.class);
                if (initView != null) {
                    int viewId = initView.value();
                    // A non-Activity argument throws ClassCastException here, which the catch
                    // below rethrows.
                    View view = ((Activity) activity).findViewById(viewId);
                    // Needed so private fields can be written.
                    field.setAccessible(true);
                    field.set(activity, view);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapping keeps the signature free of checked exceptions while still failing loudly.
            throw new RuntimeException("View控件初始化异常，请检查控件InitView注解配置。\n" + e);
        }
    }

    public static void processAnnotationForDialog(Object dialog) {
        try {
            Class clazz = dialog.getClass();
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                InitView initView = field.getAnnotation(InitView.class);
                if (initView != null) {
                    int viewId = initView.value();
                    // Same as the Activity version, but it casts to Dialog and searches the
                    // dialog's own view tree.
                    View view = ((Dialog) dialog).findViewById(viewId);
                    field.setAccessible(true);
                    field.set(dialog, view);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("View控件初始化异常，请检查控件InitView注解配置。\n" + e);
        }
    }
}
