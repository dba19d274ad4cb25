/*
 * Holds one program row: its title, formatted time, count, sound uri and a checked flag. It has a
 * no-argument constructor and setters, and TimerAdapter builds lists of these from JSON with Gson.
 */
package co.cyrovio.flattimer.program;

public class ProgramItem {

    private String title;
    private String time;
    private Integer count;
    private String soundUri;
    /**
     * The constructor does not set this flag, so it starts false until ProgramAdapter's
     * constructor sets it true.
     */
    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public ProgramItem() {
    }


    public String getSoundUri() { return soundUri ;}

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public Integer getCount() {
        return count;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setSoundUri(String soundUri){ this.soundUri = soundUri; }


    public void setTitle(String title) {
        this.title = title;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setCount(Integer count) {
        this.count = count;
    }
}
