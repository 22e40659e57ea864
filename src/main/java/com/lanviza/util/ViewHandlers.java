/*
 * Wraps a root view's window callback in a dynamic proxy so that every touch-down can be queued as
 * a metric event before the original callback handles it. One local class does two jobs: it is the
 * returned Handler, which owns a paused flag, and it is the proxy's InvocationHandler. A down
 * event is recorded only while the handler is not paused, and only when no view under the point is
 * reported hidden. If the window cannot be reached, no proxy is installed, but the handler is
 * still returned.
 */
package com.lanviza.util;

import android.graphics.Rect;
import android.view.*;
import com.lanviza.events.MetricEvent;
import com.lanviza.features.Features;
import com.lanviza.modules.capture.HiddenViews;
import com.lanviza.queue.EventQueue;
import java.lang.reflect.*;
import java.util.Map;

public class ViewHandlers {
    static final int TOUCH = 17;

    public interface Handler {
        void pause();

        void resume();

        boolean isPaused();
    }

    /** Wraps the root's Window.Callback to see every touch. */
    public static Handler create(View root, EventQueue q, Features f, HiddenViews h) {
        class Touches implements Handler, InvocationHandler {
            Object inner;
            /**
             * volatile, so a pause or resume made on another thread is seen by the next dispatch.
             */
            volatile boolean paused;

            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (!paused && m.getName().equals("dispatchTouchEvent")) {
                    MotionEvent e = (MotionEvent) args[0];
                    // Only the first pointer going down is recorded, so a gesture counts once.
                    // Coordinates are truncated, so 12.7 becomes 12.
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN
                            && !hidden(root, (int) e.getX(), (int) e.getY()))
                        q.addEvent(
                                new MetricEvent(
                                        TOUCH, Map.of("x", (int) e.getX(), "y", (int) e.getY())));
                }
                try {
                    return m.invoke(inner, args);
                } catch (InvocationTargetException e) {
                    // Rethrows the wrapped callback's own exception instead of the reflection
                    // wrapper around it.
                    throw e.getCause();
                }
            }

            boolean hidden(View v, int x, int y) {
                Rect r = new Rect();
                // A view that is not visible, or whose visible area misses the point, cannot hide
                // it, and its children are not checked.
                if (!v.getGlobalVisibleRect(r) || !r.contains(x, y)) return false;
                for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
                    if (hidden(((ViewGroup) v).getChildAt(i), x, y)) return true;
                return h.isHidden(v);
            }

            public void pause() {
                paused = true;
            }

            public void resume() {
                paused = false;
            }

            public boolean isPaused() {
                return paused;
            }
        }
        Touches t = new Touches();
        try {
            // Views.get looks up the field on root's own class only, so root's exact class must
            // declare mWindow.
            Window w = (Window) Views.get(root, "mWindow");
            Object cb = w.getCallback();
            // a rescan replaces the last wrapper instead of nesting it
            t.inner =
                    Proxy.isProxyClass(cb.getClass())
                                    && Proxy.getInvocationHandler(cb) instanceof Touches
                            ? ((Touches) Proxy.getInvocationHandler(cb)).inner
                            : cb;
            w.setCallback(
                    (Window.Callback)
                            Proxy.newProxyInstance(
                                    Window.class.getClassLoader(),
                                    new Class<?>[] {Window.Callback.class},
                                    t));
        } catch (Exception ignored) {
        }
        return t;
    }
}
