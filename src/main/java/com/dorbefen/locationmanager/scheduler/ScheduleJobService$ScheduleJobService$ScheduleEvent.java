// Decodes nothing: hands back its argument unchanged.
package com.dorbefen.locationmanager.scheduler;

public class ScheduleJobService$ScheduleJobService$ScheduleEvent {
    static final String onStopJob(String s) {
        return s;
    }
}
