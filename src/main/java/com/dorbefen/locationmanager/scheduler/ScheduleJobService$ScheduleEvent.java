// Decodes nothing: hands back its argument unchanged.
package com.dorbefen.locationmanager.scheduler;

public class ScheduleJobService$ScheduleEvent {
    static final String decode(String s) {
        return s;
    }

    static final String e(String s) {
        return s;
    }
}
