/*
 * Views, view ids and tags whose screen area screenshots paint black.
 */
package com.lanviza.modules.capture;

import android.view.View;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class HiddenViews {
    private final Set<Object> keys = ConcurrentHashMap.newKeySet(); // ids and tags
    /**
     * Weak keys let a registered view be garbage-collected once nothing else refers to it.
     */
    private final Map<View, Boolean> views = Collections.synchronizedMap(new WeakHashMap<>());

    public void addViewId(Integer id) {
        keys.add(id);
    }

    public void addTag(String t) {
        keys.add(t);
    }

    public void addView(View v) {
        views.put(v, true);
    }

    public boolean isHidden(View v) {
        return views.containsKey(v)
                || keys.contains(v.getId())
                || keys.contains(String.valueOf(v.getTag()));
    }
}
