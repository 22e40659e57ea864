/*
 * Event with no fields of its own, whose type number the caller chooses.
 */
package com.lanviza.events;

public class StatusEvent extends Event {
    public StatusEvent(int type) {
        super(type);
    }
}
