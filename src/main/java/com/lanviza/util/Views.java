/*
 * Reads window internals by reflection. The root views come from the list held by the platform's
 * WindowManagerGlobal singleton, and get reads any named field declared on the object's own class,
 * after making it accessible. The top activity is simply whatever setTopActivity last stored.
 */
package com.lanviza.util;

import android.app.Activity;
import android.view.View;
import java.lang.reflect.Field;
import java.util.List;

public class Views {
    private static volatile Activity top;

    public static View[] getRootViews() {
        try {
            Object g =
                    Class.forName("android.view.WindowManagerGlobal")
                            .getMethod("getInstance")
                            .invoke(null);
            return ((List<?>) get(g, "mViews")).toArray(new View[0]);
        } catch (Exception e) {
            return null;
        }
    }

    public static Activity getTopActivity() {
        return top;
    }

    public static void setTopActivity(Activity a) {
        top = a;
    }

    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
