package com.mivorio.dev391844.app447748;

/** Formats playback times for the control bar. */
public class TimeFormatter {

    /** Milliseconds as minutes and two-digit seconds, e.g. 75000 gives 1:15 and 0 gives 0:00. */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }
}
