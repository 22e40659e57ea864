/*
 * Reads the telephony call state and data state at each collect; an event is queued only when
 * either changes.
 */
package com.lanviza.modules.sensors.collectors;

import android.telephony.TelephonyManager;
import com.lanviza.queue.EventQueue;
import java.util.Map;

public class PhoneStateCollector extends Reading {
    static final int TYPE = 31;

    public PhoneStateCollector(EventQueue q, TelephonyManager p) {
        super(q, TYPE, () -> Map.of("callState", p.getCallState(), "dataState", p.getDataState()));
    }
}
