/*
 * CrashHandler calls it with the crashing thread and its uncaught throwable.
 */
package com.lanviza.modules.crash;

public interface CrashListener {
    void didCrash(Thread thread, Throwable throwable);
}
