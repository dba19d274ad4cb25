/*
 * Plain string holder for one saved record, filled through setters and read through getters by the
 * list screens and the date conversion.
 */
package co.cyrovio.flattimer.record;

public class Record {
    private String recordId;
    private String name;
    /**
     * Holds the JSON that Gson reads back as a Date; rows Gson cannot read this way are rewritten
     * by RecordFragment.convertLegacyDates.
     */
    private String date;
    /**
     * JSON for a list of string maps, whose entry count RecordListAdapter shows.
     */
    private String data;
    private String memo;

    public String getMemo() {
        return memo;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    //Setters
    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }
}
