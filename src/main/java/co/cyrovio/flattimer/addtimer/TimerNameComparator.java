package co.cyrovio.flattimer.addtimer;

import java.util.Comparator;

/**
 * Orders custom timers by name, ascending in String order. Names must be non-null.
 */
public class TimerNameComparator implements Comparator<TimerData> {
    @Override
    public int compare(TimerData timer1, TimerData timer2) {
        return timer1.getName().compareTo(timer2.getName());
    }
}
