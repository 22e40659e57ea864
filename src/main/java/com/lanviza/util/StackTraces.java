/*
 * Renders a throwable's full stack trace as a string, including causes, exactly as printStackTrace
 * would print it.
 */
package com.lanviza.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraces {
    public static String format(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
