/*
 * Holds one saved timer: its number, name, label, a data string and a nullable favorite flag.
 * restoreSummaries fills lists of these from JSON with Gson, and TimerAdapter reads the data
 * string as a JSON list of ProgramItem.
 */
package co.cyrovio.flattimer.program;

public class TimerSummary {

    private Integer number;
    private String name;
    private String label;
    private String data;
    /**
     * The field is boxed and unset by default, so getFavorite can return null, while setFavorite
     * takes a primitive and so always stores a non-null value.
     */
    private Boolean favorite;


    public TimerSummary() {
    }

    public Boolean getFavorite(){
        return this.favorite;
    }

    public Integer getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }


    public void setFavorite(boolean favorite){
        this.favorite = favorite;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setData(String data) {
        this.data = data;
    }
}
