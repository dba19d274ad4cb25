package co.cyrovio.flattimer.addtimer;

/**
 * One custom timer, as CustomTimerDatabase stores it. Gson maps it to and from the previous-timer
 * pref and the backup_ctimer file, so the field names are the JSON keys.
 */
public class TimerData {
    private String name;
    private String time;
    private Integer count;
    private String note;
    private String createdTime;
    private boolean favorite;
    private String tickTockUri;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getTickTockUri() {
        return tickTockUri;
    }

    public void setTickTockUri(String tickTockUri) {
        this.tickTockUri = tickTockUri;
    }
}
