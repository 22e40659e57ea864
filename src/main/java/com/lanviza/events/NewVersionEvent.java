/*
 * Event with no fields beyond its type and time.
 */
package com.lanviza.events;

/** The first session of a newly installed version. */
public class NewVersionEvent extends Event {
    public static final int TYPE = 13;

    public NewVersionEvent() {
        super(TYPE);
    }
}
