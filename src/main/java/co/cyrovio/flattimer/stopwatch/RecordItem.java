package co.cyrovio.flattimer.stopwatch;

/**
 * One lap on the stopwatch screen: the total time shown when it was taken, the gap to the lap
 * before it (with its "+ " prefix), and a memo, which stays null until set.
 */
public class RecordItem {
    private String time;
    private String gap;
    private String memo;

    public String getTime() {
        return time;
    }

    public String getGap() {
        return gap;
    }

    public String getMemo() {
        return memo;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setGap(String gap) {
        this.gap = gap;
    }
}
