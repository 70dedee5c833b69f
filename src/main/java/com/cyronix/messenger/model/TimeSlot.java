/*
 * Holds one lesson period as start and end time strings plus an optional break label, all
 * defaulting to empty strings.
 */
package com.cyronix.messenger.model;

public class TimeSlot {
    public String start = "";
    public String end = "";
    /** Необязательная подпись перерыва после пары. */
    public String breakLabel = "";

    public TimeSlot() {}

    public TimeSlot(String start, String end, String breakLabel) {
        this.start = start;
        this.end = end;
        this.breakLabel = breakLabel;
    }
}
