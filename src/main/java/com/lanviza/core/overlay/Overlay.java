/*
 * Draws small rounded labels over an activity's decor view to show recording state and offer
 * feedback or stop buttons. attach builds one label per call, with text and color picked by the
 * Type's ordinal, and adds it on the main thread; every added label is tracked in SHOWN so hideAll
 * can remove them all together. The returned Handle re-runs that add step.
 */
package com.lanviza.core.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.os.*;
import android.view.*;
import android.view.animation.*;
import android.widget.*;
import java.util.*;

public class Overlay {
    public interface Callback {
        void onFeedbackRequested();

        void onStopRequested();
    }

    public enum Type {
        BLINKING_DOT,
        TAKE_SCREENSHOT,
        SESSION_LOADING,
        STOP_SESSION
    }

    /**
     * Both arrays are indexed by Type ordinal, so they must keep the enum's order: BLINKING_DOT
     * shows "REC" in red and STOP_SESSION shows "Stop".
     */
    private static final String[] WORDS = {"REC", "Feedback", "Loading", "Stop"};
    private static final int[] COLORS = {Color.RED, Color.BLUE, Color.GRAY, 0xFFFF8800};
    /**
     * Read and changed only inside runnables passed to ui, so only on the main thread.
     */
    private static final List<View> SHOWN = new ArrayList<>();

    public static class Handle {
        final Runnable add;

        Handle(Runnable add) {
            this.add = add;
        }

        public void refresh() {
            ui(add);
        }
    }

    public static Handle attach(Activity a, Type t, Callback c) {
        if (a == null) return null; // no resumed activity
        // size is 40 dp in pixels: at density 2.0 it is 80 px, and half of that as the corner
        // radius gives fully rounded ends.
        int i = t.ordinal(), size = (int) (40 * a.getResources().getDisplayMetrics().density);
        TextView v = new TextView(a);
        v.setText(WORDS[i]);
        v.setTextColor(Color.WHITE);
        v.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(COLORS[i]);
        shape.setCornerRadius(size / 2f);
        v.setBackground(shape);
        // BLINKING_DOT gets a size-by-size square, drawn as a circle; the others wrap their text
        // (-2 is WRAP_CONTENT) at the same height. STOP_SESSION sits at the bottom, the rest at
        // the top end.
        v.setLayoutParams(
                new FrameLayout.LayoutParams(
                        i == 0 ? size : -2,
                        size,
                        i == 3 ? Gravity.BOTTOM : Gravity.TOP | Gravity.END));
        if (i == 0) {
            Animation blink = new AlphaAnimation(1, 0);
            blink.setDuration(800);
            blink.setRepeatCount(Animation.INFINITE);
            v.startAnimation(blink);
        } else if (c != null && i != 2) {
            v.setOnClickListener(
                    x -> {
                        if (i == 3) c.onStopRequested();
                        else c.onFeedbackRequested();
                    });
        }
        Runnable add =
                () -> {
                    // The parent check keeps refresh from adding a view that is already attached,
                    // which addView would reject.
                    if (v.getParent() == null)
                        ((ViewGroup) a.getWindow().getDecorView()).addView(v);
                    SHOWN.add(v);
                };
        ui(add);
        return new Handle(add);
    }

    public static void show(Activity a, Type t, Callback c) {
        attach(a, t, c);
    }

    public static void hideAll() {
        ui(
                () -> {
                    for (View v : SHOWN)
                        if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
                    SHOWN.clear();
                });
    }

    // stopSession may run on a timer thread
    private static void ui(Runnable r) {
        // Runs at once when already on the main looper, keeping its order relative to the caller;
        // otherwise it is queued there.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
