/*
 * Seven timer states: three plain ones and four ending in _Program.
 */
package co.cyrovio.flattimer.prefs;

public enum TimerState {
    Stopped, Paused, Running,
    Stopped_Program, Paused_Program, Running_Program, Interval_Program
}
