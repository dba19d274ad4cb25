package co.cyrovio.flattimer.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of saved stopwatch records. Names may repeat, so a record is identified by its date
 * (the Gson JSON of the moment it was saved): saving a record whose date is already stored
 * replaces that row, and delete goes by date.
 */
public class RecordDatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "listRecord";

    final String tableName = "mytable";
    final String idColumn = "_id"; // id
    final String nameColumn = "name"; // name
    final String dateColumn = "record_date"; // Gson JSON of a Date
    final String dataColumn = "record_data"; // JSON list of lap maps
    final String memoColumn = "record_memo"; // description

    public RecordDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Updates the row with the same date, or inserts a new row when there is none.
     */
    public void saveRecord(Record record) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(nameColumn, record.getName());
        values.put(dateColumn, record.getDate());
        values.put(dataColumn, record.getData());
        values.put(memoColumn, record.getMemo());

        int updated = db.update(tableName, values, dateColumn + " = ?",
                new String[] { String.valueOf(record.getDate()) });
        if (updated == 0) {
            db.insert(tableName, null, values);
        }
        db.close();
    }

    public void saveRecords(List<Record> records) {
        for (int i = 0; i < records.size(); i++) {
            this.saveRecord(records.get(i));
        }
    }

    /**
     * Same as saveRecords, used by the backup restore.
     */
    public void saveAll(List<Record> records) {
        saveRecords(records);
    }

    public void clearRecords() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName, null, null);
        db.close();
    }

    /**
     * Rows in insertion order. _id is handed on as the record id. An empty table gives an empty
     * list.
     */
    public List<Record> loadRecords() {
        List<Record> records = new ArrayList<>();
        String selectQuery = "SELECT " + idColumn + ", " + nameColumn + ", " + dateColumn + ", "
                + dataColumn + ", " + memoColumn + " FROM " + tableName;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Record record = new Record();
                record.setRecordId(cursor.getString(0));
                record.setName(cursor.getString(1));
                record.setDate(cursor.getString(2));
                record.setData(cursor.getString(3));
                record.setMemo(cursor.getString(4));
                records.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return records;
    }

    /**
     * Deletes the row with the record's date and closes the handle passed in.
     */
    public void deleteRecord(SQLiteDatabase db, Record record) {
        db.delete(tableName, dateColumn + " = ?", new String[] { String.valueOf(record.getDate()) });
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_RECORD_TABLE = "CREATE TABLE " + tableName + "("
                + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + nameColumn + " TEXT,"
                + dateColumn + " TEXT,"
                + dataColumn + " TEXT,"
                + memoColumn + " TEXT"
                + ")";
        db.execSQL(CREATE_RECORD_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
