/*
 * Holds a begin and end time of day and renders them as one locale-formatted range string.
 */
package com.fentalio.api;

import java.sql.Time;
import java.text.DateFormat;

public class TimePeriod {
    private Time begin = null;
    private Time end = null;

    /**
     * Time.valueOf needs the "hh:mm:ss" form, e.g. "09:00:00", and throws IllegalArgumentException
     * otherwise.
     */
    public TimePeriod(String begin, String end) throws IllegalArgumentException {
        this(Time.valueOf(begin), Time.valueOf(end));
    }

    public TimePeriod(Time begin, Time end) {
        this.begin = begin;
        this.end = end;
    }

    public String toLocaleString() {
        DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
        return sdf.format(begin) + " - " + sdf.format(end);
    }
}
